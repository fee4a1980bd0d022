package com.galdarix.uhome.usdk.api;

import com.galdarix.library.common.log.Logger;

/**
 * The log levels the app may set; the lowest printed level.
 */
public enum uSDKLogLevelConst {
    USDK_LOG_DEBUG(Logger.LEVEL_DEBUG),
    USDK_LOG_INFO(Logger.LEVEL_INFO),
    USDK_LOG_WARNING(Logger.LEVEL_WARNING),
    USDK_LOG_ERROR(Logger.LEVEL_ERROR),
    USDK_LOG_FATAL(Logger.LEVEL_FATAL);

    private final int levelId;

    uSDKLogLevelConst(int levelId) {
        this.levelId = levelId;
    }

    public int getLevelId() {
        return levelId;
    }
}

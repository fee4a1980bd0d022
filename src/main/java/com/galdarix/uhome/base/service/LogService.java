package com.galdarix.uhome.base.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ErrorConst;

/**
 * The SDK's log level: one of Logger's LEVEL_ values.
 */
public class LogService {
    private volatile int logLevel = Logger.LEVEL_DEBUG;

    public static LogService getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final LogService instance = new LogService();
    }

    /**
     * The id of RET_USDK_OK, or of ERR_USDK_INVALID_PARAM for a value that is no level.
     */
    public int setLogLevel(int level) {
        switch (level) {
            case Logger.LEVEL_DEBUG:
            case Logger.LEVEL_INFO:
            case Logger.LEVEL_WARNING:
            case Logger.LEVEL_ERROR:
            case Logger.LEVEL_FATAL:
                logLevel = level;
                return ErrorConst.RET_USDK_OK.getErrorId();
            default:
                return ErrorConst.ERR_USDK_INVALID_PARAM.getErrorId();
        }
    }
}

package com.galdarix.uhome.config.exception;

import com.galdarix.library.common.log.Logger;

/**
 * A refusal by the native core, with its error id.
 */
public class NativeException extends Exception {
    private final int errorId;

    public NativeException(int errorId, String message) {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }

    public void printError() {
        Logger.error("native error %d: %s", errorId, getMessage());
    }
}

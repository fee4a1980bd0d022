package com.galdarix.uhome.config.exception;

/**
 * A request that the configuration sender can't send: its error code and why.
 */
public class ConfigRequestException extends Exception {
    private final int errorCode;

    public ConfigRequestException(int errorCode, String info) {
        super(info);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return getMessage();
    }
}

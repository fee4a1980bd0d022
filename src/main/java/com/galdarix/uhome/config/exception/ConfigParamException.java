package com.galdarix.uhome.config.exception;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * A configuration parameter refused while the request is built; it carries the error to report.
 */
public class ConfigParamException extends IllegalArgumentException {
    private final ErrorConst errorConst;

    public ConfigParamException(ErrorConst errorConst, String message) {
        super(message);
        this.errorConst = errorConst;
    }

    public ErrorConst getErrorConst() {
        return errorConst;
    }
}

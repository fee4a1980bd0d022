package com.galdarix.uhome.control.base.model;

import com.galdarix.uhome.base.api.ErrorConst;

/**
 * A value read from a device (an attribute, its bind info) and the error.
 */
public class ReadResult {
    public ErrorConst error;
    public String value;
}

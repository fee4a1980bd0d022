package com.galdarix.uhome.smart.device;

/**
 * The app's answer to a write to its smart device: the write's sn and the error.
 */
public class WriteResponse {
    private final int sn;
    private final int err;

    public WriteResponse(int sn, int err) {
        this.sn = sn;
        this.err = err;
    }

    public int getSn() {
        return sn;
    }

    public int getErr() {
        return err;
    }
}

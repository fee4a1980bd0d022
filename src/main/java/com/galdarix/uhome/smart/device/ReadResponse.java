package com.galdarix.uhome.smart.device;

/**
 * The app's answer to a read of its smart device: the read's sn, the value read and the error.
 */
public class ReadResponse {
    private final int sn;
    private final String name;
    private final int err;

    public ReadResponse(int sn, String name, int err) {
        this.sn = sn;
        this.name = name;
        this.err = err;
    }

    public int getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public int getErr() {
        return err;
    }
}

package com.galdarix.uhome.smart.device;

import java.util.List;

/**
 * The app's answer to an operation on its smart device: the operation's sn, its result pairs and
 * the error.
 */
public class OpResponse {
    private final int sn;
    private final List<DataPair> pairs;
    private final int err;

    public OpResponse(int sn, List<DataPair> pairs, int err) {
        this.sn = sn;
        this.pairs = pairs;
        this.err = err;
    }

    public int getSn() {
        return sn;
    }

    public List<DataPair> getPairs() {
        return pairs;
    }

    public int getErr() {
        return err;
    }
}

package com.galdarix.uhome.base.api;

/**
 * A long operation: its steps, then its result.
 */
public interface ProgressCallback<P, R> {
    void onProgress(P progress);

    void onResult(ErrorConst error, R result);
}

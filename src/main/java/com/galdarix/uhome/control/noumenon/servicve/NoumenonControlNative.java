package com.galdarix.uhome.control.noumenon.servicve;

import com.galdarix.uhome.base.service.BaseNative;

/**
 * The in-process (noumenon) pipe's end: the packages that the smart side answers with come up
 * through it (pipe 3).
 */
public class NoumenonControlNative extends BaseNative {

    @Override
    protected int getTo() {
        return 3;
    }
}

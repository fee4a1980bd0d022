package com.galdarix.uhome.base.json;

import com.galdarix.uhome.base.notify.NotifyHandler;

/**
 * A package that the native core sends on its own; once parsed it goes to its handler.
 */
public abstract class BasicNotify {
    private int to;

    protected abstract NotifyHandler getNotifyHandler();

    /**
     * The module (BaseNative.getTo) whose native part sent it.
     */
    public int getTo() {
        return to;
    }

    void setTo(int to) {
        this.to = to;
    }
}

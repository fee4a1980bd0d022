package com.galdarix.uhome.usdk.api;

import com.galdarix.uhome.usdk.api.interfaces.ILocalManager;

/**
 * Keeps the app's choice whether local devices stay connected in the background.
 */
public class DefaultLocalManager implements ILocalManager {
    private volatile boolean keepLocalOnline;

    @Override
    public void setKeepLocalOnline(boolean keep) {
        keepLocalOnline = keep;
    }

    public boolean isKeepLocalOnline() {
        return keepLocalOnline;
    }
}

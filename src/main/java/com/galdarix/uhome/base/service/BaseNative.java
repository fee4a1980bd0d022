package com.galdarix.uhome.base.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.request.ResponseDispatcher;

/**
 * The base of the Java side of each native module: it loads the SDK's native core and takes the
 * packages that the core sends up for the module.
 */
public abstract class BaseNative {
    static {
        System.loadLibrary("usdk");
    }

    private ResponseDispatcher receiver;

    public void setUserPackageReceive(ResponseDispatcher receiver) {
        this.receiver = receiver;
    }

    /**
     * Called by the native core with one JSON package.
     */
    public void callback(String json) {
        Logger.debug(getLogMainModule(), getLogSubModule(), "package from native <%s>", json);
        if (receiver == null) {
            Logger.warning(getLogMainModule(), getLogSubModule(), "no receiver, package dropped");
        } else {
            receiver.onPackage(getTo(), json);
        }
    }

    /**
     * The module's address in the native core.
     */
    protected abstract int getTo();

    protected String getLogMainModule() {
        return "BASE";
    }

    protected String getLogSubModule() {
        return getClass().getSimpleName();
    }
}

package com.galdarix.uhome.base.notify;

import com.galdarix.uhome.base.json.BasicNotify;

/**
 * Takes the parsed notifications of one kind.
 */
public abstract class NotifyHandler {

    public final void dispatch(BasicNotify notify) {
        handleNotify(notify);
    }

    protected abstract void handleNotify(BasicNotify notify);
}

package com.galdarix.uhome.trace.api;

import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.trace.internal.TraceImpl;

/**
 * A device-interaction trace, handed along with a device call.
 */
public class Trace {
    private final TraceImpl impl;

    private Trace(TraceImpl impl) {
        this.impl = impl;
    }

    /**
     * A new DI trace, or null while tracing is off.
     */
    public static Trace createDITrace() {
        TraceImpl impl = TraceImpl.createDi();
        return impl == null ? null : new Trace(impl);
    }

    public String getTraceId() {
        return impl.getTraceId();
    }

    public ErrorConst addDITraceNode(DITraceNode node) {
        return impl.addDiNode(node);
    }
}

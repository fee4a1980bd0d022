/*
 * Holds one trace: a generated trace ID, an optional root business ID and the last CS and SR nodes
 * seen, and turns added nodes into reportable maps. create registers the instance in TraceManager
 * under its business ID; createDi does not. addNode validates its input, then recordNode links the
 * node to earlier ones and asks TraceNodeRecord, and through it TraceManager, for a span ID and a
 * duration. It then updates the last-node fields and hands the map to TraceManager.addTraceNode.
 * addDiNode skips that state and sends a DiTraceRecord map instead.
 */
package com.galdarix.uhome.trace.internal;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.api.DITraceNode;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.trace.util.TraceIdGenerator;

import java.util.HashMap;

public class TraceImpl {

    private String traceId;

    private String rootBusinessId;

    private TraceNode lastAppCsNode;
    private TraceNode lastSdkSrNode;
    private TraceNode lastSdkCsNode;

    public static TraceImpl create(String businessId) {
        // Returns null when tracing is disabled or businessId is empty; a second create with the
        // same businessId replaces the instance registered before.
        TraceImpl traceImpl = null;
        if (!TraceManager.getInstance().isEnabled()) {
            Logger.error("createTraceImpl error: trace not enable");
        } else if (TextUtils.isEmpty(businessId)) {
            Logger.error("createTraceImpl error, businessId is null or empty!");
        } else {
            traceImpl = new TraceImpl();
            traceImpl.setRootBusinessId(businessId);
            TraceManager.getInstance().putTraceImpl(businessId, traceImpl);
        }
        return traceImpl;
    }

    public static TraceImpl createDi() {
        TraceImpl traceImpl;
        if (!TraceManager.getInstance().isEnabled()) {
            Logger.error("createDITraceImpl error: trace not enable");
            traceImpl = null;
        } else {
            traceImpl = new TraceImpl();
            // No root business ID is set, so maps built by recordNode for this instance carry an
            // empty bId. DI maps take bId from the node instead.
            traceImpl.setRootBusinessId(null);
        }
        return traceImpl;
    }


    private TraceImpl() {
        String traceId = TraceIdGenerator.generate();
        setTraceId(traceId);
        // Every new instance overwrites the trace ID held in ServiceContext with its own.
        ServiceContext.getInstance().setTraceId(traceId);
    }

    public String getTraceId() {
        return traceId;
    }

    private void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    private String getRootBusinessId() {
        return rootBusinessId;
    }

    private void setRootBusinessId(String rootBusinessId) {
        this.rootBusinessId = rootBusinessId;
    }

    public ErrorConst addNode(final TraceNode node) {
        // Nodes added without a system are treated as APP nodes.
        return addNode(node, TraceSystem.APP);
    }

    public ErrorConst addNode(final TraceNode node, final TraceSystem sys) {
        Logger.debug("addTraceNode node: %s, sys: %s", node, sys);
        ErrorConst ec;
        if (!TraceManager.getInstance().isEnabled()) {
            Logger.error("addTraceNode error: trace not enable");
            ec = ErrorConst.ERR_MODULE_UNSTARTED;
        } else if (node == null) {
            Logger.error("addTraceNode error: node is null");
            ec = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else if (TextUtils.isEmpty(getTraceId())) {
            Logger.error("addTraceNode error: traceId is empty!");
            ec = ErrorConst.ERR_USDK_TRACE_IS_NOT_STARTED;
        } else {
            ec = TraceManager.getInstance().addTraceNode(recordNode(node, sys));
        }
        return ec;
    }

    public ErrorConst addDiNode(final DITraceNode node) {
        Logger.debug("addDITraceNode node: %s", node);
        ErrorConst ec;
        if (!TraceManager.getInstance().isEnabled()) {
            Logger.error("addDITraceNode error: trace not enable");
            ec = ErrorConst.ERR_MODULE_UNSTARTED;
        } else if (node == null) {
            Logger.error("addDITraceNode error: node is null");
            ec = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else if (TextUtils.isEmpty(getTraceId())) {
            Logger.error("addDITraceNode error: traceId is empty!");
            ec = ErrorConst.ERR_USDK_TRACE_IS_NOT_STARTED;
        } else {
            DiTraceRecord record = new DiTraceRecord(getTraceId(), node);
            // TraceManager.addDiNode also requires the DI flag, so a DI record is reported only
            // when both flags are on.
            ec = TraceManager.getInstance().addDiNode(record.toMap());
        }
        return ec;
    }

    /**
     * Synchronized on this instance, so span ID generation and the last-node updates for one trace
     * happen as a single step per node.
     */
    private synchronized HashMap<String, String> recordNode(TraceNode node, TraceSystem sys) {
        if (node != null) {
            if (TraceSystem.APP == sys) {
                // An APP CS node is linked to the previous APP CS before its span ID is built.
                if (NodeKind.CS == node.getType() && lastAppCsNode != null) {
                    node.setRelatedCSNode(lastAppCsNode);
                }
            }
            // The trace ID must be on the node before toMap runs, because toMap reads it as
            // uTraceId.
            node.setTraceId(getTraceId());
        }

        TraceNodeRecord record = new TraceNodeRecord(node, getRootBusinessId(), sys);

        // Runs while the last-node fields still point at earlier nodes; updating them first would
        // make a node compare against itself.
        record.recordDuration(sys, lastAppCsNode, lastSdkCsNode, lastSdkSrNode);

        if (node != null) {
            // Stored on the node so that later nodes using it as their last or related node can
            // derive their IDs from it.
            node.setSpanId(record.getSpanId());

            // Only APP CS, USDK SR and USDK CS nodes become reference points; CR, SS and any other
            // system leave the fields unchanged.
            NodeKind type = node.getType();
            if (TraceSystem.APP == sys) {
                if (NodeKind.CS == type) {
                    lastAppCsNode = node;
                }
            } else if (TraceSystem.USDK == sys) {
                if (NodeKind.SR == type) {
                    lastSdkSrNode = node;
                } else if (NodeKind.CS == type) {
                    lastSdkCsNode = node;
                }
            }
        }
        return record.toMap();
    }
}

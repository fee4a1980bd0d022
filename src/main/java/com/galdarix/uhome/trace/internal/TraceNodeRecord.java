/*
 * Carries the state of one trace step: the span ID that TraceManager fills in, the duration since
 * the matching earlier node, and the system and root business ID given by TraceImpl.
 * recordDuration must run before toMap, because toMap reads both the span ID and the duration it
 * sets. toMap flattens this state and the node's fields into the string map that
 * TraceManager.addTraceNode sends.
 */
package com.galdarix.uhome.trace.internal;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.api.TraceNode;

import java.util.HashMap;

public class TraceNodeRecord {

    private String businessId;

    //记录span
    private String spanId;

    private TraceSystem system;

    /**
     * Milliseconds between this node and its matching earlier node; it stays 0 unless
     * recordDuration sets it.
     */
    private long span;

    //关联的node数据
    private TraceNode traceNode;


    TraceNodeRecord(TraceNode node, String rootBusinessId, TraceSystem sys) {
        setTraceNode(node);
        setBusinessId(rootBusinessId);
        setSystem(sys);
    }

    private String getBusinessId() {
        return businessId;
    }

    private void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    String getSpanId() {
        return spanId;
    }

    void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public TraceSystem getSystem() {
        return system;
    }

    protected void setSystem(TraceSystem system) {
        this.system = system;
    }

    private String getAppId() {
        // Read from ServiceContext on every call rather than stored.
        return ServiceContext.getInstance().getAppId();
    }

    private long getSpan() {
        return span;
    }

    private void setSpan(long span) {
        this.span = span;
    }

    TraceNode getTraceNode() {
        return traceNode;
    }

    private void setTraceNode(TraceNode traceNode) {
        this.traceNode = traceNode;
    }

    public ErrorConst recordDuration(TraceSystem sys, TraceNode lastAppCSNode, TraceNode lastSDKCSNode, TraceNode lastSDKSRNode) {
        // Span ID generation uses the same last-node references as the duration computed below.
        TraceManager.getInstance().generateSpanId(this, sys, lastAppCSNode, lastSDKCSNode, lastSDKSRNode);

        if (getTraceNode() != null) {
            long now = getTraceNode().getTimestamp();
            switch (getTraceNode().getType()) {
                case CR:
                    // Example: an APP CS at 1000 and a CR at 1250 give a span of 250. Only CR
                    // nodes (APP or USDK) and USDK SS nodes get a duration.
                    if (TraceSystem.APP == sys && lastAppCSNode != null) {
                        setSpan(now - lastAppCSNode.getTimestamp());
                    } else if (TraceSystem.USDK == sys && lastSDKCSNode != null) {
                        setSpan(now - lastSDKCSNode.getTimestamp());
                    }

                    break;

                case SS:
                    if (TraceSystem.USDK == sys && lastSDKSRNode != null) {
                        setSpan(now - lastSDKSRNode.getTimestamp());
                    }
                    break;
                default:
                    break;
            }
        }
        // Always returns OK; this method reports no failure.
        return ErrorConst.RET_USDK_OK;
    }

    // 生成map
    HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        putItem(map, getSpanId(), "uSpanId");
        putItem(map, getBusinessId(), "bId");
        putItem(map, getAppId(), "aId");
        
        String tk = ServiceContext.getInstance().getToken();
        // tk is left out entirely when the token is null or empty, unlike other keys, which become
        // empty strings.
        if (!TextUtils.isEmpty(tk)) {
            putItem(map, tk,"tk");
        }

        // A zero or negative duration is not reported.
        if (getSpan() > 0) {
            putItem(map, String.valueOf(getSpan()), "span");
        }

        TraceSystem system = getSystem();
        if (system == null) {
            Logger.debug("getTraceMap Error, sys is null");
        } else {
            putItem(map, system.name(), "sys");
        }

        TraceNode traceNode = getTraceNode();
        if (traceNode == null) {
            Logger.debug("getTraceMap Error, traceNode is null");
        } else {
            putItem(map, traceNode.getTraceId(), "uTraceId");
            // step is the name of the node type, such as CS or CR.
            putItem(map, traceNode.getType().name(), "step");
            putItem(map, String.valueOf(traceNode.getTimestamp()), "ts");
            putItem(map, traceNode.getBusinessName(), "bName");
            putItem(map, traceNode.getProtocol(), "prot");

            // Extend entries go last and can replace any key written above.
            map.putAll(traceNode.getExtendInfo());
        }

        return map;
    }

    private void putItem(HashMap<String, String> map, String item, String itemProtocol) {
        if (item == null) {
            Logger.error("putItem2map Error, %s is null", itemProtocol);
            map.put(itemProtocol, "");
        } else {
            map.put(itemProtocol, item);
        }
    }
}

/*
 * Holds one trace step: its kind, business name, protocol, creation time, and extra info whose
 * null values add stores as empty strings. createNode places a new node after a previous one: the
 * new node inherits that node's trace id and links to the nearest client-send and server-receive
 * nodes. The span id, trace id and both links can also be set later through setters; this class
 * never computes a span id itself.
 */
package com.galdarix.uhome.trace.api;

import com.galdarix.uhome.trace.internal.NodeKind;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of a trace. A node made after another is related to the client-send and server-receive
 * nodes of that one's exchange, which give it its span id.
 */
public class TraceNode {
    private final String businessName;
    private final String protocol;
    private final NodeKind type;
    /**
     * Taken in epoch milliseconds when the object is constructed, and never changed after that.
     */
    private final long timestamp = System.currentTimeMillis();
    private final Map<String, String> extendInfo = new HashMap<String, String>();
    private TraceNode relatedCSNode;
    private TraceNode relatedSRNode;
    private String spanId;
    private String traceId;

    private TraceNode(String businessName, String protocol, NodeKind type) {
        this.businessName = businessName;
        this.protocol = protocol;
        this.type = type;
    }

    /**
     * A node of the step that follows pre (null for none) and shares its trace.
     */
    public static TraceNode createNode(String businessName, String protocol, NodeKind type, TraceNode pre) {
        TraceNode node = new TraceNode(businessName, protocol, type);
        if (pre != null) {
            // If pre is itself the matching kind, it becomes the link; otherwise pre's own link is
            // carried forward. Example for the chain CS, then SR, then SS: the SS node links to
            // the SR node directly and to the CS node through the SR node.
            node.relatedCSNode = pre.type == NodeKind.CS ? pre : pre.relatedCSNode;
            node.relatedSRNode = pre.type == NodeKind.SR ? pre : pre.relatedSRNode;
            // Only the trace id is carried over, and the span id stays null until setSpanId is
            // called. When there is no pre, the trace id is null too.
            node.traceId = pre.traceId;
        }
        return node;
    }

    public void add(String key, String value) {
        extendInfo.put(key, value == null ? "" : value);
    }

    public NodeKind getType() {
        return type;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getProtocol() {
        return protocol;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public TraceNode getRelatedCSNode() {
        return relatedCSNode;
    }

    public void setRelatedCSNode(TraceNode relatedCSNode) {
        this.relatedCSNode = relatedCSNode;
    }

    public TraceNode getRelatedSRNode() {
        return relatedSRNode;
    }

    public void setRelatedSRNode(TraceNode relatedSRNode) {
        this.relatedSRNode = relatedSRNode;
    }

    public String getSpanId() {
        return spanId;
    }

    public void setSpanId(String spanId) {
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Override
    public String toString() {
        return "TraceNode{" + businessName + "," + type + ",traceId=" + traceId + ",spanId=" + spanId + "}";
    }
}

/*
 * Builds the flat string map for one DI trace step, which TraceImpl.addDiNode passes to
 * TraceManager.addDiNode. The constructor captures the trace ID, the node, the system read from
 * the node's sys extend entry and the creation time. toMap then writes the common keys, a set of
 * keys that depends on the system, the node's fields and finally every extend entry. App ID, token
 * and network type are fetched from ServiceContext on first use and cached in the fields. Null
 * values become empty strings through putItem.
 */
package com.galdarix.uhome.trace.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.api.DITraceNode;

import java.util.HashMap;

public class DiTraceRecord {

    private static final String DI_STEP = "DI";

    /**
     * uTraceId：全局跟踪ID
     */
    private String traceId;

    /**
     * aId: 应用ID
     */
    private String appId;

    /**
     * tk: Token
     */
    private String token;

    /**
     * sys: 步骤所属系统
     */
    private TraceSystem system;

    /**
     * ts: 当前绝对时间戳
     */
    private long timestamp;

    /**
     * span: 与上一步骤的时间间隔
     */
    private long span;

    /**
     * Cached ntype value; resolveNetworkType fills it on the first toMap unless setNetworkType set
     * it beforehand.
     */
    private String networkType;

    private DITraceNode node;


    DiTraceRecord(String traceId, DITraceNode node) {
        setTraceId(traceId);
        setNode(node);
        // The node and its extend map must be non-null here; if this yields a null system, toMap
        // reports APP.
        setSystem(TraceSystem.fromName(node.getExtendInfo().get("sys")));
        // This is the record's creation time, not the node's own timestamp; it is reported as ts
        // for APP and USDK.
        setTimestamp(System.currentTimeMillis());
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAppId() {
        // An empty or null value triggers a lookup in ServiceContext, and the result is kept for
        // later calls.
        if (TextUtils.isEmpty(appId)) {
            setAppId(ServiceContext.getInstance().getAppId());
        }
        return appId;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            setToken(ServiceContext.getInstance().getToken());
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public TraceSystem getSystem() {
        return system;
    }

    public void setSystem(TraceSystem system) {
        this.system = system;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSpan() {
        return span;
    }

    public void setSpan(long span) {
        this.span = span;
    }

    public DITraceNode getNode() {
        return node;
    }

    public void setNode(DITraceNode node) {
        this.node = node;
    }

    private String resolveNetworkType() {
        // Resolved once per record; a value set through setNetworkType skips the lookup entirely.
        if (TextUtils.isEmpty(networkType)) {
            Context context = ServiceContext.getInstance().getContext();
            int networkCode = NetworkUtil.getNetworkType(context);
            // 网络类型码映射为上报的 ntype 值
            switch (networkCode) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                    setNetworkType("2");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_ETHERNET:
                    setNetworkType("1");
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    setNetworkType("3");
                    break;
                // Any other code, including connection types not listed above, is reported as "0".
                default:
                    setNetworkType("0");
                    break;
            }
        }
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        putItem(map, getTraceId(), "uTraceId");
        // DI records always carry an empty uSpanId; no span ID is computed for them.
        putItem(map, "", "uSpanId");
        putItem(map, resolveNetworkType(), "ntype");
        putItem(map, DI_STEP, "step");

        putItem(map, node.getBusinessId(), "bId");

        TraceSystem system = getSystem();
        // A null system is reported as APP, so the APP key set (ts, aId, ver, tk) is written.
        system = system == null ? TraceSystem.APP : system;
        putItem(map, system.name(), "sys");
        switch (system) {
            case MODULE:
                // span changes only through setSpan; if it is never set, "0" is reported.
                putItem(map, String.valueOf(getSpan()), "span");
                break;
            case APP:
            case USDK:
                putItem(map, String.valueOf(getTimestamp()), "ts");
                putItem(map, getAppId(), "aId");
                putItem(map, node.getVersion(), "ver");
                putItem(map, getToken(), "tk");
                break;
            // Other systems get only the common keys and the node keys.
            default:
                break;
        }

        putItem(map, node.getCode(), "code");
        putItem(map, node.getDeviceId(), "dId");
        putItem(map, node.getBusinessName(), "bName");

        // Extend entries go last and overwrite any key of the same name written above, including
        // sys when the extend map holds it.
        map.putAll(node.getExtendInfo());
        return map;
    }

    private void putItem(HashMap<String, String> map, String item, String itemProtocol) {
        // A null item is logged and stored as an empty string, so every key written through here
        // is present in the map.
        if (item == null) {
            Logger.error("putItem2map Error, %s is null", itemProtocol);
            map.put(itemProtocol, "");
        } else {
            map.put(itemProtocol, item);
        }
    }
}

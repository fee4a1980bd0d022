/*
 * Process-wide singleton that owns the enable flags, the registry of TraceImpl instances by
 * business ID, the span ID rules and the final hand-off of event maps to TraceReporter.
 * TraceNodeRecord calls generateSpanId while TraceImpl records a node. The add*Node methods then
 * fill in fixed keys where needed, log a copy with the token masked and send the map. Span IDs are
 * dot-separated decimal numbers: a new ID copies a related node's ID, appends ".1" to it, starts
 * at "0.1" or increments the last segment of an earlier ID. Both flags start enabled.
 */
package com.galdarix.uhome.trace.internal;

import android.content.Context;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.SdkInfo;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.trace.report.TraceReporter;
import com.galdarix.uhome.trace.util.TraceIdGenerator;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TraceManager {

    /**
     * Guarded by synchronizing on the map itself in putTraceImpl and getTraceImpl.
     */
    private HashMap<String, TraceImpl> traceImpls;
    private AtomicBoolean enabled;
    /**
     * Checked only by addDiNode, on top of the enabled check that TraceImpl makes.
     */
    private AtomicBoolean diEnabled;

    private TraceManager() {
        traceImpls = new HashMap<>();
        enabled = new AtomicBoolean(true);
        diEnabled = new AtomicBoolean(true);
    }

    /**
     * The holder class defers creating the instance until the first getInstance call, and JVM
     * class initialisation makes that creation happen once.
     */
    private static class Holder {
        private static TraceManager INSTANCE = new TraceManager();
    }

    public static TraceManager getInstance() {
        return Holder.INSTANCE;
    }

    public void putTraceImpl(String businessId, TraceImpl traceImpl) {
        synchronized (traceImpls) {
            this.traceImpls.put(businessId, traceImpl);
        }
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enable) {
        enabled.set(enable);
    }

    public boolean isDiEnabled() {
        return diEnabled.get();
    }

    public void setDiEnabled(boolean enable) {
        diEnabled.set(enable);
    }

    public TraceImpl getTraceImpl(String businessId) {
        TraceImpl traceImpl;
        synchronized (traceImpls) {
            traceImpl = traceImpls.get(businessId);
        }
        // For an unknown businessId this logs and returns null, which callers must handle.
        if (traceImpl == null) {
            Logger.error("no TraceImpl found in traceImplHashMap, App must call Trace.createTrace(businessId) first !!!");
        }
        return traceImpl;
    }

    /**
     * Only APP and USDK produce span IDs; for any other system the record's span ID stays unset.
     */
    void generateSpanId(TraceNodeRecord record, TraceSystem sys, TraceNode lastAppCSNode, TraceNode lastSDKCSNode, TraceNode lastSDKSRNode) {
        switch (sys) {
            case APP:
                generateAppSpanId(record, lastAppCSNode, lastSDKSRNode);
                break;
            case USDK:
                generateSdkSpanId(record, lastSDKCSNode, lastSDKSRNode);
                break;
            default:
                break;
        }
    }


    /**
     * Synchronized on the manager, so APP span ID generation is serialized across all traces.
     */
    private synchronized void generateAppSpanId(TraceNodeRecord record, TraceNode lastAppCSNode, TraceNode lastSDKSRNode) {
        if (record != null) {
            NodeKind type = record.getTraceNode().getType();
            if (type != null) {
                switch (type) {
                    case CS:

                        if (lastAppCSNode == null) {
                            //第一个CS
                            if (lastSDKSRNode == null) {
                                //无对端
                                record.setSpanId("0.1");
                            } else {
                                // Increments the last segment: SR "0.1" gives "0.2". An ID without
                                // a dot, such as "5", keeps an empty prefix and becomes "6". A
                                // non-numeric last segment makes parseInt throw
                                // NumberFormatException.
                                String old = lastSDKSRNode.getSpanId();
                                int lastPointIndex = old.lastIndexOf(".");
                                String last = old.substring(lastPointIndex + 1);
                                record.setSpanId(old.substring(0, lastPointIndex + 1)
                                        .concat(String.valueOf(Integer.parseInt(last) + 1)));
                            }
                        } else {
                            //此CS 不是第一个
                            if (lastSDKSRNode == null) {
                                //无对端，直接取上个App的Cs
                                String old = lastAppCSNode.getSpanId();
                                // Same increment applied to the previous APP CS ID, so "0.3"
                                // becomes "0.4".
                                int lastPointIndex = old.lastIndexOf(".");
                                String last = old.substring(lastPointIndex + 1);
                                record.setSpanId(old.substring(0, lastPointIndex + 1)
                                        .concat(String.valueOf(Integer.parseInt(last) + 1)));
                            } else {

                                //有对端,取 appCs与Sdksr 结束前的cs
                                String csSpanId = lastAppCSNode.getSpanId();
                                String srSpanId = lastSDKSRNode.getSpanId();

                                // Segments are compared as numbers, so "0.10" ranks above
                                // "0.9". The larger ID is the one incremented.
                                if (compareSpanIds(csSpanId, srSpanId) > 0) {
                                    //取大
                                } else {
                                    // Equal IDs also land here, which gives the same result either
                                    // way.
                                    csSpanId = srSpanId;
                                }

                                // Example: CS "0.2" and SR "0.2.1" match on their shared segments,
                                // so the longer ID ranks higher and "0.2.1" is incremented to
                                // "0.2.2".
                                int lastPointIndex = csSpanId.lastIndexOf(".");
                                String last = csSpanId.substring(lastPointIndex + 1);
                                record.setSpanId(csSpanId.substring(0, lastPointIndex + 1)
                                        .concat(String.valueOf(Integer.parseInt(last) + 1)));
                            }
                        }
                        break;
                    case CR:
                        // CR reuses the ID of the CS node linked on the node, so a request and its
                        // response share one span ID; without a link the ID stays unset.
                        TraceNode csNode = record.getTraceNode().getRelatedCSNode();
                        if (csNode != null) {
                            record.setSpanId(csNode.getSpanId());
                        } else {
                            Logger.error("genAppSpanId CR, but csNode is null!");
                        }
                        break;
                    default:
                        Logger.error("genAppSpanId type error!");
                        break;
                }
            }
        }
    }

    /**
     * Compares segment by segment as integers; if all shared segments match, the ID with more
     * segments is larger. Every segment must parse as an int.
     */
    private static int compareSpanIds(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int c = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /**
     * USDK IDs depend mostly on the related nodes set on the incoming node; only an SR with no
     * related CS falls back to the last SDK SR.
     */
    private void generateSdkSpanId(TraceNodeRecord record, TraceNode lastSDKCSNode, TraceNode lastSDKSRNode) {

        if (record != null) {
            NodeKind type = record.getTraceNode().getType();

            TraceNode csNode = record.getTraceNode().getRelatedCSNode();
            TraceNode srNode = record.getTraceNode().getRelatedSRNode();
            if (type != null) {
                switch (type) {
                    case CS:
                        //有对端
                        if (srNode != null) {
                            // A CS that answers an SR opens a child level: SR "0.2" gives CS
                            // "0.2.1".
                            record.setSpanId(srNode.getSpanId().concat(".1"));
                        } else {
                            //无对端 新生成一个
                            if (csNode != null) {
                                // With only a related CS, its last segment is incremented, so
                                // "0.2.1" becomes "0.2.2"; with neither related node the ID stays
                                // unset.
                                String old = csNode.getSpanId();
                                int lastPointIndex = old.lastIndexOf(".");
                                String last = old.substring(lastPointIndex + 1);
                                record.setSpanId(old.substring(0, lastPointIndex + 1)
                                        .concat(String.valueOf(Integer.parseInt(last) + 1)));
                            }
                        }
                        break;
                    case CR:
                        //取关联CS的spanId
                        if (csNode != null) {
                            record.setSpanId(csNode.getSpanId());
                        } else {
                            Logger.error("genSDKSpanId CR, but csNode is null!");
                        }
                        break;
                    case SR:
                        // An SR tied to a CS shares that CS's ID.
                        if (csNode != null) {
                            record.setSpanId(csNode.getSpanId());
                        } else {
                            if (lastSDKSRNode == null) {
                                // The first standalone SR starts at "0.1"; later ones increment
                                // from the last SDK SR.
                                record.setSpanId("0.1");
                            } else {
                                String old = lastSDKSRNode.getSpanId();
                                int lastPointIndex = old.lastIndexOf(".");
                                String last = old.substring(lastPointIndex + 1);
                                record.setSpanId(old.substring(0, lastPointIndex + 1)
                                        .concat(String.valueOf(Integer.parseInt(last) + 1)));
                            }
                        }
                        break;
                    case SS:
                        // SS reuses its related SR's ID; without one the ID stays unset.
                        if (srNode != null) {
                            record.setSpanId(srNode.getSpanId());
                        } else {
                            Logger.error("genSDKSpanId SS, but srNode is null!");
                        }
                        break;
                    default:
                        Logger.error("genSDKSpanId type error!");
                        break;
                }
            }
        }
    }

    public ErrorConst addDnsNode(HashMap<String, String> map) {
        ErrorConst ret;
        if (map == null) {
            Logger.info("addDNSNode error : map is null");
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            // This changes the caller's map in place, and the fixed keys overwrite any entries of
            // the same name. A null token is sent as an empty string.
            map.put("bId", "dns");
            map.put("aId", ServiceContext.getInstance().getAppId());
            String token = ServiceContext.getInstance().getToken();
            token = token == null ? "" : token;
            map.put("tk", token);
            map.put("ts", String.valueOf(System.currentTimeMillis()));

            // The hash is taken once so the log lines before and after sending can be matched to
            // the same map.
            int hashCode = map.hashCode();
            Logger.debug("addDNSNode map<%d> is : <%s>", hashCode, maskToken(map));
            ret = sendEvent(map);
            Logger.debug("addDNSNode sendEvent map<%d> ret %s", hashCode, ret);
        }

        return ret;
    }

    public ErrorConst addNetNode(HashMap<String, String> map) {
        ErrorConst ret;
        if (map == null) {
            Logger.info("addNetNode error : map is null");
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            // Each call gets a newly generated trace ID rather than one from a TraceImpl.
            map.put("uTraceId", TraceIdGenerator.generate());
            map.put("bId", "net");
            map.put("aId", ServiceContext.getInstance().getAppId());
            map.put("sys", TraceSystem.USDK.name());
            map.put("ts", String.valueOf(System.currentTimeMillis()));

            map.put("ver", SdkInfo.getInstance().getVersion());

            int hashCode = map.hashCode();
            Logger.debug("addNetNode map<%d> is : <%s>", hashCode, map);
            ret = sendEvent(map);
            Logger.debug("addNetNode sendEvent map<%d> ret %s", hashCode, ret);
        }

        return ret;
    }

    public ErrorConst addTraceNode(HashMap<String, String> map) {
        ErrorConst ret;
        // The flag is read again here because it can change between TraceImpl's check and this
        // one.
        if (!TraceManager.getInstance().isEnabled()) {
            Logger.info("addTraceNode error : MODULE_UNSTARTED");
            ret = ErrorConst.ERR_MODULE_UNSTARTED;
        } else if (map == null) {
            Logger.info("addTraceNode error : map is null");
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            int hashCode = map.hashCode();
            Logger.debug("addTraceNode map<%d> is : <%s>", hashCode, maskToken(map));
            ret = sendEvent(map);
            Logger.debug("addTraceNode sendEvent map<%d> ret %s", hashCode, ret);
        }
        return ret;
    }

    public ErrorConst addDiNode(HashMap<String, String> map) {
        ErrorConst ret;
        // Uses the DI flag, which is independent of the main enabled flag.
        if (!TraceManager.getInstance().isDiEnabled()) {
            Logger.info("addDINode error : MODULE_UNSTARTED");
            ret = ErrorConst.ERR_MODULE_UNSTARTED;
        } else if (map == null) {
            Logger.info("addDINode error : map is null");
            ret = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            int hashCode = map.hashCode();
            Logger.debug("addDINode map<%d> is : <%s>", hashCode, maskToken(map));
            ret = sendEvent(map);
            Logger.debug("addDINode sendEvent map<%d> ret %s", hashCode, ret);
        }
        return ret;
    }

    // 日志输出用的副本，隐藏token
    private static HashMap<String, String> maskToken(HashMap<String, String> map) {
        // A copy is masked so that the map actually sent keeps its real token.
        HashMap<String, String> copy = new HashMap<>(map);
        if (copy.containsKey("tk")) {
            copy.put("tk", "***");
        }
        return copy;
    }

    private ErrorConst sendEvent(HashMap<String, String> map) {
        Context ctx = ServiceContext.getInstance().getContext();
        boolean ret = TraceReporter.getInstance().report(ctx, map);
        // The reporter's boolean result maps only to OK or ERR_INTERNAL; no finer error is passed
        // back.
        return ret ? ErrorConst.RET_USDK_OK : ErrorConst.ERR_INTERNAL;
    }
}

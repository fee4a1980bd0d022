/*
 * Builds trace nodes for the device configuration and binding flows: smart link, softAP, softAP
 * v2, bind info, cloud bind, password-free and BLE. Each node is reported to the trace under the
 * id "bind" as soon as it is built. Most flows form a chain: an SR builder, then CS, CR and SS
 * builders, where each call takes the node returned by the step before as its predecessor and
 * returns the new node for the next step. createNode stamps every node with the app id and token,
 * and reportNode opens the trace on first use. The builders keep no fields, so the chain exists
 * only in the nodes the caller passes along.
 */
package com.galdarix.uhome.usdk.diagnosis;

import android.os.Build;
import android.text.TextUtils;

import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.base.api.ConfigResult;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.SdkInfo;
import com.galdarix.uhome.base.service.ServiceContext;
import com.galdarix.uhome.config.entity.DeviceConfigInfo;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.trace.internal.NodeKind;
import com.galdarix.uhome.trace.internal.TraceImpl;
import com.galdarix.uhome.trace.internal.TraceManager;
import com.galdarix.uhome.trace.internal.TraceSystem;
import com.galdarix.uhome.usdk.api.APSmartConfigResult;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceConfigInfo;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKSoftApConfigInfo;
import com.galdarix.uhome.usdk.ble.BleConfigInfo;
import com.galdarix.uhome.usdk.ble.ConfigInfo;
import com.galdarix.uhome.usdk.bind.BaseConfigTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and reports trace nodes for the device configuration and binding flows.
 */
public class ConfigTraceBuilder {

    /**
     * Holder idiom: the instance is created when SingletonHolder is first loaded, which happens on
     * the first getInstance call, and JVM class initialisation runs that creation once even with
     * concurrent callers.
     */
    private static class SingletonHolder {
        private static ConfigTraceBuilder instance = new ConfigTraceBuilder();
    }

    /**
     * Returns the shared builder; it has no state of its own, so one instance can serve every
     * flow.
     */
    public static ConfigTraceBuilder getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Here bid is the trace id, not a device id. Every builder in this class passes "bind", so the
     * nodes of all flows go into the one trace looked up under that key.
     */
    private ErrorConst reportNode(String bid, TraceNode node){
        TraceImpl traceImpl = TraceManager.getInstance().getTraceImpl(bid);
        // The first node built opens the trace under bid.
        if (traceImpl == null) {
            traceImpl = TraceImpl.create(bid);
        }

        // While tracing is off no trace exists, the node is not recorded and ERR_INTERNAL comes
        // back; every builder here ignores this result and still returns the node, so the chain of
        // nodes carries on even when nothing was reported.
        return traceImpl != null ? traceImpl.addNode(node, TraceSystem.USDK) : ErrorConst.ERR_INTERNAL;
    }

    /**
     * Starts a smart link chain; the returned SR node is what buildSmartLinkSent needs next. ctype
     * is "1" when bSecret is true and "2" otherwise. cfg is "1" for the smart link and
     * password-free flows, "2" for softAP and "3" for BLE.
     */
    public TraceNode buildSmartLinkRequest(String ssid, String bid, boolean bSecret, ArrayList<String> uplusIdList, int timeoutSec,
                                           TraceNode preNode){
        TraceNode srNode = createNode("configDeviceBySmartLink", "local", NodeKind.SR, preNode);

        srNode.add("ctype", bSecret ? "1" : "2");
        srNode.add("cfg", "1");
        srNode.add("dId", bid);
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        // typeid joins the ids with commas, so ["a","b"] becomes "a,b". A null ssid is written as
        // "", so the key is present in every case.
        ipm.put("typeid", joinTypeIds(uplusIdList));
        ipm.put("ssid", ssid == null ? "" : ssid);
        ipm.put("timeout", timeoutSec);

        srNode.add("ipm", ipm.build());
        // mdl is brand and model joined by a bar, e.g. BRAND "b" and MODEL "m" give "b|m"; mver is
        // the Android release string.
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        // The returned status is ignored, so the chain continues even when tracing is off.
        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * Takes the SR node as predecessor and repeats ctype, cfg and dId, so the CS node can be read
     * without the SR node.
     */
    public TraceNode buildSmartLinkSent(boolean bSecret, String bid, TraceNode srNode){
        TraceNode csNode = createNode("configDeviceBySmartLink", "local", NodeKind.CS, srNode);

        csNode.add("ctype", bSecret ? "1" : "2");
        csNode.add("cfg", "1");
        csNode.add("dId", bid);
        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * code is the int as decimal text, e.g. -3 gives "-3"; usn is added exactly as passed.
     */
    public TraceNode buildSmartLinkResponse(int errorCode, String bid, String usn, TraceNode csNode){
        TraceNode crNode = createNode("configDeviceBySmartLink", "local", NodeKind.CR, csNode);

        crNode.add("code", ""+errorCode);
        crNode.add("dId", bid);
        crNode.add("usn", usn);

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * code is added only when result and its error are non-null. dId, stype and scm follow only on
     * RET_USDK_OK with a device. stype comes from the securityVersion argument, not from the
     * device: -1 gives null and 2 gives "2". With a null result the node carries only ver, aId and
     * tk.
     */
    public TraceNode buildSmartLinkResult(APSmartConfigResult result, String bid, int securityVersion, TraceNode crNode) {
        TraceNode ssNode = createNode("configDeviceBySmartLink", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        if(result != null && result.getResultError() != null) {
            ssNode.add("code", String.valueOf(result.getResultError().getErrorId()));
            if(result.getResultError() == uSDKErrorConst.RET_USDK_OK) {
                if(result.getDevice() != null){
                    ssNode.add("dId", result.getDevice().getDeviceId());
                    ssNode.add("stype",securityVersion > -1 ? String.valueOf(securityVersion) : null);
                    ssNode.add("scm", result.getScm());
                }
            }
        }

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * The request step of the softAP info query carries no device id, since none is passed in; dId
     * appears only at the CR and SS steps.
     */
    public TraceNode buildSoftApInfoRequest(TraceNode preNode){
        TraceNode srNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.SR, preNode);

        srNode.add("cfg", "2");
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        reportNode("bind", srNode);

        return srNode;
    }

    public TraceNode buildSoftApInfoSent(TraceNode srNode){
        TraceNode csNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.CS, srNode);

        csNode.add("cfg", "2");

        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * code is always added; dId is added only when configInfo is non-null.
     */
    public TraceNode buildSoftApInfoResponse(int errorCode, DeviceConfigInfo configInfo, TraceNode csNode){
        TraceNode crNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.CR, csNode);

        crNode.add("code", "" + errorCode);
        if (configInfo != null) {
            crNode.add("dId", configInfo.getDeviceId());
        }

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * configInfoResult and its errorCode are read without a null check, so callers must pass both
     * non-null. On success dId is taken from the config info's MAC, not a device id, and code is
     * added in every case.
     */
    public TraceNode buildSoftApInfoResult(com.galdarix.uhome.usdk.api.uSDKDeviceManager.ConfigInfoResult configInfoResult, TraceNode crNode){
        TraceNode ssNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        if((configInfoResult.errorCode == uSDKErrorConst.RET_USDK_OK) && (configInfoResult.deviceConfigInfo != null)) {
            ssNode.add("dId", configInfoResult.deviceConfigInfo.getMac());
        }

        ssNode.add("code", String.valueOf(configInfoResult.errorCode.getErrorId())) ;

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * configInfo must be non-null, since its MAC becomes dId. search is "1" when rescan is true.
     * domain and port are added together only when the domain is non-empty, and country only when
     * it is non-empty.
     */
    public TraceNode buildSoftApConfigRequest(uSDKDeviceConfigInfo configInfo, boolean bSecret, boolean rescan, int timeoutSec, TraceNode preNode){
        TraceNode srNode = createNode("configDeviceBySoftAp", "local", NodeKind.SR, preNode);

        srNode.add("ctype", bSecret ? "1" : "2");
        srNode.add("cfg", "2");
        srNode.add("dId", configInfo.getMac());
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("ssid", configInfo.getApSsid() == null ? "" : configInfo.getApSsid());
        ipm.put("search", rescan ? "1" : "0");
        ipm.put("timeout", timeoutSec);
        if(!TextUtils.isEmpty(configInfo.getMainGatewayDomain())){
            ipm.put("domain", configInfo.getMainGatewayDomain());
            ipm.put("port", configInfo.getMainGatewayPort());
        }
        if(!TextUtils.isEmpty(configInfo.getCountry())){
            ipm.put("country", configInfo.getCountry());
        }

        srNode.add("ipm", ipm.build());
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * Same fields as the request's ctype, cfg and dId; configInfo must be non-null for getMac.
     */
    public TraceNode buildSoftApConfigSent(uSDKDeviceConfigInfo configInfo, boolean bSecret, TraceNode srNode){
        TraceNode csNode = createNode("configDeviceBySoftAp", "local", NodeKind.CS, srNode);

        csNode.add("ctype", bSecret ? "1" : "2");
        csNode.add("cfg", "2");
        csNode.add("dId", configInfo.getMac());

        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * code and dId as given; the device id passed here is recorded unchanged.
     */
    public TraceNode buildSoftApConfigResponse(int errorCode, String bid, TraceNode csNode){
        TraceNode crNode = createNode("configDeviceBySoftAp", "local", NodeKind.CR, csNode);
        crNode.add("code", "" + errorCode);
        crNode.add("dId", bid);

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * dId is added first from bid. On RET_USDK_OK with a device it is added again from the device
     * id; which value is kept depends on how TraceNode.add treats a repeated key. stype is null
     * when the device's security version is -1 or lower.
     */
    public TraceNode buildSoftApConfigResult(APSmartConfigResult result, String bid, TraceNode crNode){
        TraceNode ssNode = createNode("configDeviceBySoftAp", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());
        ssNode.add("dId", bid);

        if(result != null && result.getResultError() != null) {
            ssNode.add("code", String.valueOf(result.getResultError().getErrorId()));
            if(uSDKErrorConst.RET_USDK_OK == result.getResultError()) {
                if(result.getDevice() != null){
                    ssNode.add("dId", result.getDevice().getDeviceId());
                    ssNode.add("stype", result.getDevice().getSecurityVersion() > -1 ? String.valueOf(result.getDevice().getSecurityVersion()) : null);
                }
            }
        }

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * The v2 request takes everything from configInfo, which must be non-null. search is always
     * "1" here, bkgcnt is "1" when the timer stays valid in the background, and no dId is added at
     * this step.
     */
    public TraceNode buildSoftApV2Request(uSDKSoftApConfigInfo configInfo, TraceNode preNode){
        TraceNode srNode = createNode("configDeviceBySoftap_v2", "local", NodeKind.SR, preNode);

        srNode.add("ctype", configInfo.isSecurity() ? "1" : "2");
        srNode.add("cfg", "2");
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("ssid", configInfo.getSsid() == null ? "" : configInfo.getSsid());
        ipm.put("search", "1");
        ipm.put("timeout", configInfo.getTimeout());
        ipm.put("bkgcnt", configInfo.isTimerValidInBackground() ? "1" : "0");
        ipm.put("typeid", joinTypeIds(configInfo.getUplusIDList()));
        if(!TextUtils.isEmpty(configInfo.getMainGatewayDomain())){
            ipm.put("domain", configInfo.getMainGatewayDomain());
            ipm.put("port", configInfo.getMainGatewayPort());
        }
        if(!TextUtils.isEmpty(configInfo.getCountry())){
            ipm.put("country", configInfo.getCountry());
        }

        srNode.add("ipm", ipm.build());
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * The middle steps of the v2 chain are named after getSoftApDeviceConfigInfo and
     * configDeviceBySoftAp; only the SR and SS ends carry configDeviceBySoftap_v2.
     */
    public TraceNode buildSoftApV2InfoSent(TraceNode srNode){
        TraceNode csNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.CS, srNode);

        csNode.add("cfg", "2");

        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * result must be non-null because its error id is read for code in every case. dId comes from
     * the MAC only when the call succeeded and configInfo is non-null.
     */
    public TraceNode buildSoftApV2InfoResponse(uSDKErrorConst result, uSDKDeviceConfigInfo configInfo, TraceNode csNode){
        TraceNode crNode = createNode("getSoftApDeviceConfigInfo", "local", NodeKind.CR, csNode);

        if(result == uSDKErrorConst.RET_USDK_OK && configInfo != null) {
            crNode.add("dId", configInfo.getMac());
        }
        crNode.add("code", String.valueOf(result.getErrorId()));

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * Builds the same fields as buildSoftApConfigSent, but the predecessor is the node from the v2
     * info steps that the caller passes.
     */
    public TraceNode buildSoftApV2ConfigSent(uSDKDeviceConfigInfo configInfo, boolean bSecret, TraceNode srNode){
        TraceNode csNode = createNode("configDeviceBySoftAp", "local", NodeKind.CS, srNode);

        csNode.add("ctype", bSecret ? "1" : "2");
        csNode.add("cfg", "2");
        csNode.add("dId", configInfo.getMac());

        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * Records dId and code as given for the v2 configuration reply.
     */
    public TraceNode buildSoftApV2ConfigResponse(int errorCode, String bid, TraceNode csNode){
        TraceNode crNode = createNode("configDeviceBySoftAp", "local", NodeKind.CR, csNode);
        crNode.add("dId", bid);
        crNode.add("code", "" + errorCode);

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * Besides taking crNode as its predecessor, the SS node also records crNode through
     * setRelatedSRNode. A null result leaves only ver, and dId and stype are added only on
     * RET_USDK_OK with a non-null device.
     */
    public TraceNode buildSoftApV2Result(uSDKErrorConst result, uSDKDevice device, TraceNode crNode) {
        TraceNode ssNode = createNode("configDeviceBySoftap_v2", "local", NodeKind.SS, crNode);
        ssNode.setRelatedSRNode(crNode);
        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        if((result != null)){
            ssNode.add("code", String.valueOf(result.getErrorId()));
            if(uSDKErrorConst.RET_USDK_OK == result){
                if(device != null){
                    ssNode.add("dId", device.getDeviceId());
                    ssNode.add("stype", device.getSecurityVersion() > -1 ? String.valueOf(device.getSecurityVersion()) : null);
                }
            }
        }

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * stype is null for any securityType of -1 or lower, e.g. -1 gives null and 0 gives "0". A
     * null bindToken is written as "".
     */
    public TraceNode buildBindRequest(String bid, int securityType, String bindToken, int timeoutSec,
                                      TraceNode preNode){
        TraceNode srNode = createNode("getDeviceBindInfo", "local", NodeKind.SR, preNode);

        srNode.add("dId", bid);
        srNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("token", bindToken == null ? "" : bindToken);
        ipm.put("timeout", timeoutSec);

        srNode.add("ipm", ipm.build());
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * Carries stype and dId under the same rule as the request, with the SR node as predecessor.
     */
    public TraceNode buildBindSent(String bid, int securityType, TraceNode srNode){
        TraceNode csNode = createNode("getDeviceBindInfo", "local", NodeKind.CS, srNode);

        csNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        csNode.add("dId", bid);
        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * code is the error code as decimal text; stype follows the same -1 rule.
     */
    public TraceNode buildBindResponse(String bid, int errorCode, int securityType, TraceNode csNode){
        TraceNode crNode = createNode("getDeviceBindInfo", "local", NodeKind.CR, csNode);

        crNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        crNode.add("code", "" + errorCode);
        crNode.add("dId", bid);

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * A null bindInfo is written as an empty bindinfo in ipm; code, stype and ver are added after
     * it.
     */
    public TraceNode buildBindResult(String bid, int securityType, String bindInfo, int errorCode, TraceNode crNode){
        TraceNode ssNode = createNode("getDeviceBindInfo", "local", NodeKind.SS, crNode);

        ssNode.add("dId", bid);

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("bindinfo", bindInfo == null ? "" : bindInfo);
        ssNode.add("ipm", ipm.build());

        ssNode.add("code", String.valueOf(errorCode)) ;
        ssNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * Same name and fields as buildBindRequest, minus timeout, mdl and mver, so both chains show
     * up under getDeviceBindInfo.
     */
    public TraceNode buildBindInfoRequest(String bid, int securityType, String bindToken, TraceNode preNode){
        TraceNode srNode = createNode("getDeviceBindInfo", "local", NodeKind.SR, preNode);

        srNode.add("dId", bid);
        srNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("token", bindToken == null ? "" : bindToken);

        srNode.add("ipm", ipm.build());

        reportNode("bind", srNode);

        return srNode;
    }

    public TraceNode buildBindInfoSent(String bid, int securityType, TraceNode srNode){
        TraceNode csNode = createNode("getDeviceBindInfo", "local", NodeKind.CS, srNode);

        csNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        csNode.add("dId", bid);
        reportNode("bind", csNode);

        return csNode;
    }

    public TraceNode buildBindInfoResponse(String bid, int errorCode, int securityType, TraceNode csNode){
        TraceNode crNode = createNode("getDeviceBindInfo", "local", NodeKind.CR, csNode);

        crNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        crNode.add("code", "" + errorCode);
        crNode.add("dId", bid);

        reportNode("bind", crNode);

        return crNode;
    }

    public TraceNode buildBindInfoResult(String bid, int securityType, String bindInfo, int errorCode, TraceNode crNode){
        TraceNode ssNode = createNode("getDeviceBindInfo", "local", NodeKind.SS, crNode);

        ssNode.add("dId", bid);

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("bindinfo", bindInfo == null ? "" : bindInfo);
        ssNode.add("ipm", ipm.build());

        ssNode.add("code", String.valueOf(errorCode)) ;
        ssNode.add("stype", securityType > -1 ? String.valueOf(securityType) : null);
        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * clientid is read from ServiceContext at call time; a null deviceName becomes "" and timeout
     * is stored as a long.
     */
    public TraceNode buildBindDeviceRequest(String bid, String deviceName, long timeout, TraceNode preNode){
        TraceNode srNode = createNode("bindDevice_v2", "local", NodeKind.SR, preNode);

        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());
        srNode.add("dId", bid);

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("clientid", ServiceContext.getInstance().getClientId());
        ipm.put("dname", deviceName == null ? "" : deviceName);
        ipm.put("timeout", timeout);

        srNode.add("ipm", ipm.build());

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * The CS and CR steps of this flow are named after the HTTP bind path with interact type
     * "http", while the SR and SS ends are "local". ipm is added only for timeout >= 0, e.g. 30
     * gives {"timeout":30} and -1 gives no ipm.
     */
    public TraceNode buildBindDeviceSent(String bid, long timeout, TraceNode srNode){
        TraceNode csNode = createNode("https://uws.example/uds/v1/protected/bindDevice", "http", NodeKind.CS, srNode);

        csNode.add("dId", bid);
        if(timeout >= 0) {
            com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();

            ipm.put("timeout", timeout);
            csNode.add("ipm", ipm.build());
        }

        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * Records the HTTP step's error code and the device id, with the CS node as predecessor.
     */
    public TraceNode buildBindDeviceResponse(String bid, int errorCode, TraceNode csNode){
        TraceNode crNode = createNode("https://uws.example/uds/v1/protected/bindDevice", "http", NodeKind.CR, csNode);

        crNode.add("code", String.valueOf(errorCode));
        crNode.add("dId", bid);

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * Closes the bind chain with ver, code and dId; the CR node from the HTTP step is the
     * predecessor.
     */
    public TraceNode buildBindDeviceResult(String bid, int errorCode, TraceNode crNode){
        TraceNode ssNode = createNode("bindDevice_v2", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());
        ssNode.add("code", String.valueOf(errorCode));
        ssNode.add("dId", bid);

        reportNode("bind", ssNode);

        return ssNode;
    }

    /**
     * ctype is fixed at "2" and cfg at "1". typeid is the single uplusId as given, not a joined
     * list, and null becomes "".
     */
    public TraceNode buildNoPasswordRequest(String bid, String uplusId, int timeoutSec, TraceNode preNode) {
        TraceNode srNode = createNode("configDeviceByNoPassword", "local", NodeKind.SR, preNode);

        srNode.add("ctype", "2");
        srNode.add("cfg", "1");
        srNode.add("dId", bid);
        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
        ipm.put("typeid", uplusId == null ? "" : uplusId);
        ipm.put("timeout", timeoutSec);

        srNode.add("ipm", ipm.build());
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * This class builds no CS or CR node for the password-free flow, so the caller chooses the
     * predecessor, such as the SR node from buildNoPasswordRequest. scm and stype are added only
     * on RET_USDK_OK with a device.
     */
    public TraceNode buildNoPasswordResult(APSmartConfigResult result, TraceNode crNode) {
        TraceNode ssNode = createNode("configDeviceByNoPassword", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        if(result != null && result.getResultError() != null) {
            ssNode.add("code", String.valueOf(result.getResultError().getErrorId()));
            if(result.getResultError() == uSDKErrorConst.RET_USDK_OK) {
                if(result.getDevice() != null){
                    ssNode.add("dId", result.getDevice().getDeviceId());
                    ssNode.add("stype", result.getDevice().getSecurityVersion() > -1 ? String.valueOf(result.getDevice().getSecurityVersion()) : null);
                    ssNode.add("scm", result.getScm());
                }
            }
        }

        reportNode("bind", ssNode);

        return ssNode;
    }

    public TraceNode buildBleBindRequest(BaseConfigTask task) {
        // This reads the trace node through task.getConfigInfo(); a null task or config info gives
        // a node with no predecessor. A null task also gives no dId or ipm.
        TraceNode preNode = (task == null || task.getConfigInfo() == null) ? null : task.getConfigInfo().getTraceNode();
        TraceNode srNode = createNode("bindDeviceByBLE", "local", NodeKind.SR, preNode);

        srNode.add("ver", SdkInfo.getInstance().getSdkVersion());

        // ipm is built only for a non-null task. token is put even when the config info is null,
        // so ipm may hold the token alone.
        if (task != null) {
            com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
            ConfigInfo configInfo = task.getConfigInfo();
            if (configInfo != null) {
                // configInfo.getDevice() is dereferenced directly, so a config info passed here
                // must carry a device.
                String bid = configInfo.getDevice().getId();
                srNode.add("dId", bid);

                ipm.put("ssid", configInfo.getSsid());
                ipm.put("bssid", configInfo.getBssid());
                ipm.put("timeout", configInfo.getTimeout());
            }

            ipm.put("token", task.getToken());
            srNode.add("ipm", ipm.build());
        }

        // cfg "3" and the phone model are added whether or not a task was given.
        srNode.add("cfg", "3");
        srNode.add("mdl", String.format("%s|%s", Build.BRAND, Build.MODEL));
        srNode.add("mver", Build.VERSION.RELEASE);

        reportNode("bind", srNode);

        return srNode;
    }

    /**
     * A null bleConfigInfo gives a node without dId; a non-null one must carry a device, since its
     * id is read directly.
     */
    public TraceNode buildBleBindSent(BleConfigInfo bleConfigInfo, TraceNode srNode){
        TraceNode csNode = createNode("bindDeviceByBLE", "local", NodeKind.CS, srNode);

        if (bleConfigInfo != null) {
            String bid = bleConfigInfo.getDevice().getId();
            csNode.add("dId", bid);
        }

        csNode.add("cfg", "3");
        reportNode("bind", csNode);

        return csNode;
    }

    /**
     * dId and bindinfo come from bleBindResult only when it is non-null; code is added in every
     * case.
     */
    public TraceNode buildBleBindResponse(int errorCode, ConfigResult bleBindResult, TraceNode csNode){
        TraceNode crNode = createNode("bindDeviceByBLE", "local", NodeKind.CR, csNode);
        if (bleBindResult != null) {
            crNode.add("dId", bleBindResult.getDevId());
            com.galdarix.library.json.JsonObject ipm = new com.galdarix.library.json.JsonObject();
            ipm.put("bindinfo", bleBindResult.getBindInfo());
            crNode.add("ipm", ipm.build());
        }

        crNode.add("code", String.valueOf(errorCode));

        reportNode("bind", crNode);

        return crNode;
    }

    /**
     * Closes the BLE chain with ver, the device id passed in and the final code.
     */
    public TraceNode buildBleBindResult(int errorCode, String bid, TraceNode crNode){
        TraceNode ssNode = createNode("bindDeviceByBLE", "local", NodeKind.SS, crNode);

        ssNode.add("ver", SdkInfo.getInstance().getSdkVersion());
        ssNode.add("dId", bid);
        ssNode.add("code", String.valueOf(errorCode));

        reportNode("bind", ssNode);

        return ssNode;
    }

    // Creates a node carrying the app id and token common to every report.
    private TraceNode createNode(String bname, String interactType, NodeKind kind, TraceNode preNode) {
        TraceNode node = TraceNode.createNode(bname, interactType, kind, preNode);

        // aId and tk are read from ServiceContext on each call, so a token that changes between
        // steps shows up in the later nodes.
        node.add("aId", ServiceContext.getInstance().getAppId());
        node.add("tk", ServiceContext.getInstance().getToken());

        return node;
    }

    // Joins the type ids with commas; empty string for an empty list.
    private String joinTypeIds(List<String> typeIdsList) {
        if (CollectionUtil.isEmpty(typeIdsList)) return "";
        // The loop reads its size and elements from this copy, not from the caller's list.
        List<String> uplusIDListTemp = new ArrayList<>(typeIdsList);
        StringBuilder strIDS = new StringBuilder();
        for (int i = 0; i < uplusIDListTemp.size(); i++) {
            // Only the last id gets no trailing comma, so ["a","b","c"] gives "a,b,c" and ["a"]
            // gives "a".
            if (i == uplusIDListTemp.size() - 1) {
                strIDS.append(uplusIDListTemp.get(i));
            } else {
                strIDS.append(uplusIDListTemp.get(i)).append(",");
            }
        }
        return strIDS.toString();
    }

}

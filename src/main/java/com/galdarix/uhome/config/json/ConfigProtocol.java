/*
 * Registers, per configuration method, how its answers are parsed: registerProtocol binds an
 * answer's JSON name to the class it is read into, and registerProtocolChecker binds each request
 * class to the answer class expected for it. A method's answers can only be parsed into their
 * classes after its register call has run; ConfigManager's constructor runs registerNoPassword for
 * the no-password path.
 */
package com.galdarix.uhome.config.json;

import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.json.ProtocolProcessor;
import com.galdarix.uhome.config.json.req.NoPwdConfigReq;
import com.galdarix.uhome.config.json.req.NoPwdConfigStopReq;
import com.galdarix.uhome.config.json.req.SmartLinkConfigReq;
import com.galdarix.uhome.config.json.req.SmartLinkConfigStopReq;
import com.galdarix.uhome.config.json.req.SmartLinkErrInfoGetReq;
import com.galdarix.uhome.config.json.req.SoftapAplistGetReq;
import com.galdarix.uhome.config.json.req.SoftapConfigReq;
import com.galdarix.uhome.config.json.resp.SmartLinkConfigResp;
import com.galdarix.uhome.config.json.resp.SmartLinkErrInfoGetResp;
import com.galdarix.uhome.config.json.resp.SoftapAplistGetResp;

/**
 * The configuration module's packages.
 */
public class ConfigProtocol {

    /**
     * SmartLink start answers are read into SmartLinkConfigResp, which carries devId, scm and usn,
     * while stop answers are read as a plain BasicResp.
     */
    public static void registerSmartlink() {
        ProtocolProcessor.registerProtocol("smartlink_config_resp", SmartLinkConfigResp.class);
        ProtocolProcessor.registerProtocolChecker(SmartLinkConfigReq.class, SmartLinkConfigResp.class);
        ProtocolProcessor.registerProtocol("smartlink_config_stop_resp", BasicResp.class);
        ProtocolProcessor.registerProtocolChecker(SmartLinkConfigStopReq.class, BasicResp.class);
    }

    /**
     * Registers the SmartLink error query along with the two SoftAP exchanges, so its answer can
     * only be parsed once registerSoftAP has run.
     */
    public static void registerSoftAP() {
        ProtocolProcessor.registerProtocol("softap_config_resp", BasicResp.class);
        ProtocolProcessor.registerProtocolChecker(SoftapConfigReq.class, BasicResp.class);
        ProtocolProcessor.registerProtocol("softap_aplist_get_resp", SoftapAplistGetResp.class);
        ProtocolProcessor.registerProtocolChecker(SoftapAplistGetReq.class, SoftapAplistGetResp.class);
        ProtocolProcessor.registerProtocol("smartlink_errinfo_get_resp", SmartLinkErrInfoGetResp.class);
        ProtocolProcessor.registerProtocolChecker(SmartLinkErrInfoGetReq.class, SmartLinkErrInfoGetResp.class);
    }

    /**
     * The no-password configuration answers as SmartLink does (devId, scm).
     */
    public static void registerNoPassword() {
        ProtocolProcessor.registerProtocol("nopwd_config_resp", SmartLinkConfigResp.class);
        // Because the checker pairs NoPwdConfigReq with SmartLinkConfigResp,
        // ConfigManager.noPasswordConfig can cast its answer to that class.
        ProtocolProcessor.registerProtocolChecker(NoPwdConfigReq.class, SmartLinkConfigResp.class);
        ProtocolProcessor.registerProtocol("nopwd_config_stop_resp", BasicResp.class);
        ProtocolProcessor.registerProtocolChecker(NoPwdConfigStopReq.class, BasicResp.class);
    }
}

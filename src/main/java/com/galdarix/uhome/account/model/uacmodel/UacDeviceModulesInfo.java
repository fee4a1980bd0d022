package com.galdarix.uhome.account.model.uacmodel;

/**
 * A module of a device (a Gson model).
 */
public class UacDeviceModulesInfo {
    private UacModulesInfoItem[] moduleInfos;

    public UacModulesInfoItem[] getModuleInfos() {
        return moduleInfos;
    }
}

/*
 * Gson model of one account device: its id, a nested typeInfo object holding typeId, and an array
 * of modules, each listing key and value items.
 */
package com.galdarix.uhome.account.model.uacmodel;

/**
 * A device of the user's account list (a Gson model).
 */
public class UacDevice {
    private String id;
    private TypeInfo typeInfo;
    private UacDeviceModulesInfo[] deviceModules;

    public static class TypeInfo {
        private String typeId;

        public String getTypeId() {
            return typeId;
        }
    }

    public String getId() {
        return id;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public UacDeviceModulesInfo[] getDeviceModules() {
        return deviceModules;
    }
}

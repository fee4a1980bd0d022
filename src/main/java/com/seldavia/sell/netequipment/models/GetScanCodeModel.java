package com.seldavia.sell.netequipment.models;

/**
 * The router's resource reply for the bind-success image.
 */
public class GetScanCodeModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String url;

        public String getUr() {
            return url;
        }
    }
}

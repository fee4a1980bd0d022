package com.seldavia.sell.netequipment.models;

/**
 * The router's reply to a bind: the bind's id and its product's type (1 electric, 2 gas).
 */
public class CreateBindModel {
    private boolean success;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int bindId;
        private int productType;

        public int getBindId() {
            return bindId;
        }

        public int getProductType() {
            return productType;
        }
    }
}

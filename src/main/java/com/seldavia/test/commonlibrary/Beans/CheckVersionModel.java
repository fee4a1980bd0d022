package com.seldavia.test.commonlibrary.Beans;

/**
 * The router's resource reply: info is the newest version code, url the file to fetch.
 */
public class CheckVersionModel {
    private boolean success;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String info;
        private String url;

        public String getInfo() {
            return info;
        }

        public String getUrl() {
            return url;
        }
    }
}

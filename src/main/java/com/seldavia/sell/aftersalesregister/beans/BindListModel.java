package com.seldavia.sell.aftersalesregister.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of an employee's bind records, and the preview of all pages: each preview entry is a
 * day's date and its record count, and the date keys the request for that page.
 */
public class BindListModel {
    private boolean success;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<RecordsBean> records;
        private List<PreviewBean> preview;

        public List<RecordsBean> getRecords() {
            return records;
        }

        public List<PreviewBean> getPreview() {
            return preview;
        }

        public static class PreviewBean {
            private long date;
            private int count;

            public long getDate() {
                return date;
            }

            public int getCount() {
                return count;
            }
        }

        /**
         * A bound product. Records sort newest bind first; show, date and count are set by the
         * list for the record that opens a day's group.
         */
        public static class RecordsBean implements Comparable<RecordsBean> {
            private String productModel;
            private String productSn;
            private String bindLoc;
            private int productType;
            private long bindDate;
            private List<ResultsBean> results;
            private boolean show;
            private long date;
            private int count;

            @Override
            public int compareTo(RecordsBean other) {
                return Long.compare(other.bindDate, bindDate);
            }

            public String getProductModel() {
                return productModel;
            }

            public String getProductSn() {
                return productSn;
            }

            public String getBindLoc() {
                return bindLoc;
            }

            public int getProductType() {
                return productType;
            }

            public List<ResultsBean> getResults() {
                return results;
            }

            public boolean isShow() {
                return show;
            }

            public void setShow(boolean show) {
                this.show = show;
            }

            public long getDate() {
                return date;
            }

            public void setDate(long date) {
                this.date = date;
            }

            public int getCount() {
                return count;
            }

            public void setCount(int count) {
                this.count = count;
            }

            /** One bind attempt: 1 succeeded, 0 failed. */
            public static class ResultsBean {
                @SerializedName("updateDate")
                private long updateDateX;
                private int bindStatus;

                public long getUpdateDateX() {
                    return updateDateX;
                }

                public int getBindStatus() {
                    return bindStatus;
                }
            }
        }
    }
}

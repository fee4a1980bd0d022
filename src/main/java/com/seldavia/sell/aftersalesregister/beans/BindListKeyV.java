/*
 * Holds a single date value as a long together with a list of BindListModel record entries,
 * exposing both through plain getters and setters with no validation.
 */
package com.seldavia.sell.aftersalesregister.beans;

import java.util.List;

public class BindListKeyV {
    private List<BindListModel.DataBean.RecordsBean> recordsList;
    private long date;
    public BindListKeyV() {
    }

    /**
     * Stores both arguments as given; the list reference itself is kept, so later changes to that
     * list are seen through getRecordsList.
     */
    public BindListKeyV(long date, List<BindListModel.DataBean.RecordsBean> recordsList) {
        this.date = date;
        this.recordsList = recordsList;
    }

    public List<BindListModel.DataBean.RecordsBean> getRecordsList() {
        return recordsList;
    }

    public void setRecordsList(List<BindListModel.DataBean.RecordsBean> recordsList) {
        this.recordsList = recordsList;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}

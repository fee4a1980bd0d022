package com.seldavia.sell.netequipment.models;

/**
 * One step of a process shown by ProcessListAdapter: its text, and whether it is done.
 */
public class ProccessListBean {
    private String content;
    private boolean state;

    public ProccessListBean(String content, boolean state) {
        this.content = content;
        this.state = state;
    }

    public String getContent() {
        return content;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}

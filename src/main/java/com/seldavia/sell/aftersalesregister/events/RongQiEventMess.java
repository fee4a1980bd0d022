package com.seldavia.sell.aftersalesregister.events;

/**
 * Which page of the region/station popup to show: "region" or "station".
 */
public class RongQiEventMess {
    private String pos;

    public RongQiEventMess(String pos) {
        this.pos = pos;
    }

    public String getPos() {
        return pos;
    }
}

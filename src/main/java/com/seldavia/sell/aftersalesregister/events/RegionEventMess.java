package com.seldavia.sell.aftersalesregister.events;

/**
 * A region was picked; status 1 asks the station page to load that region's stations.
 */
public class RegionEventMess {
    private String region;
    private int status;

    public RegionEventMess(String region, int status) {
        this.region = region;
        this.status = status;
    }

    public String getRegion() {
        return region;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Wraps the region list as data.regions, each entry a NameBean holding only a name;
 * RegionStationModel reuses NameBean for its stations.
 */
package com.seldavia.sell.aftersalesregister.beans;

import java.util.List;

/**
 * The regions (工贸) that an employee can belong to.
 */
public class RegionModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<NameBean> regions;

        public List<NameBean> getRegions() {
            return regions;
        }
    }

    public static class NameBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}

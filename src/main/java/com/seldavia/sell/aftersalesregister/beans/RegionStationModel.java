/*
 * Wraps one region's stations as data.stations, reusing RegionModel.NameBean so regions and
 * stations share one name-only entry type.
 */
package com.seldavia.sell.aftersalesregister.beans;

import java.util.List;

/**
 * The stations (服务商) of one region.
 */
public class RegionStationModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<RegionModel.NameBean> stations;

        public List<RegionModel.NameBean> getStations() {
            return stations;
        }
    }
}

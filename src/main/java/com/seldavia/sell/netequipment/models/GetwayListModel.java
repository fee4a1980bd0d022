/*
 * Holds the gateway reply: a success flag and data.gateways, each entry a domain and a port.
 */
package com.seldavia.sell.netequipment.models;

import java.util.List;

/**
 * The router's gateway list: the gateways that a configured appliance connects to.
 */
public class GetwayListModel {
    private boolean success;
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<GatewaysBean> gateways;

        public List<GatewaysBean> getGateways() {
            return gateways;
        }
    }

    /**
     * NetEquipmentActivity takes only the first entry and passes its domain and port to the SoftAP
     * configuration as the appliance's main gateway.
     */
    public static class GatewaysBean {
        private String domain;
        private int port;

        public String getDomain() {
            return domain;
        }

        public int getPort() {
            return port;
        }
    }
}

/*
 * Holds the outcome of pinging one host, filled in by uSDKPing as it parses ping's output lines.
 * The summary fields come from the "transmitted/received" and "rtt min/avg/max" lines, while each
 * reply line adds a SinglePingResult keyed by its sequence number. Fields whose line never
 * appeared keep their defaults of 0.
 */
package com.galdarix.uhome.usdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The url and packetLength are always set before pinging, so they are present even when ping
 * prints nothing usable.
 */
public class uSDKPingResult {

    /**
     * url 地址
     */
    private String url;

    /**
     * 发送包的数量
     */
    private int sendCount;

    /**
     * 接收到的报文数
     */
    private int receiveCount;

    /**
     * 丢包率
     */
    private double packetLossRate;

    /**
     * 最快的一次 耗时 单位 ms
     */
    private double fastestTimeCost;

    /**
     * 最慢的一次 耗时 单位 ms
     */
    private double slowestTimeCost;

    /**
     * 平均耗时 单位 ms
     */
    private double averageTimeCost;

    /**
     * 报文大小 单位 byte
     */
    private int packetLength;

    /**
     * 每次生成的 ID 与执行结果间的映射关系
     */
    private Map<Integer, SinglePingResult> sequenceNumber2Result = new HashMap<Integer, SinglePingResult>();



    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    public double getPacketLossRate() {
        return packetLossRate;
    }

    public void setPacketLossRate(double packetLossRate) {
        this.packetLossRate = packetLossRate;
    }

    public double getFastestTimeCost() {
        return fastestTimeCost;
    }

    public void setFastestTimeCost(double fastestTimeCost) {
        this.fastestTimeCost = fastestTimeCost;
    }

    public double getSlowestTimeCost() {
        return slowestTimeCost;
    }

    public double getAverageTimeCost() {
        return averageTimeCost;
    }

    public void setSlowestTimeCost(double slowestTimeCost) {
        this.slowestTimeCost = slowestTimeCost;
    }

    public void setAverageTimeCost(double averageTimeCost) {
        this.averageTimeCost = averageTimeCost;
    }

    public int getPacketLength() {
        return packetLength;
    }

    public void setPacketLength(int packetLength) {
        this.packetLength = packetLength;
    }

    /**
     * Returns the live map itself, which is how parsePingResult adds each reply into it.
     */
    public Map<Integer, SinglePingResult> getSequenceNumber2Result() {
        return sequenceNumber2Result;
    }

    /**
     * Replaces the whole map; later replies go into the new map.
     */
    public void setSequenceNumber2Result(Map<Integer, SinglePingResult> sequenceNumber2Result) {
        this.sequenceNumber2Result = sequenceNumber2Result;
    }

    /**
     * Used when logging each finished host; the map prints through SinglePingResult's own
     * toString.
     */
    @Override
    public String toString() {
        return "uSDKPingResult{" +
                "url='" + url + '\'' +
                ", sendCount=" + sendCount +
                ", receiveCount=" + receiveCount +
                ", packetLossRate=" + packetLossRate +
                ", fastestTimeCost=" + fastestTimeCost +
                ", slowestTimeCost=" + slowestTimeCost +
                ", averageTimeCost=" + averageTimeCost +
                ", packetLength=" + packetLength +
                ", sequenceNumber2Result=" + sequenceNumber2Result +
                '}';
    }
}

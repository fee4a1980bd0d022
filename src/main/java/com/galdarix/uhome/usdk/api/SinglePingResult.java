package com.galdarix.uhome.usdk.api;

/**
 * One echo of a ping: when it was sent, when it came back, and its round trip in ms.
 */
public class SinglePingResult {
    private long startTime;
    private long endTime;
    private double timeCost;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(double timeCost) {
        this.timeCost = timeCost;
    }
}

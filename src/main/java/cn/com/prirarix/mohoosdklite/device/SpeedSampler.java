/*
 * Measures upload throughput by running four UploadWorker threads and repeatedly draining their
 * request records. The start and end times of all records are merged into total busy time, and
 * bytes over busy time gives megabits per second, counting 1024² bits per megabit. run first polls
 * every 100 ms until a speed appears, then takes one sample per 500 ms, sends a moving average
 * after each, and ends with an average of the samples. stopAll sets finished and stops the workers
 * on each way out of run.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Runs four UploadWorker threads against one URL and reports through the handler. It sends 3586
 * with SPEED_TEMP for each sample, 3585 with SPEED_AVG at the end, and 3587 with SPEED_AVG 0 if no
 * traffic shows up in time or the run fails.
 */
public class SpeedSampler extends Thread {
    private String url;
    private Handler handler;
    private double[] samples;
    private final int sampleCount;
    private final boolean useFullAverage;
    private volatile long lastTime;
    /**
     * Set only by stopAll; both polling loops in run end once it is true.
     */
    private boolean finished = false;
    /**
     * Last nonzero speed from measureSpeed; polls with no data return it scaled by 0.9, so the
     * reported value decays instead of dropping straight to zero.
     */
    private double lastSpeed;
    private UploadWorker worker1;
    private UploadWorker worker2;
    private UploadWorker worker3;
    private UploadWorker worker4;
    private boolean stopped = false;
    private boolean failed = false;

    /**
     * url is trimmed here, so a null url throws at construction; durationSeconds fixes the sample
     * array length.
     */
    public SpeedSampler(String url, Handler handler, int durationSeconds, boolean useFullAverage) {
        this.url = url.trim();
        this.handler = handler;
        this.useFullAverage = useFullAverage;
        // Samples are taken every 500 ms, so doubling makes the count span durationSeconds seconds.
        // For example, 10 gives 20 slots, about 10 s of sampling.
        this.sampleCount = (durationSeconds * 2);
        this.samples = new double[this.sampleCount];
        this.finished = false;
        this.lastTime = 0L;
    }

    /**
     * Adds the byte count of every record from all four workers; each record holds its request
     * body size plus 516.
     */
    private int sumSizes(List<TestResult> a1, List<TestResult> a2, List<TestResult> a3, List<TestResult> a4) {
        int totalSize = 0;
        for (int i = 0; i < a1.size(); i++) {
            totalSize += a1.get(i).count;
        }
        for (int i = 0; i < a2.size(); i++) {
            totalSize += a2.get(i).count;
        }
        for (int i = 0; i < a3.size(); i++) {
            totalSize += a3.get(i).count;
        }
        for (int i = 0; i < a4.size(); i++) {
            totalSize += a4.get(i).count;
        }

        return totalSize;
    }

    /**
     * Writes two entries per record, its start flagged true and its end flagged false, from index
     * on, and returns the next free index; computeBusyTime sizes the arrays at two per record, so
     * the four calls fill them exactly.
     */
    private int fillEdges(List<TestResult> a, long[] edgeTimes, boolean[] eventType, int index) {
        for (int i = 0; i < a.size(); i++) {
            edgeTimes[index] = a.get(i).minTime;
            eventType[index] = true;
            index++;
            edgeTimes[index] = a.get(i).maxTime;
            eventType[index] = false;
            index++;
        }
        return index;
    }

    /**
     * Bubble sort by time that swaps the flags in step, so each flag stays with its time; the
     * strict comparison keeps equal times in written order.
     */
    private void sortEvents(long[] times, boolean[] events) {
        for (int i = times.length - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (times[j + 1] < times[j]) {
                    long t = times[j];
                    times[j] = times[j + 1];
                    times[j + 1] = t;
                    boolean e = events[j];
                    events[j] = events[j + 1];
                    events[j + 1] = e;
                }
            }
        }
    }

    /**
     * Walks the sorted edges and counts open requests. Each time the count drops to zero, it adds
     * the time since that busy spell began. For example, [100,300] and [200,400] give 400 − 100 = 300
     * ns.
     */
    private long computeBusyTime(List<TestResult> a1, List<TestResult> a2, List<TestResult> a3, List<TestResult> a4) {
        int edgeCount = (a1.size() + a2.size() + a3.size() + a4.size()) * 2;
        if (edgeCount == 0) {
            return 0L;
        }
        long[] edgeTimes = new long[edgeCount];
        boolean[] eventType = new boolean[edgeCount];
        int index = 0;
        index = fillEdges(a1, edgeTimes, eventType, index);
        index = fillEdges(a2, edgeTimes, eventType, index);
        index = fillEdges(a3, edgeTimes, eventType, index);
        index = fillEdges(a4, edgeTimes, eventType, index);

        sortEvents(edgeTimes, eventType);

        int count = 0;
        long firstStart = edgeTimes[0];
        long totalTime = 0L;
        for (int i = 0; i < edgeCount; i++) {
            if (eventType[i]) {
                if (count == 0) {
                    firstStart = edgeTimes[i];
                }
                count++;
            }
            if (eventType[i]) {
                continue;
            }

            count--;
            // Only the edge that closes the last open request adds time, so idle gaps are left
            // out: [100,200] and [300,400] give 100 + 100 = 200 ns.
            if (count == 0) {
                totalTime += (edgeTimes[i] - firstStart);
            }
        }

        return totalTime;
    }

    /**
     * Each call drains and clears the workers' records, so it measures only requests finished
     * since the previous call. For example, 1,048,576 bytes over 1e9 ns of busy time gives 8.0.
     * With no bytes or no busy time it returns lastSpeed × 0.9, so 5.0 becomes 4.5, then 4.05 over
     * two empty polls.
     */
    private double measureSpeed() {
        DebugLog.debug("QQ", "getTempSpeed2 start=====");
        List<TestResult> a1 = this.worker1.drainRecords();
        List<TestResult> a2 = this.worker2.drainRecords();
        List<TestResult> a3 = this.worker3.drainRecords();
        List<TestResult> a4 = this.worker4.drainRecords();

        int totalSize = sumSizes(a1, a2, a3, a4);
        DebugLog.debug("QQ", "temp Size = " + totalSize);
        if (totalSize == 0) {
            this.lastSpeed *= 0.9D;
            DebugLog.debug("QQ", "getTempSpeed2 end===== preValue" + this.lastSpeed);
            return this.lastSpeed;
        }
        long totalTime = computeBusyTime(a1, a2, a3, a4);
        DebugLog.debug("QQ", "temp time = " + totalTime);
        if (totalTime == 0L) {
            this.lastSpeed *= 0.9D;
            DebugLog.debug("QQ", "getTempSpeed2 end===== preValue" + this.lastSpeed);
            return this.lastSpeed;
        }

        double value = totalSize * 8.0D * 1.0E9D / totalTime / 1024.0D / 1024.0D;
        this.lastSpeed = value;

        DebugLog.debug("QQ", "getTempSpeed2 end===== preValue" + this.lastSpeed);
        return value;
    }

    /**
     * Sorts samples in place, then averages; with useFullAverage every slot counts, otherwise only
     * the upper part is kept.
     */
    private double averageSpeed() {
        double sumSpeed = 0.0D;

        if (this.useFullAverage) {
            int startIndex = 0;
            Arrays.sort(this.samples);
            for (int i = startIndex; i < this.sampleCount; i++) {
                sumSpeed += this.samples[i];
            }
            return sumSpeed / this.sampleCount;

        } else {
            Arrays.sort(this.samples);
            int sampleSize = 0;
            // With 20 samples, indices 0 to 5 are below 6.0 and skipped, so the mean covers the
            // top 14.
            for (int i = 0; i < this.sampleCount; i++) {
                // skip the lowest 30% of the sorted samples
                if (!(i < 0.3D * this.sampleCount)) {
                    sampleSize++;
                    sumSpeed += this.samples[i];
                }
            }

            return sumSpeed / sampleSize;
        }
    }

    @Override
    public void run() {

        try {
            this.finished = false;
            this.lastSpeed = 0.0D;
            URL tempURL = new URL(this.url);
            this.worker1 = new UploadWorker(tempURL);
            this.worker1.start();
            this.worker2 = new UploadWorker(tempURL);
            this.worker3 = new UploadWorker(tempURL);
            this.worker4 = new UploadWorker(tempURL);

            this.worker2.start();
            this.worker3.start();
            this.worker4.start();

            int timeOut = 0;
            // lastSpeed starts at 0, so speed stays 0 while no request has been recorded. The
            // first nonzero reading only ends the wait; its records are drained and not stored as
            // a sample.
            while (!this.finished) {
                sleep(100L);
                timeOut++;
                double speed = measureSpeed();
                if (speed != 0.0D) {
                    break;
                }
                // After 101 empty polls (about 10 s) it reports 3587, stops the workers and ends.
                if (timeOut > 100) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("SPEED_AVG", 0.0D);
                    Message msg = new Message();
                    msg.setTarget(this.handler);
                    msg.setData(bundle);
                    msg.what = 3587;
                    msg.sendToTarget();
                    stopAll();
                    return;
                }
            }

            int index = 0;
            while (!this.finished) {
                sleep(500L);
                double tempSpeed = measureSpeed();

                this.samples[(index++)] = tempSpeed;
                // moving average over the last (up to) five samples
                int tempSpeedListSize;
                double tempSpeedSum = 0d;
                // Sums up to the five newest samples and exits one past the number summed: at
                // index 3 it adds samples[2], [1] and [0] and stops with the variable at 4.
                for (tempSpeedListSize = 1; tempSpeedListSize <= 5 && index - tempSpeedListSize >= 0; tempSpeedListSize++) {
                    tempSpeedSum += samples[index - tempSpeedListSize];
                }

                if (tempSpeedListSize == 1) {
                    tempSpeedListSize = 1;
                } else {
                    // Turns that exit value into the count summed, 4 becomes 3, which is the
                    // divisor.
                    tempSpeedListSize -= 1;
                }

                double averageSpeed = tempSpeedSum / tempSpeedListSize;
                Bundle bundle = new Bundle();
                bundle.putDouble("SPEED_TEMP", averageSpeed);
                Message msg = new Message();
                msg.setTarget(this.handler);
                msg.setData(bundle);
                msg.what = 3586;
                msg.sendToTarget();
                if (this.sampleCount == index) {
                    stopAll();
                    break;
                }
            }

            Bundle bundle = new Bundle();
            bundle.putDouble("SPEED_AVG", averageSpeed());
            Message msg = new Message();
            msg.setTarget(this.handler);
            msg.setData(bundle);
            msg.what = 3585;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            stopAll();
            Bundle bundle = new Bundle();
            bundle.putDouble("SPEED_AVG", 0.0D);
            Message msg = new Message();
            msg.setTarget(this.handler);
            msg.setData(bundle);
            msg.what = 3587;
            msg.sendToTarget();
        }
    }

    /**
     * The null checks cover a failure before all four workers were created.
     */
    private void stopAll() {
        this.finished = true;
        if (this.worker1 != null)
            this.worker1.stopUpload();
        if (this.worker2 != null)
            this.worker2.stopUpload();
        if (this.worker3 != null)
            this.worker3.stopUpload();
        if (this.worker4 != null)
            this.worker4.stopUpload();
    }
}

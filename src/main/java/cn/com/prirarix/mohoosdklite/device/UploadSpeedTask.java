/*
 * Runs a fixed-duration upload with SpeedTestSocket on the AsyncTask background thread and
 * forwards its listener callbacks to the handler, using the same message codes and bundle keys as
 * SpeedSampler. Rates arrive in bits per second and are divided by 1,000,000, so megabits here are
 * decimal. Progress is forwarded only once started is true; completion and error each send their
 * message and then force-stop the socket.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;
import fr.bmartel.speedtest.model.UploadStorageType;

import java.math.BigDecimal;

public class UploadSpeedTask extends AsyncTask {

    private String url;
    private Handler handler;
    private SpeedTestSocket socket;
    private int durationSeconds;
    private int chunkSize;
    /**
     * Set by the background thread after its 2 s sleep and read in the socket's listener
     * callbacks.
     */
    private boolean started;

    public UploadSpeedTask(String url, Handler handler, int durationSeconds, int chunkSize) {
        this.url = url;
        this.handler = handler;
        // Two seconds are added to the requested duration, the same span runUpload waits before
        // progress is forwarded; 10 becomes 12, passed on as 12000 ms.
        this.durationSeconds = durationSeconds + 2;
        this.chunkSize = chunkSize;
        this.started = false;
    }

    private void notifyFailure() {
        Bundle bundle = new Bundle();
        bundle.putDouble("SPEED_AVG", 0.0D);
        Message msg = new Message();
        msg.setTarget(this.handler);
        msg.setData(bundle);
        msg.what = 3587;
        msg.sendToTarget();

        stopSocket();
    }

    /**
     * For example, 25,000,000 bit/s becomes SPEED_AVG 25.0.
     */
    private void notifyCompletion(BigDecimal rateBitPerSecond) {
        double rate = rateBitPerSecond.doubleValue();
        Bundle bundle = new Bundle();
        bundle.putDouble("SPEED_AVG", rate / 1000.0D / 1000.0D);
        DebugLog.info("uploadTest", "[Complete] rate in Mbps   : " + rate / 1000.0D / 1000.0D);
        Message msg = new Message();
        msg.setTarget(this.handler);
        msg.setData(bundle);
        msg.what = 3585;
        msg.sendToTarget();

        stopSocket();
    }

    /**
     * socket is assigned in runUpload before the listener that leads here is registered, so it is
     * set whenever this runs.
     */
    private void stopSocket() {
        this.socket.forceStopTask();
    }

    private void notifyProgress(BigDecimal rateBitPerSecond) {
        double rate = rateBitPerSecond.doubleValue();
        if (started) {
            Bundle bundle = new Bundle();
            bundle.putDouble("SPEED_TEMP", rate / 1000.0D / 1000.0D);
            DebugLog.info("uploadTest", "[PROGRESS] rate in Mbps   : " + rate / 1000.0D / 1000.0D);
            Message msg = new Message();
            msg.setTarget(this.handler);
            msg.setData(bundle);
            msg.what = 3586;
            msg.sendToTarget();
        }
    }

    protected String runUpload(Void... params) {
        // create a new socket
        socket = new SpeedTestSocket();
        socket.setUploadStorageType(UploadStorageType.FILE_STORAGE);
        // add a listener to wait for upload completion and get rate
        socket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onCompletion(SpeedTestReport report) {
                // called when upload is finished
                notifyCompletion(report.getTransferRateBit());
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                // called when an upload error occurs
                notifyFailure();
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // called to notify upload progress
                notifyProgress(report.getTransferRateBit());
            }
        });

        // A chunkSize of 0 selects the three-argument overload; any other value is passed as the
        // fourth argument.
        if (chunkSize == 0) {
            //start upload
            socket.startFixedUpload(url, 20000000, durationSeconds * 1000);
        } else {
            socket.startFixedUpload(url, 20000000, durationSeconds * 1000, chunkSize);
        }

        try {
            // Holds the background thread 2 s after the upload call before progress is let
            // through; if the sleep is interrupted, started stays false and no progress is sent.
            Thread.sleep(2000);
            started = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Ignores its arguments; the result is always null.
        return runUpload();
    }
}

/*
 * Runs a download speed test through the SpeedTestSocket library inside an AsyncTask and forwards
 * its listener callbacks to a Handler: progress as 3586 with SPEED_TEMP, PERCENT and REPORT_TIME,
 * completion as 3585 with SPEED_AVG, and errors as 3587 with SPEED_AVG 0. Each report's bit rate
 * is divided by 1000 twice to give Mbps. Completion and error both force-stop the socket. The
 * message codes and SPEED_AVG key match those sent by DownloadThread, so one handler can serve
 * either.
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

import java.math.BigDecimal;

public class DownloadTask extends AsyncTask<Void, Void, String> {
    private Handler handler;
    private String url;
    private SpeedTestSocket speedTestSocket;
    private int duration;
    private int fixedSize;
    public DownloadTask(String url, Handler handler,int duration,int fixedSize){
        this.url = url;
        this.handler = handler;
        this.duration = duration;
        this.fixedSize = fixedSize;
    }

    private void dealWithError(){
        Bundle bundle = new Bundle();
        bundle.putDouble("SPEED_AVG", 0);

        // The Message targets handler directly, so handler must be non-null before the test
        // starts.
        Message mesg = new Message();
        mesg.setTarget(handler);
        mesg.setData(bundle);
        mesg.what = 3587;
        mesg.sendToTarget();
        stopSocket();
    }
    private void dealWithProgress(BigDecimal rate,float percent,long reportTime){
        // Decimal units, e.g. 25,000,000 bit/s becomes 25.0 Mbps, unlike the 1024-based figures in
        // DownloadThread.
        double rateValue = rate.doubleValue();
        Bundle bundle = new Bundle();
        bundle.putDouble("SPEED_TEMP", rateValue/1000/1000);
        bundle.putFloat("PERCENT", percent);
        bundle.putLong("REPORT_TIME", reportTime);
        DebugLog.debug("downloadTest","[PROGRESS] rate in Mbps   : " + rateValue/1000/1000);
        Message mesg = new Message();
        mesg.setTarget(handler);
        mesg.setData(bundle);
        mesg.what = 3586;
        mesg.sendToTarget();
    }
    private void dealWithComplete(BigDecimal rate,long reportTime){
        double rateValue = rate.doubleValue();
        Bundle bundle = new Bundle();
        bundle.putDouble("SPEED_AVG", rateValue/1000/1000);
        bundle.putLong("REPORT_TIME", reportTime);
        DebugLog.debug("downloadTest","[Complete] rate in Mbps   : " + rateValue/1000/1000);
        Message mesg = new Message();
        mesg.setTarget(handler);
        mesg.setData(bundle);
        mesg.what = 3585;
        mesg.sendToTarget();
        stopSocket();
    }

    private void stopSocket(){
        // Needs speedTestSocket set by runDownload; only the completion and error paths call it.
        speedTestSocket.forceStopTask();
    }

    /**
     * Always returns null; results reach the handler only through the listener.
     */
    protected String runDownload(Void... voids){

        speedTestSocket = new SpeedTestSocket();
        // add a listener to wait for speedtest completion and progress
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onCompletion(SpeedTestReport report) {
                dealWithComplete(report.getTransferRateBit(), report.getReportTime());
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                DebugLog.debug("downloadTest","[ERROR]:" + errorMessage);
                dealWithError();
            }
            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // called to notify download/upload progress
                dealWithProgress(report.getTransferRateBit(), percent, report.getReportTime());
            }
        });
        // duration为0时不限时下载
        if(duration != 0){
            // duration is in seconds and is passed as milliseconds; a fixedSize of 0 selects the
            // overload without a size argument.
            if(fixedSize==0){
                speedTestSocket.startFixedDownload(url, duration*1000);
            }else {
                speedTestSocket.startFixedDownload(url,duration*1000,fixedSize);
            }
        }else {
            speedTestSocket.startDownload(url);
        }
        return null;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return runDownload(voids);
    }
}

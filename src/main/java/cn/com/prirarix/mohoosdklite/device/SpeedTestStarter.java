/*
 * Starts latency, download and upload measurements against a server URL and reports through an
 * Android Handler or the task classes it launches. Each URL gets a random x query parameter, and
 * isRelaunch picks which URL form is built and, for download and upload, which worker class runs.
 * The ping test runs here on a new thread and posts one Message whose Bundle holds SUCCESS and, on
 * success, MIN_PING in milliseconds.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class SpeedTestStarter {

    /**
     * 开始ping测试
     */
    public static void startPingTest(final String url,
                                     boolean isRelaunch, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                // Collects the times that count toward the minimum.
                ArrayList<Long> arr = new ArrayList<>();
                String newHttpUrl = url;
                int index = 1;
                try {
                    for (; index < 12; index++) {
                        // Random value from 111111111 to 211111110.
                        int select = new Random().nextInt(99999999) + 111111111;
                        String firstStoke = newHttpUrl.substring(0, newHttpUrl.lastIndexOf("/") + 1);
                        String secondStoke = firstStoke.substring(0, firstStoke.lastIndexOf("/") + 1);
                        if (!isRelaunch) {
                            newHttpUrl = secondStoke
                                    + "latency.txt?x=" + select;
                        } else {
                            newHttpUrl = firstStoke + "?x=" + select;
                        }
                        long time = pingUrl(newHttpUrl);
                        DebugLog.log("QQ", "ping ==> " + time);
                        // Times under 10 ms are not counted.
                        if (time >= 10L) {
                            arr.add(time);
                        }
                    }
                    long min = Long.MAX_VALUE;
                    for (long l : arr) {
                        min = min > l ? l : min;
                    }
                    // When no time was counted, 20 ms is reported instead of Long.MAX_VALUE.
                    if (arr.size() == 0) {
                        min = 20L;
                    }
                    Bundle bd = new Bundle();
                    bd.putBoolean("SUCCESS", true);
                    bd.putString("MIN_PING", String.valueOf(min));
                    Message ms = new Message();
                    ms.setTarget(handler);
                    ms.setData(bd);
                    ms.sendToTarget();
                } catch (Exception e) {
                    DebugLog.log("QQ", e.toString());
                    Bundle bd = new Bundle();
                    bd.putBoolean("SUCCESS", false);
                    Message ms = new Message();
                    ms.setTarget(handler);
                    ms.setData(bd);
                    ms.sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 开启下载测速
     */
    public static void startDownloadTest(String url, boolean isRelaunch, Handler handler, int durationSeconds) {
        String httpUrl = url;
        int select = new Random().nextInt(99999999) + 111111111;
        if (!isRelaunch) {
            String finalUrl = httpUrl.substring(0, httpUrl.lastIndexOf("/") + 1);
            finalUrl += "random4000x4000.jpg?x=" + select;
            new DownloadTask(finalUrl, handler, durationSeconds, 500).execute();
        } else {
            httpUrl += "?x=" + select;
            new DownloadThread(httpUrl, handler, durationSeconds).start();
        }
    }

    /**
     * ping 网络延迟
     */
    private static long pingUrl(String url) throws IOException {
        // Times connect() only, with a 10 s timeout; unlike the manager's version, failures go to
        // the caller as exceptions.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        url = url.trim();
        HttpURLConnection urlInstance = (HttpURLConnection) (new URL(url).openConnection());
        urlInstance.setUseCaches(false);
        urlInstance.setConnectTimeout(10 * 1000);
        urlInstance.setDoInput(false);
        long start = System.currentTimeMillis();
        urlInstance.connect();
        long delay = System.currentTimeMillis() - start;
        urlInstance.disconnect();
        return delay;
    }

    /**
     * 上传测速
     */
    public static void startUploadTest(String url, boolean isRelaunch, Handler handler, int durationSeconds) {
        String finalUrl;
        int select = new Random().nextInt(99999999) + 111111111;
        if (!isRelaunch) {
            // 使用异步任务
            finalUrl = url + "?x=" + select;
            new UploadSpeedTask(finalUrl, handler, durationSeconds, 500).execute();
        } else {
            // 使用上传线程
            finalUrl = url.substring(0, url.lastIndexOf("/") + 1) + "?x=" + select;
            new SpeedSampler(finalUrl, handler, durationSeconds, isRelaunch).start();
        }
    }
}

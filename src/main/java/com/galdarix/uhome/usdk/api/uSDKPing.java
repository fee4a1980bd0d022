/*
 * Runs the system ping command against a list of hosts, one after another, and returns one
 * uSDKPingResult per host built from the lines ping prints. pingWithURLs records a new
 * SafeCallback as callbackActuator, then tryPingWithUrls runs the pings inside an AsyncTask2 and
 * hands the collected list or an error to that callback. stopPing sets the shared state to
 * STATE_STOP and sends a stop error to the current callback. The running loop checks the state and
 * callback identity through isStopped before each host and each output line, so it ends with
 * ERR_USDK_PING_IS_STOPED.
 */
package com.galdarix.uhome.usdk.api;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.usdk.api.callback.SafeCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class uSDKPing {

    /**
     * ping 报文个数
     */
    private int pingPkgCount = 3;

    /**
     * ping 报文大小
     */
    private int pingPkgLength = 64;

    /**
     * ping 的状态（开始和结束）
     */
    public enum PingState {
        STATE_STARTED,
        STATE_STOP,
    }

    // 单例
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM creates the instance when getInstance first touches this class,
         * and class initialization makes that creation happen once.
         */
        private static uSDKPing instance = new uSDKPing();
    }

    public static uSDKPing getInstance() {
        return SingletonHolder.instance;
    }

    // 私有ping 的状态
    private PingState mState;

    // ping 开始时间
    private long mStartTime;

    private uSDKPing() {
        // 初始时 ping 状态为停止状态
        setState(PingState.STATE_STOP);
    }

    /**
     * Synchronized so that the ping loop in tryPingWithUrls sees a STOP written by tryStopPing.
     */
    private synchronized void setState(PingState state) {
        mState = state;
    }

    private synchronized PingState getState() {
        return mState;
    }

    /**
     * True when a stop was asked for, or when a later pingWithURLs call has replaced
     * callbackActuator, so an older run does not keep going after a newer one starts.
     */
    private synchronized boolean isStopped(SafeCallback<List<uSDKPingResult>> owner) {
        return mState == PingState.STATE_STOP || owner != callbackActuator;
    }

    /**
     * The callback of the most recent pingWithURLs call; tryPingWithUrls compares against it to
     * tell whether its run is still the current one.
     */
    private SafeCallback<List<uSDKPingResult>> callbackActuator;

    /**
     * Busy as long as the last callback exists and still reports hasCallback(); only called from
     * the synchronized pingWithURLs.
     */
    private boolean inPing() {
        return null != callbackActuator
                && callbackActuator.hasCallback();
    }

    /**
     * Only one run at a time: while one is busy, the new caller gets ERR_USDK_PING_IS_IN_WORKING
     * and the current run goes on unchanged.
     */
    public synchronized void pingWithURLs(final List<String> urls,
            final IuSDKResultCallback<List<uSDKPingResult>> iuSDKResultCallback) {

        if (inPing()) {
            // The refusal is queued on MainThreadExecutor rather than called inline, so the caller
            // is never called back from inside this method.
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    iuSDKResultCallback.onFail(uSDKErrorConst.ERR_USDK_PING_IS_IN_WORKING);
                }
            });
            return;
        }

        final SafeCallback<List<uSDKPingResult>> callback =
                new SafeCallback<List<uSDKPingResult>>(iuSDKResultCallback);

        // Set before the task starts, so tryPingWithUrls reads this callback as its owner.
        callbackActuator = callback;

        // doInBackground2 does the blocking pings; onPostExecute passes the error code and list to
        // the callback.
        new AsyncTask2<Void, Void, CallResult<List<uSDKPingResult>>>() {
            @Override
            protected CallResult<List<uSDKPingResult>> doInBackground2(Void... params) {

                return tryPingWithUrls(urls);
            }

            @Override
            protected void onPostExecute(CallResult<List<uSDKPingResult>> result) {
                callback.dispatch(result.getError(), result.getData());
            }
        }.execute();
    }

    /**
     * Returns ERR_USDK_UNSTARTED or ERR_USDK_INVALID_PARAM before any ping. Otherwise it returns
     * the results gathered so far, or ERR_USDK_PING_IS_STOPED with null data if stopped.
     */
    private CallResult<List<uSDKPingResult>> tryPingWithUrls(List<String> urls) {

        CallResult<List<uSDKPingResult>> result = new CallResult<List<uSDKPingResult>>();

        if (!uSDKManager.getSingleInstance().isStarted()) {
            result.setData(null);
            result.setError(uSDKErrorConst.ERR_USDK_UNSTARTED);
            return result;
        }

        // A list holding only empty strings, e.g. ["", ""], is rejected the same as an empty list.
        if (CollectionUtil.isEmpty(urls) || isListContentBlank(urls)) {
            result.setData(null);
            result.setError(uSDKErrorConst.ERR_USDK_INVALID_PARAM);
            return result;
        }

        // Set only after validation, so the early error returns above never leave the state
        // STARTED; every later exit leaves it STOP unless a newer run has taken over.
        setState(PingState.STATE_STARTED);
        // Captured once, so isStopped can later tell whether a newer pingWithURLs has taken over.
        final SafeCallback<List<uSDKPingResult>> owner = callbackActuator;

        List<uSDKPingResult> pingResultList = new ArrayList<uSDKPingResult>();

        for (String url : urls) {

            if (isStopped(owner)) {
                Logger.debug("tryPingWithUrls be stopped");
                result.setData(null);
                result.setError(uSDKErrorConst.ERR_USDK_PING_IS_STOPED);
                return result;
            }

            uSDKPingResult sdkPingResult = new uSDKPingResult();
            sdkPingResult.setUrl(url);
            sdkPingResult.setPacketLength(pingPkgLength);

            // Empty entries are skipped and add nothing to the list, so the list can be shorter
            // than urls.
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            Process process = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;
            String cmd = "";
            StringBuffer stringBuffer = new StringBuffer();

            try {
                // Taken per host and used by parsePingResult as the start time of every reply for
                // this host.
                mStartTime = System.currentTimeMillis();

                // Only used in the log line below; the command actually run is the argument array.
                cmd = String.format("ping -c %d -s %d %s", this.pingPkgCount, pingPkgLength, url);

                // 以参数数组执行，url 中的空白不会被拆成额外的命令参数
                process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(pingPkgCount),
                        "-s", String.valueOf(pingPkgLength), url});

                inputStream = process.getInputStream();

                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String str = null;

                while ((str = bufferedReader.readLine()) != null) {
                    Logger.debug("tryPingWithUrls line<%s> state<%s>", str, getState());
                    // Checked per output line, so a stop takes effect after the next line ping
                    // prints, not only between hosts.
                    if (isStopped(owner)) {
                        throw new PingStoppedException();
                    }
                    stringBuffer.append(str);
                    SinglePingResult singlePingResult = new SinglePingResult();
                    parsePingResult(str, sdkPingResult, singlePingResult);
                }

                // Waits for ping to exit before its exit status is logged.
                int status = process.waitFor();

                Logger.info("tryPingWithUrls exec<%s> status<%s>", cmd, status);

                Logger.info("tryPingWithUrls buffer<%s>", stringBuffer.toString());

                bufferedReader.close();

            } catch (PingStoppedException e) {

                Logger.debug("tryPingWithUrls be stopped");

                result.setData(null);
                result.setError(uSDKErrorConst.ERR_USDK_PING_IS_STOPED);
            } catch (Exception e) {
                // Any other failure, including a number parse error from parsePingResult, ends
                // reading for this host; the partly filled result is still added below.
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }

                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

                // Makes sure the child process is ended even when the loop was left early by a
                // stop or an error.
                if (process != null) {
                    process.destroy();
                }
            }

            // A host counts as done unless it was stopped; each success resets the error to
            // RET_USDK_OK and points data at the growing list.
            if (result.getError() != uSDKErrorConst.ERR_USDK_PING_IS_STOPED) {
                Logger.debug("sdkPingResult <%s>", sdkPingResult.toString());
                pingResultList.add(sdkPingResult);
                result.setError(uSDKErrorConst.RET_USDK_OK);
                result.setData(pingResultList);
            }
        }

        // Only the run that still owns callbackActuator may reset the state, so a finishing old
        // run cannot mark a newer run as stopped.
        synchronized (this) {
            if (owner == callbackActuator) {
                mState = PingState.STATE_STOP;
            }
        }
        return result;
    }

    /**
     * Fills pingReult from one line of ping output; lines matching none of the three patterns are
     * ignored.
     */
    private void parsePingResult(String srcStr, uSDKPingResult pingReult, SinglePingResult singlePingResult) {
        String[] timeCosts;

        if (TextUtils.isEmpty(srcStr)) {
            return;
        }

        if (srcStr.indexOf("icmp_seq") >= 0 && srcStr.indexOf("time=") >= 0) {
            // 64 bytes from 192.168.0.104: icmp_seq=0 ttl=64 time=0.419 ms
            // A line with icmp_seq but no time (an unreachable host's) is no reply, and is skipped.
            singlePingResult.setStartTime(mStartTime);
            singlePingResult.setEndTime(System.currentTimeMillis());
            // "time=0.419 ms" gives 0.419.
            singlePingResult.setTimeCost(Double.valueOf(getInnerStr("time=", " ms", srcStr)));
            // "icmp_seq=0 ttl=64" gives key 0, so each reply lands under its own sequence number.
            pingReult.getSequenceNumber2Result().put(Integer.valueOf(getInnerStr("icmp_seq=", " ttl", srcStr)), singlePingResult);
        } else if (srcStr.indexOf("received") >= 0) {
            // 3 packets transmitted, 3 received, 0% packet loss, time 2534ms
            pingReult.setSendCount(Integer.valueOf(srcStr.substring(0, srcStr.indexOf(" packets transmitted"))));
            // "3 packets transmitted, 3 received, ..." gives a send count of 3 and a receive count
            // of 3.
            pingReult.setReceiveCount(Integer.valueOf(getInnerStr("transmitted, ", " received", srcStr)));
            // Keeps only the text after the last space, so "0" from "0% packet loss" gives 0.0.
            // From "+3 errors, 100% packet loss" it takes "100", giving 1.0.
            String lossStr = getInnerStr("received, ", "% packet loss", srcStr);
            pingReult.setPacketLossRate(Double.valueOf(lossStr.substring(lossStr.lastIndexOf(' ') + 1)) / 100);
        } else if (srcStr.indexOf("rtt min/avg/max") >= 0) {
            // 依次为 最小/平均/最大/偏差 耗时
            timeCosts = getInnerStr("min/avg/max/mdev = ", " ms", srcStr).split("/");
            // For "0.4/0.5/0.6/0.1" index 0 is fastest, 1 average, 2 slowest; the fourth value is
            // not kept.
            pingReult.setSlowestTimeCost(Double.valueOf(timeCosts[2]));
            pingReult.setAverageTimeCost(Double.valueOf(timeCosts[1]));
            pingReult.setFastestTimeCost(Double.valueOf(timeCosts[0]));
        }
    }

    /**
     * @param startStr 起始字符串
     * @param endStr   结束字符串
     * @return 起始字符串与结束字符串之间的字符串
     */
    private String getInnerStr(String startStr, String endStr, String srcStr) {

        // An empty line, or one lacking either marker, yields "".
        if (TextUtils.isEmpty(srcStr)) {
            return "";
        }

        if (srcStr.indexOf(startStr) >= 0 &&
                srcStr.indexOf(endStr) >= 0) {
            // Both markers are searched from the start of the line, so the first endStr anywhere
            // ends the slice, e.g. "time=0.419 ms" gives "0.419".
            return srcStr.substring(srcStr.indexOf(startStr) + startStr.length(), srcStr.indexOf(endStr));
        }

        return "";
    }

    /**
     * Thrown from the read loop so a stop leaves the try block at once and still runs the finally
     * cleanup.
     */
    private class PingStoppedException extends Exception {
    }

    /**
     * The result code of tryStopPing reaches iuSDKCallback through onPostExecute; a null callback
     * is allowed.
     */
    public void stopPing(IuSDKCallback iuSDKCallback) {
        new AsyncTask2<Void, Void, uSDKErrorConst>() {
            @Override
            protected uSDKErrorConst doInBackground2(Void... params) {

                return tryStopPing();
            }

            @Override
            protected void onPostExecute(uSDKErrorConst ret) {
                if (null != iuSDKCallback) {
                    iuSDKCallback.onCallback(ret);
                }
            }
        }.execute();
    }

    /**
     * A stop request is effective only while the SDK is started; otherwise nothing changes and
     * ERR_USDK_UNSTARTED is returned.
     */
    private uSDKErrorConst tryStopPing() {
        if (!uSDKManager.getSingleInstance().isStarted()) {
            return uSDKErrorConst.ERR_USDK_UNSTARTED;
        }

        // Setting STOP first makes the ping loop see the stop through isStopped.
        setState(PingState.STATE_STOP);

        SafeCallback<List<uSDKPingResult>> callback = callbackActuator;
        // The waiting caller gets the stop error now, rather than when the loop next checks the
        // state.
        if (null != callback && callback.hasCallback()) {
            callback.dispatchError(uSDKErrorConst.ERR_USDK_PING_IS_STOPED);
        }

        return uSDKErrorConst.RET_USDK_OK;
    }

    /**
     * True when every element is null or "", e.g. ["", null].
     */
    private boolean isListContentBlank(List<String> list) {
        for (String str : list) {
            if (!TextUtils.isEmpty(str)) {
                return false;
            }
        }

        return true;
    }
}

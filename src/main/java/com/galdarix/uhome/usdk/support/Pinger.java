/*
 * Runs the system ping command against several addresses at once and reports per-address results,
 * with optional periodic progress. Builder copies settings into a Pinger. ping() stores the
 * callback and runs runPings on an AsyncTask2 background thread, which starts one process per
 * address, reads their output line by line and parses it into uSDKPingResult objects. The stored
 * callback doubles as the busy flag: isPinging, the progress timer, runPings and stop all check or
 * clear it, and onPostExecute takes it to deliver the outcome. Every callback call is enqueued
 * through MainThreadExecutor.
 */
package com.galdarix.uhome.usdk.support;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.AsyncTask2;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.usdk.api.CallResult;
import com.galdarix.uhome.usdk.api.SinglePingResult;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKPingResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 执行ping操作
 * 
 */
public class Pinger {
	private long timeout;
	private long interval;
	private int pkgLength;
	private int pingCount;
	private List<String> urls;
	private PingCallback pingCallback;
	/**
	 * The ping loop writes this each round and the progress timer reads it. A new ping resets it
	 * to 0, which an older loop still running takes as the signal to abort.
	 */
	private double progress = 0.0d;
	private Timer timer;
	private static final long pingPeriod = 1 * 1000; // 通知ping进度的周期
	private static int DEFAULT_PKG_COUNT = 100; // 默认100个包
	private static int DEFAULT_PKG_LENGTH = 64; // 默认每包64字节，包含8字节头

	/**
	 * When false, schedulePing does nothing, so onProgress is never called.
	 */
	private boolean progressEnabled;

	private Pinger() {
		super();
	}

	/**
	 * Cancels any earlier progress timer and creates a fresh Timer, since a cancelled Timer cannot
	 * schedule again; the task runs at once and then every pingPeriod.
	 */
	private void schedulePing(TimerTask timerTask) {
		if (progressEnabled) {
			stopTimer();
			timer = new Timer(); 
			timer.schedule(timerTask, 0, pingPeriod);
		}
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * A second call while a ping is running gets onFailure("in ping") on its own callback and
	 * leaves the running ping untouched.
	 */
	public void ping(final PingCallback pingCallback) {
		if (isPinging()) { // 禁止多次调用            
			notifyFailure(pingCallback, "in ping");
		}
		else {

			setCallback(pingCallback);

			pingTask = new AsyncTask2<Void, Void, CallResult<List<uSDKPingResult>>>() {

				@Override
				protected CallResult<List<uSDKPingResult>> doInBackground2(Void... arg0) {
					setProgress(0d);
					schedulePing(new TimerTask() {
						
						// Stops itself once stop or onPostExecute has cleared the callback; until
						// then it reports the current progress each second, including after
						// runPings returns but before onPostExecute runs.
						@Override
						public void run() {
							if (!isPinging()) {
								stopTimer();
							}
							PingCallback cb=takeCallback(false);
							
							if(null==cb){
								stopTimer();
							}else{
								notifyProgress(cb);
							}
						}
					});
					return runPings();
				}
				
				// Taking the callback with clear set ends the ping; if stop already took it, cb is
				// null and nothing is reported. Any error code other than RET_USDK_OK, such as the
				// invalid-parameter code for no URLs, becomes onFailure("ping fail").
				@Override
				protected void onPostExecute(CallResult<List<uSDKPingResult>> result) {
					PingCallback cb = takeCallback(true);
					if (cb != null) {
						if(result != null ){
							if (result.getError() == uSDKErrorConst.RET_USDK_OK) {
								notifyResult(cb, result.getData());
							}
							else{
								notifyFailure(cb, "ping fail");
							}
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Taking the callback makes the loop in runPings abort at its next check, and leaves
	 * onPostExecute nothing to report. The old callback gets onFailure with the reason, or "ping
	 * stop" when reason is null; with no ping running, callback is null and nothing is sent.
	 */
	public void stop(String reason) {
		if (pingTask != null) {
			pingTask.cancel(true);
		}
		PingCallback callback = takeCallback(true);
		reason = reason == null ? "ping stop" : reason;
		notifyFailure(callback, reason);
	}

	public boolean isPinging() {
		return takeCallback(false) != null;
	}

	// 回调生命周期与ping的生命周期一致
	private synchronized PingCallback takeCallback(boolean clear) {
		PingCallback cb = pingCallback;

		if (clear) {
			setCallback(null);
		}

		return cb;
	}

	private synchronized void setCallback(PingCallback cb) {
		pingCallback = cb;
	}

	private AsyncTask2<Void, Void, CallResult<List<uSDKPingResult>>> pingTask;

	private void setProgress(double value) {
		this.progress = value;
	}

	/**
	 * Holds the state of one address's ping process: its stdout stream and reader, all output text
	 * for the debug log, and the parsed result.
	 */
	private class PingMaterial {

		Process process;
		BufferedReader reader;
		InputStream stdout;
		StringBuffer output;
		uSDKPingResult result;
	}

	/**
	 * Thrown inside runPings when a process cannot be started or the ping is stopped or
	 * superseded; it is caught there, so the result keeps ERR_INTERNAL.
	 */
	private class PingAbortedException extends Exception {

	}

	/**
	 * ping构造器
	 * 
	 * 
	 */
	public static class Builder {

		/**
		 * Defaults are 100 packets of 64 bytes, 500 ms apart, a 1000 ms reply timeout and progress
		 * on; urls stays null until setUrls is called.
		 */
		private List<String> urls = null;
		private int pingCount = DEFAULT_PKG_COUNT;
		private int pkgLength = DEFAULT_PKG_LENGTH;
		private long interval = 500;
		private long timeout = 1000; // ping包的超时时间(ms)，默认1秒
		private boolean progressEnabled = true ;            

		/**
		 * 设置要Ping的IP列表
		 * 
		 * @param urls 要ping的IP list
		 * @return 当前构造器
		 */
		public Builder setUrls(List<String> urls) {

			this.urls = urls;
			return this;
		}

		/**
		 * 设置ping的包数量和长度
		 * 
		 * @param pingPkgCount 要ping的包数量
		 * @param pingPkgLength 要ping的包长度（包含8个字节的头）          
		 * @return 当前构造器
		 */
		public Builder setPacketCountAndLength(int pingPkgCount,
				int pingPkgLength) {
			this.pingCount = pingPkgCount;
			this.pkgLength = pingPkgLength;
			return this;
		}
		public Builder setProgressEnabled(boolean enabled) {
			this.progressEnabled = enabled;
			return this;
		}

		/**
		 * 设置ping包发送的时间间隔
		 * 
		 * @param interval 每个ping包发送时间间隔（ms）
		 * @return 当前构造器
		 */
		public Builder setInterval(long interval) {
			this.interval = interval;
			return this;
		}

		/**
		 * 设置ping包的超时时间
		 * 
		 * @param outTime ping包发送的超时时间（ms）
		 * @return 当前构造器
		 */
		public Builder setTimeout(long outTime) {
			this.timeout = outTime;
			return this;
		}

		/**
		 * build构造器。
		 * 
		 * @return ping客户端
		 */
		public Pinger build() {

			Pinger pingClient = new Pinger();

			pingClient.pingCount = this.pingCount;
			pingClient.pkgLength = this.pkgLength;
			pingClient.interval = this.interval;
			pingClient.timeout = this.timeout;
			pingClient.urls = this.urls;
			pingClient.progressEnabled = this.progressEnabled;
            
			return pingClient;
		}
	}

	/**
	 * ping回调
	 * 
	 */
	public interface PingCallback {

		/**
		 * ping进度回调
		 * 
		 * @param progressVal 进度（0~1）
		 */
		void onProgress(double progressVal);

		/**
		 * ping成功回调
		 * 
		 * @param pingResults 每个地址的ping结果
		 */
		void onResult(List<uSDKPingResult> pingResults);

		/**
		 * ping失败回调
		 * 
		 * @param cause 失败原因
		 */
		void onFailure(String cause);
	}

	/**
	 * Returns null if the process cannot be started, which runPings turns into an abort.
	 */
	private PingMaterial execPing(String url) {

		PingMaterial material = null;
		try {

			material = new PingMaterial();

			// The 8-byte header is removed from the size, so 64 becomes -s 56. The interval keeps
			// fractions of a second, so 500 ms gives -i 0.500. The timeout is cut to whole seconds
			// by integer division, so 1000 ms gives -W 1.
			String pingCmd = String.format(Locale.ENGLISH,
					"ping -c %d -s %d -i %.3f -W %d %s", pingCount,
					(pkgLength - 8), (this.interval / 1000.0), (this.timeout / 1000), url);
			Logger.debug(pingCmd);

			material.process = Runtime.getRuntime().exec(pingCmd);

			material.stdout = material.process.getInputStream();
			material.reader = new BufferedReader(new InputStreamReader(
					material.stdout));
			material.output = new StringBuffer();
		}
		catch (IOException e) {
			e.printStackTrace();
			material = null;
		}

		return material;
	}

	/**
	 * The error code starts as ERR_INTERNAL and becomes RET_USDK_OK only when every process
	 * reaches the end of its output without an abort. Each loop round blocks on one readLine from
	 * each process in turn.
	 */
	private CallResult<List<uSDKPingResult>> runPings() {

		CallResult<List<uSDKPingResult>> ret = new CallResult<List<uSDKPingResult>>();
		ret.setError(uSDKErrorConst.ERR_INTERNAL);

		if (CollectionUtil.isEmpty(urls)) {

			ret.setData(null);
			ret.setError(uSDKErrorConst.ERR_USDK_INVALID_PARAM);
		}
		else {

			List<PingMaterial> allMaterials = new ArrayList<PingMaterial>();

			try {

				for (String url : urls) {

					uSDKPingResult pingResult = new uSDKPingResult();
					pingResult.setUrl(url);
					pingResult.setPacketLength(pkgLength);

					PingMaterial material = execPing(url);

					if (material != null) {
						allMaterials.add(material);
						material.result = pingResult;
					}
					else {
						// Stops starting further processes; the finally block still closes and
						// destroys the ones already started.
						throw new PingAbortedException();
					}
				}

				double lastProgress = 0.0;
				while (true) {

					String str;
					// done counts readers at end of stream in this round only; a finished reader
					// keeps returning null, so the loop ends in the first round where all of them
					// are finished.
					int done = 0;
					double roundProgress = 1.0;

					for (PingMaterial material : allMaterials) {

						if ((str = material.reader.readLine()) != null) {
							material.output.append(str + "\n");
							parsePingLine(str, material.result);
						}
						else {
							done++;
						}

						// 找到ping包返回最少的，计算进度
						double replyFraction = (double) (material.result
								.getSequenceNumber2Result().size()) / pingCount;
						// Progress is the smallest reply fraction across addresses: with pingCount
						// 100, one address at 40 replies and another at 25 gives 0.25.
						if (roundProgress > replyFraction) {
							roundProgress = replyFraction;
						}
					}

					// ping已停止或进度被重置时中止
					if (!isPinging() || lastProgress > progress) {
						// isPinging turns false after stop. progress drops below lastProgress when
						// a newer ping has reset it, for example lastProgress 0.3 against progress
						// 0.
						throw new PingAbortedException();
					}

					lastProgress = roundProgress;
					setProgress(roundProgress);

					if (done == allMaterials.size()) {
						break;
					}
				}

				ret.setError(uSDKErrorConst.RET_USDK_OK);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (PingAbortedException abort) {
				abort.printStackTrace();
			}
			finally {

				// 清理pingResult的reader
				for (PingMaterial material : allMaterials) {

					try {
						if (material.reader != null) {
							material.reader.close();
						}

						if (material.stdout != null) {
							material.stdout.close();
						}
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}

					if (material.process != null) {
						material.process.destroy();
					}
				}
			}

			// Results are returned even after an abort or I/O error, holding whatever was parsed
			// so far; only addresses whose process started appear in the list.
			List<uSDKPingResult> results = new ArrayList<uSDKPingResult>();
			for (PingMaterial material : allMaterials) {
				results.add(material.result);
				Logger.debug("ping result:" + material.output);
			}
			ret.setData(results);
		}

		return ret;
	}

	/**
	 * Recognizes a per-reply line, the summary line and the rtt line by substring, and ignores
	 * other lines. A parse error is logged and swallowed, leaving any fields already set on the
	 * result as they are.
	 */
	private void parsePingLine(String srcStr, uSDKPingResult pingResult) {
		if (TextUtils.isEmpty(srcStr)) {
			return;
		}

		try {
			if (srcStr.indexOf("icmp_seq") >= 0) {
				// 64 bytes from 192.168.1.1: icmp_seq=1 ttl=128 time=1092.275 ms
				// 64 bytes from 192.168.1.1: icmp_seq=2 ttl=128 time=796.347 ms

				SinglePingResult packetResult = new SinglePingResult();
				// An error line that has icmp_seq but no time= yields an empty string, so
				// Double.valueOf throws and no entry is stored for that sequence number. A
				// repeated sequence number replaces its earlier entry, so duplicate replies do not
				// raise the reply count.
				packetResult.setEndTime(System.currentTimeMillis());
				// 包到达时间戳

				packetResult.setTimeCost(Double.valueOf(
						extractBetween("time=", " ms", srcStr)).doubleValue());
				// 包的响应时间（ms）

				pingResult.getSequenceNumber2Result().put(
						Integer.valueOf(extractBetween("icmp_seq=", " ttl",
								srcStr)), packetResult);
				// 每个icmp_seq的响应时间

			}
			else if (srcStr.indexOf("received") >= 0) {
				// 3 packets transmitted, 3 received, +1 duplicates, 0% packet
				// loss, time 2006ms

				String sendStr = srcStr.substring(0,
						srcStr.indexOf(" packets transmitted"));
				// sendStr is everything before " packets transmitted", for example "3".
				pingResult.setSendCount(Integer.valueOf(sendStr));
				// 发的包的数量。

				pingResult.setReceiveCount(Integer.valueOf(extractBetween(
						"transmitted, ", " received", srcStr)));
				// 成功的包的数量。

				String lossStr = extractBetween("received, ", "% packet loss", srcStr);
				// lossStr runs from after "received, " to "% packet loss". With extra fields it is
				// "+1 duplicates, 0", and the text after its last space gives 0. A plain "0" has
				// no space, so lastIndexOf gives -1 and the whole string is kept.
				double lossPercent = Double.valueOf(lossStr.substring(lossStr.lastIndexOf(' ') + 1));
				pingResult.setPacketLossRate(lossPercent / 100D);
				// 丢包率。

			}
			else if (srcStr.indexOf("rtt min/avg/max") >= 0) {
				// round-trip min/avg/max = 123/123/123 ms
				// rtt min/avg/max/mdev = 318.301/320.612/323.894/2.195 ms

				String timeStr = extractBetween("min/avg/max/mdev = ", " ms",
						srcStr);
				// Only lines containing "rtt min/avg/max" reach here, and extraction needs the
				// "min/avg/max/mdev = " form. For 318.301/320.612/323.894/2.195, the fourth value,
				// mdev, is not used.
				String[] timeVals = timeStr.split("/");
				// 最慢、平均、最快耗时
				pingResult.setSlowestTimeCost(Double.valueOf(timeVals[2]));
				pingResult.setAverageTimeCost(Double.valueOf(timeVals[1]));
				pingResult.setFastestTimeCost(Double.valueOf(timeVals[0]));
			}
		}
		catch (Exception e) {
			Logger.error("parsePingResult fail !!! srcStr = " + srcStr);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text between the first start and the first end anywhere in the message, or "" if
	 * either is missing; "time=1.23 ms" gives "1.23". If end comes before start, substring throws,
	 * and parsePingLine catches it.
	 */
	private String extractBetween(String start, String end, String mesage) {
		if (TextUtils.isEmpty(mesage)) {
			return "";
		}
		else {
			if (mesage.indexOf(start) >= 0 && mesage.indexOf(end) >= 0) {
				mesage = mesage.substring(mesage.indexOf(start) + start.length(),
						mesage.indexOf(end));
			}
			else {
				return "";
			}
		}
		return mesage;
	}

	/**
	 * 通知进度，在主线程回调
	 * 
	 * @param callback 进度回调
	 */
	private void notifyProgress(final PingCallback callback) {

		// progress is read when the queued runnable runs, not when it is queued, so the value sent
		// may be newer than the tick that sent it.
		if (callback != null) {

			MainThreadExecutor.startWorker().enqueue(new Runnable() {

				@Override
				public void run() {
					callback.onProgress(progress);
				}
			});
		}
	}

	/**
	 * 通知结果，在主线程回调
	 * 
	 * @param cb 结果回调
	 * @param result ping结果列表
	 */
	private void notifyResult(final PingCallback cb,
			final List<uSDKPingResult> result) {

		if (cb != null) {

			MainThreadExecutor.startWorker().enqueue(new Runnable() {

				@Override
				public void run() {

					cb.onResult(result);
				}
			});
		}
	}

	private void notifyFailure(final PingCallback cb, final String cause) {

		if (cb != null) {

			MainThreadExecutor.startWorker().enqueue(new Runnable() {

				@Override
				public void run() {

					cb.onFailure(cause);
				}
			});
		}
	}
}

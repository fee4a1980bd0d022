/*
 * Checks a shared deadline once a second on a java.util.Timer thread and, once the wall clock has
 * passed it, calls onDeadline and then cancels the timer. The AtomicLong belongs to the caller, so
 * the caller sees every change made here and can move it too. When timerValidInBackground is
 * false, ticks where the app is not both in the foreground and online push the deadline later by
 * the time spent paused.
 */
package com.galdarix.uhome.usdk.support;

import com.galdarix.library.common.log.Logger;
import com.galdarix.uhome.base.api.SystemMonitor;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 超时检测timer
 * 
 */
public abstract class DeadlineTimer {

	private AtomicLong deadline;
	private boolean timerValidInBackground;
	private static final long tickInterval = 1 * 1000; // 定时检测周期

	private Timer timer = new Timer();

	private long pausedAt = 0; // 进入后台的时间，0表示在前台
	private long baseDeadline;

	public DeadlineTimer(AtomicLong deadline, boolean timerValidInBackground) {
		this.deadline = deadline;
		this.timerValidInBackground = timerValidInBackground;
	}

	public void start() {

		baseDeadline = deadline.get();

		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				long currentTime = System.currentTimeMillis();

				if (deadline.get() < currentTime) {

					onDeadline();
					stop();
				}

				if (!timerValidInBackground) {

					if (pausedAt == 0) {

						if (canRun()) {
							baseDeadline = deadline.get();
						}
						else {
							pausedAt = currentTime; // 记录本次后台时间
						}
					}

					else {

						// The deadline is recomputed from baseDeadline on each tick, so the shift
						// does not pile up: with baseDeadline 10000 and pausedAt 5000, a tick at
						// 8000 sets it to 13000.
						deadline.set(baseDeadline + (currentTime - pausedAt));
						Logger.debug("dead line add %d to:%d",
								(currentTime - pausedAt), deadline.get());

						if (canRun()) { // 前台恢复
							pausedAt = 0;
						}
					}

				}
			}

		}, 0, tickInterval);
	}

	public void stop() {
		timer.cancel();
	}

	// 发生了超时
	public abstract void onDeadline();

	private boolean canRun() {
		return SystemMonitor.getInstance().isForeground()
				&& SystemMonitor.getInstance().isNetworkOn();
	}
}

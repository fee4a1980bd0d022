/*
 * Requests Android runtime permissions and blocks the calling thread until the answer arrives,
 * unless that thread is the main thread. requestPermissions drops permissions already held and
 * registers a callback in pendingCallbacks under a fresh request number. It then starts
 * ShadowActivity with the remaining permissions and that number, and waits on the callback's
 * monitor until onResult marks it done. The callback stays registered until removeCallback(sn) or
 * reset() removes it. Below Android M, or when nothing is missing, it returns granted without
 * starting any activity.
 */
package com.galdarix.library.common.util.permissions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.galdarix.library.common.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequester {
	/**
	 * Callbacks keyed by the sn extra passed to ShadowActivity.
	 */
	private ConcurrentHashMap<Integer, PermissionCallback> pendingCallbacks;

	private AtomicInteger requestCounter;

	/**
	 * The holder class is initialized on the first call, so the instance is created lazily and
	 * once, under the JVM's class-initialization locking.
	 */
	public static PermissionRequester getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private PermissionRequester() {
		pendingCallbacks = new ConcurrentHashMap<Integer, PermissionCallback>();
		requestCounter = new AtomicInteger(1);
	}

	// TODO 只能单线程
	private int nextRequestCode() {
		if (requestCounter.get() == Integer.MAX_VALUE) {
			requestCounter.set(1);
		}
		// Codes start at 2, since the counter begins at 1 and is incremented before use. After
		// Integer.MAX_VALUE has been returned, the next call resets to 1 and returns 2 again.
		return requestCounter.incrementAndGet();
	}

	private String[] filterNotGranted(Context context, String[] permissions) {
		List<String> notGranted = new ArrayList<String>(permissions.length);
		for (String permission : permissions) {
			if (!isPermissionGranted(context, permission)) {
				notGranted.add(permission);
			}
		}
		return notGranted.toArray(new String[notGranted.size()]);
	}

	public PermissionResult requestPermissions(final Context context, String... permissions) {
		// A null context or an empty permissions array is logged and then rejected with
		// IllegalArgumentException.
		if (context == null || permissions.length == 0) {
			Logger.error("invalid param(context=%s,permissions=%s) when request permission,so skip process", context,
					permissions);
			throw new IllegalArgumentException("Invalid param when request permissions.");
		}

		final PermissionResult result = new PermissionResult();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			/**
			 * <pre>
			 * 小于android M版本，默认底层已经赋予了相应请求的权限
			 * </pre>
			 */
			result.isGranted = true;
		} else {
			String[] checkedPermissions = filterNotGranted(context, permissions);
			if (checkedPermissions.length == 0) {
				// 说明需要申请的权限都已经通过，不需要在申请
				Logger.debug("no permissions need to be granted");
				result.isGranted = true;
			} else {
				// A single-element array lets the anonymous callback change a flag that the
				// enclosing method reads.
				final boolean[] done = new boolean[1];
				PermissionCallback callback = new PermissionCallback() {

					@Override
					public void onResult(boolean isGrant, String[] notGranted, String[] failedGranted) {
						result.isGranted = isGrant;
						result.notGrantedPermissions = notGranted;
						result.failedGrantedPermissions = failedGranted;

						// this is the callback object itself, the same monitor requestPermissions
						// waits on, so notifyAll wakes that wait.
						synchronized (this) {
							done[0] = true;
							notifyAll();
						}
					}
				};
				launchShadowActivity(context, checkedPermissions, callback);

				synchronized (callback) { // 同步手段，阻塞请求权限线程，直到权限测试流程结束
					try {
						// On the main thread, which delivers the callback, or if interrupted, the
						// result is returned with whatever fields were set so far.
						while (!done[0] && Looper.myLooper() != Looper.getMainLooper()) {
							// done is re-checked after every wake-up, so spurious wake-ups keep
							// waiting. If onResult already ran before this point, the loop is
							// never entered.
							callback.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag that catching the exception cleared.
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		return result;
	}

	private void launchShadowActivity(Context context, String[] checkedPermissions, PermissionCallback callback) {
		int sn = nextRequestCode();
		pendingCallbacks.put(sn, callback);

		Intent intent = new Intent(context, ShadowActivity.class);
		intent.putExtra("permissions", checkedPermissions);
		intent.putExtra("sn", sn);
		// Needed to start an activity from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean isPermissionGranted(Context context, String permission) {
		// checkSelfPermission exists only from API 23; within this class it is reached only after
		// the SDK_INT check.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	protected PermissionCallback removeCallback(int sn) {
		return pendingCallbacks.remove(sn);
	}

	public void reset() {
		pendingCallbacks.clear();
		// Restarts numbering, so the next code issued is 2 again.
		requestCounter.set(1);
	}

	private static final class SingletonHolder {
		public static final PermissionRequester INSTANCE = new PermissionRequester();
	}
}

/*
 * Presents the shared SearchManager as a lazily created singleton that hands out discovered
 * devices as SearchedDevice wrappers. The constructor installs one device listener on the manager,
 * and it forwards each found or lost device to whichever SearchListener is currently set; with
 * none set, events are dropped. Start and stop translate the manager's ErrorConst into a
 * uSDKErrorConst for the caller's callback, which may be null.
 */
package com.galdarix.uhome.usdk.discovery;

import com.galdarix.library.common.util.Converter;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.search.core.SearchDeviceInfo;
import com.galdarix.uhome.search.core.SearchDeviceListener;
import com.galdarix.uhome.search.core.SearchManager;
import com.galdarix.uhome.usdk.api.interfaces.IuSDKCallback;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;

import java.util.ArrayList;

public class DeviceSearcher {

	private SearchManager searcher = SearchManager.getInstance();
	private SearchListener listener;

	public static DeviceSearcher getInstance() {
		return DeviceSearcher.DeviceSearcherHolder.instance;
	}

	private DeviceSearcher() {
		searcher.setDeviceListener(new SearchDeviceListener() {
			@Override
			public void onDeviceFound(SearchDeviceInfo deviceInfo) {
				// Reads the field once, so the null check and the call use the same listener.
				SearchListener current = listener;
				if (current != null) {
					current.onDeviceFound(new SearchedDevice(deviceInfo));
				}
			}

			@Override
			public void onDeviceLost(SearchDeviceInfo deviceInfo, int reason) {
				SearchListener current = listener;
				if (current != null) {
					current.onDeviceLost(new SearchedDevice(deviceInfo));
				}
			}
		});
	}

	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds new wrappers from the manager's current list on every call, so the result does not
	 * track later changes.
	 */
	public ArrayList<SearchedDevice> getDevices() {
		return CollectionUtil.convertList(SearchManager.getInstance().getDevices(),
				new Converter<SearchDeviceInfo, SearchedDevice>() {
					@Override
					public SearchedDevice convert(SearchDeviceInfo source) {
						return new SearchedDevice(source);
					}
				});
	}

	/**
	 * 开始发现设备
	 */
	public void startDiscovery(final IuSDKCallback callback) {
		searcher.startSearch(new ResultCallback() {
			@Override
			public void onResult(ErrorConst errorConst) {
				if (callback != null) {
					callback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
				}
			}
		});
	}

	/**
	 * 停止发现
	 */
	public void stopDiscovery(final IuSDKCallback callback) {
		searcher.stopSearch(new ResultCallback() {
			@Override
			public void onResult(ErrorConst errorConst) {
				if (callback != null) {
					callback.onCallback(uSDKErrorConst.getErrorConst(errorConst));
				}
			}
		});
	}

	private static class DeviceSearcherHolder {
		private static DeviceSearcher instance = new DeviceSearcher();
	}
}

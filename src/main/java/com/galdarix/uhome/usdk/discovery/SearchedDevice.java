/*
 * Read-only view of one search result handed out by DeviceSearcher. Every getter accepts a null
 * info and returns null for text, 0 for numbers, false for isConnected and PHONE for source.
 */
package com.galdarix.uhome.usdk.discovery;

import com.galdarix.uhome.search.core.SearchDeviceInfo;
import com.galdarix.uhome.usdk.api.uSDKDeviceTypeConst;

/**
 * 发现设备
 *
 */
public class SearchedDevice {

	/**
	 * Protected, so instances come only from this package or from subclasses, such as
	 * DeviceSearcher's wrapping.
	 */
	protected SearchedDevice(SearchDeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	private SearchDeviceInfo deviceInfo;

	/**
	 * 获取devid
	 * @return uuid
	 */
	public String getId() {
		return deviceInfo == null ? null : deviceInfo.getId();
	}

	/**
	 * 获取设备名称
	 * @return name
	 */
	public String getName() {
		return deviceInfo == null ? null : deviceInfo.getName();
	}

	/**
	 * 获取设备地址
	 * @return address
	 */
	public String getAddress() {
		return deviceInfo == null ? null : deviceInfo.getAddress();
	}


	/**
	 * 获取设备类型
	 * @return type
	 */
	public uSDKDeviceTypeConst getDeviceType() {
		// With no info, the type is looked up from code 0 instead of returning null.
		return uSDKDeviceTypeConst.getInstance(deviceInfo == null ? 0 : deviceInfo.getTypeCode());
	}

	/**
	 * 获取设备端口
	 * @return port
	 */
	public int getPort() {
		return deviceInfo == null ? 0 : deviceInfo.getPort();
	}

	public boolean isConnected() {
		return deviceInfo != null && deviceInfo.isConnected();
	}

	/**
	 * 获取设备信号
	 * @return signal
	 */
	public int getSignal() {
		return deviceInfo == null ? 0 : deviceInfo.getSignal();
	}

	/**
	 * 获取设备的发现来源，无设备信息时为PHONE
	 * @return source type
	 */
	public SourceType getSourceType() {
		return deviceInfo == null ? SourceType.PHONE : (deviceInfo.isFromDevice() ? SourceType.DEVICE : SourceType.PHONE);
	}
}

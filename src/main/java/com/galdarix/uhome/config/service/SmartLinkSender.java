/*
 * Drives the native SmartLink layer through one ConfigNative instance, created once with
 * ResponseDispatcher registered as its user-package receiver. sendReq is the RequestSender entry
 * point. It routes a SmartLinkConfigReq to startConfig2 after collecting the hotspot IP and BSSID
 * from the SDK context, and a SmartLinkConfigStopReq to stopConfig2. Every path returns an int
 * code, either from the native call or from an error case.
 */
package com.galdarix.uhome.config.service;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.library.common.util.NetworkUtil;
import com.galdarix.uhome.base.json.BasicReq;
import com.galdarix.uhome.base.request.RequestSender;
import com.galdarix.uhome.base.request.ResponseDispatcher;
import com.galdarix.uhome.base.api.SDKRuntime;
import com.galdarix.uhome.config.exception.ConfigRequestException;
import com.galdarix.uhome.config.json.req.SmartLinkConfigReq;
import com.galdarix.uhome.config.json.req.SmartLinkConfigStopReq;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Random;

public class SmartLinkSender implements RequestSender{

	private static class InstanceHolder{
		private static SmartLinkSender instance = new SmartLinkSender();
	}

	public static SmartLinkSender getInstance(){
		return InstanceHolder.instance;
	}

	private ConfigNative nativeConfig = null;

	private SmartLinkSender(){
		nativeConfig = new ConfigNative();
		nativeConfig.setUserPackageReceive( ResponseDispatcher.getInstance());
	}
	
	public int startConfig2(int sn, String ssid, String passwd, String devId, ArrayList<String> typeIdList, 
			String localIp, String bssid, int security, int timeout) {
		Random random = new Random();
		// Masking keeps the low 16 bits, so the seed is always 0 to 65535 even when nextInt is
		// negative.
		int seedId = random.nextInt() & 0xffff;// 随机种子
		int txTime = timeout;// 组播发包的时间，最长60s
		// A timeout of 90 gives txTime 60 while the native call still receives 90; a timeout of 45
		// stays 45.
		if(timeout > 60){
			txTime = 60; 
		}

		// The password is logged as a fixed mask, never its value.
		Logger.debug("CFG&BD", "SMLK", 
				"startConfig(\n sn = %d,\n ssid = %s,\n passwd = %s,\n devId = %s,\n typeIdList = %s,"
				+"\n localIp = %s,\n bssid = %s,\n security = %d,\n timeout = %d,\n txTime = %d,\n seedId = %d\n).",
				sn, ssid, "******", devId, joinTypeIds(typeIdList), localIp, bssid,security,timeout, txTime, seedId);
		// A null or empty type ID list is passed as an empty array, not null.
		int ret = nativeConfig.startConfig(sn, ssid, bssid, passwd, devId, localIp, (CollectionUtil.isEmpty(typeIdList) ? new String[]{}
		: typeIdList.toArray()), security, seedId, timeout, txTime);
		Logger.debug("CFG&BD", "SMLK", "startConfig(%d) ret %d", sn, ret);
		return ret;
	}

	/**
	 * Joins IDs with '|' for logging: [a, b] gives "a|b", and null or empty gives an empty string.
	 */
	private String joinTypeIds(ArrayList<String> typeIdList){
		String ret;
		if (CollectionUtil.isEmpty(typeIdList)) {
			ret = "";
		} else {
			StringBuffer sb = new StringBuffer();
			for (String typeId : typeIdList) {
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(typeId);
			}
			ret = sb.toString();
		}
		return ret;
	}
	
	/**
	 * 获取手机wifi热点ip地址
	 */
	private String getWifiApIp() {
		String wiFiAPIp = "";
		try {
			// Scans every interface address and returns on the first non-loopback, non-link-local
			// address equal to the fixed literal. No match or an enumeration failure leaves the
			// empty string.
			for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
				NetworkInterface networkInterface = interfaces.nextElement();
				for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {
					InetAddress inetAddress = addresses.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.getHostAddress() != null
							&& inetAddress.getHostAddress().equals("192.168.43.1")) {
						wiFiAPIp = "192.168.43.1";
						return wiFiAPIp;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("CFG&BD", "SMLK", "get my wifi ap ip fail");
		}
		return wiFiAPIp;
	}
				
	public int stopConfig2() {
		Logger.debug("CFG&BD", "SMLK", "stopConfig().");
		int ret = nativeConfig.stopConfig();
		Logger.debug("CFG&BD", "SMLK", "stopConfig() ret %d", ret);
		return ret;
	}

	@Override
	public int sendReq(BasicReq req) {
		int ret;
		try {
			// A null or unrecognised request type is reported as error code 2 through
			// ConfigRequestException.
			if(req == null){
				throw new ConfigRequestException(2, "null request type");
			}
			if(req instanceof SmartLinkConfigReq){
				SmartLinkConfigReq configReq = (SmartLinkConfigReq)req;
				String localIp = "";
				// localIp stays empty unless the device's Wi-Fi hotspot is enabled.
				if( NetworkUtil.isWifiApEnabled( SDKRuntime.getInstance().getContext())){
					localIp = getWifiApIp();;
				}
				String bssid = NetworkUtil.getBssid( SDKRuntime.getInstance().getContext());
				ret = startConfig2(configReq.getSn(), configReq.getApSsid(), configReq.getApPassword(), configReq.getDevId(), configReq.getTypeId(), localIp, bssid, configReq.getSecurity(), configReq.getTimeout());
			}else if(req instanceof SmartLinkConfigStopReq){
				ret = stopConfig2();
			}else{
				throw new ConfigRequestException(2, "wrong request type");
			}

		}catch( ConfigRequestException e){
			e.getErrorInfo();
			ret = e.getErrorCode();
		} catch(Exception e){
			// Any other exception is printed and reported as error code 2.
			e.printStackTrace();
			ret = 2;
		}
		return ret;
	}
}

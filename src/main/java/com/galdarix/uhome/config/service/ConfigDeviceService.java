/*
 * Runs one SmartLink device-configuration session at a time. startSmartLinkConfigFull validates
 * the timeout and claims the shared configStatus. It then builds a SmartLinkConfigReq bound to the
 * SmartLinkSender and hands it to RequestManager. The response callback releases the status and
 * maps the device's answer to an ErrorConst. stopSmartLinkConfig asks the sender to stop and
 * releases the status only when the stop succeeds. Every result reaches the caller's callback
 * through MainThreadExecutor's worker queue, and the optional DataStreamListener sees the raw
 * request and response codes.
 */
package com.galdarix.uhome.config.service;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.library.common.util.CollectionUtil;
import com.galdarix.uhome.base.api.DataStreamListener;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ResponseCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.base.json.BasicResp;
import com.galdarix.uhome.base.request.RequestManager;
import com.galdarix.uhome.base.typeid.TypeIdUtil;
import com.galdarix.uhome.config.callback.ConfigCallback;
import com.galdarix.uhome.config.exception.ConfigParamException;
import com.galdarix.uhome.config.json.ConfigProtocol;
import com.galdarix.uhome.config.json.req.SmartLinkConfigReq;
import com.galdarix.uhome.config.json.resp.SmartLinkConfigResp;

import java.util.ArrayList;
import java.util.List;

public class ConfigDeviceService {
	private static class InstanceHolder{  
		private static ConfigDeviceService instance = new ConfigDeviceService();  
	}
	
	public static ConfigDeviceService getInstance(){  
		return InstanceHolder.instance;
	}
	
	private enum SmartLinkStatus{
		SMART_LINK_STATUS_NOT_STARTED,
		SMART_LINK_STATUS_REQUEST_SERVER
	};
	
	private SmartLinkSender sender;
	/**
	 * Only the synchronized accessors touch this field, so every read and write locks the service
	 * instance.
	 */
	private volatile SmartLinkStatus configStatus;

	private ConfigDeviceService(){
		sender = SmartLinkSender.getInstance();
		ConfigProtocol.registerSmartlink();
		setConfigStatus(SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED);
	}
	
	private synchronized SmartLinkStatus getConfigStatus(){
		return configStatus;
	}
	
	private synchronized void setConfigStatus(SmartLinkStatus status){
		this.configStatus = status;
	}
	
	/**
	 * Shortcut for the full variant with no type IDs and security off.
	 */
	public void startSmartLinkConfig( final String ssid, final String password, final String deviceId, final int timeout, final ConfigCallback callback, final DataStreamListener sdkDataStreamListner){
		startSmartLinkConfigFull(ssid, password, deviceId, null, timeout, false, callback, sdkDataStreamListner);
	}

	/**
	 * 
	 * @param ssid	路由器SSID
	 * @param password	路由器密码
	 * @param typeIdList	可以为空
	 * @param timeout	超时时间
	 */
	public void startSmartLinkConfigFull( final String ssid, final String password, final String deviceId, final ArrayList<String> typeIdList, 
			final int timeout, final boolean isSecurity, final ConfigCallback callback, final DataStreamListener sdkDataStreamListner) {
		// Accepted timeouts are 30 to 120 inclusive. A timeout of 29 or 121 yields
		// ERR_USDK_INVALID_PARAM, reported before any status change.
		final ErrorConst resultError = checkTimeout(timeout);
		ArrayList<String> typeIds = null;
		// A null or empty list becomes a fresh empty list, and otherwise the caller's entries are
		// copied, so the caller's own list is never the one handed on.
		if (CollectionUtil.isEmpty(typeIdList)) {
			typeIds = new ArrayList<String>();
		} else {
			typeIds = new ArrayList<String>(typeIdList);
		}
		if (resultError == ErrorConst.RET_USDK_OK) {
			TypeIdUtil.prepare(typeIds);
		}
		if (resultError != ErrorConst.RET_USDK_OK) {
			notifyCallback(callback, resultError);
		} else {
			// Check and claim share one lock on the service, so of two concurrent starts only one
			// moves to REQUEST_SERVER. The other gets ERR_USDK_DEVICE_CONFIG_IN_PROGRESS.
			synchronized (this) {
				if (getConfigStatus() != SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED) {
					Logger.error("CFG&BD", "SMLK", "SmartLink error, error id is <%d>", ErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS.getErrorId());
					notifyCallback(callback, ErrorConst.ERR_USDK_DEVICE_CONFIG_IN_PROGRESS);
					return;
				}
				setConfigStatus( SmartLinkStatus.SMART_LINK_STATUS_REQUEST_SERVER);
			}

			Logger.info("CFG&BD", "SMLK", "configDeviceBySmartLink begin......");
			ErrorConst exceptionCode = ErrorConst.RET_USDK_OK;
			SmartLinkConfigReq req = new SmartLinkConfigReq();
			// A null ssid makes trim throw, which the generic catch turns into
			// ERR_USDK_INVALID_PARAM. A null password or deviceId becomes an empty string instead.
			try {
				req.setNativeSender(sender);
				req.setApSsid(ssid.trim());
				req.setApPassword((password == null ? "" : password));
				req.setDevId(deviceId == null ? "" : deviceId);
				req.setTypeId(typeIds);
				req.setTimeout(timeout);
				req.setSecurity(isSecurity ? 1:0);
			} catch (ConfigParamException e) {
				exceptionCode = e.getErrorConst();
				Logger.error("CFG&BD", "SMLK", "configDeviceBySmartLink Error" + e.getMessage());
			} catch (Exception e) {
				exceptionCode = ErrorConst.ERR_USDK_INVALID_PARAM;
				Logger.error("CFG&BD", "SMLK", "configDeviceBySmartLink Error" + e.getMessage());
			} finally {
				// Any parameter failure must release the claimed status here, or every later start
				// would be refused as in progress.
				if (exceptionCode != ErrorConst.RET_USDK_OK) {
					setConfigStatus( SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED);
					notifyCallback(callback, exceptionCode);
					return;
				}
			}
			
			if (sdkDataStreamListner != null) {
				sdkDataStreamListner.onRequest();
			}
			
			// From here the status is released only when this response callback runs or a stop
			// succeeds.
			RequestManager.getInstance().sendRequest(req, timeout,new ResponseCallback(){

				@Override
				public void onResponse(BasicResp resp) {
					// Releasing first lets a new start begin while this result is still being
					// mapped and delivered.
					setConfigStatus( SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED);
					final SmartLinkConfigResp smartLinkConfigResp = (SmartLinkConfigResp) resp;
					ErrorConst ret = ErrorConst.getErrorConstById( smartLinkConfigResp.getErrNo());
					
					Logger.debug("CFG&BD", "SMLK", "smartlink config .server errNo is %d",smartLinkConfigResp.getErrNo());
					//将errNo,devId,scm,usn返回给调用方
					List<String> data = new ArrayList<String>(3);
					data.add(smartLinkConfigResp.getDevId());
					data.add(smartLinkConfigResp.getScm());
					data.add(smartLinkConfigResp.getUsn());
					if(sdkDataStreamListner != null){
						sdkDataStreamListner.onResponse(smartLinkConfigResp.getErrNo(), data);
					}
					// Only the RET_USDK_OK branch can change the result; the other branches just
					// log. With deviceId "A1B2", a returned devId "00A1B2" passes the suffix test.
					// "A1B3" turns success into custom internal error -2, and an empty returned
					// devId gives -1.
					switch(ret){
						case RET_USDK_OK:
							if(TextUtils.isEmpty( smartLinkConfigResp.getDevId())){
								Logger.error("CFG&BD", "SMLK", "smartlink config result is ok,but devId is empty");
								ret = ErrorConst.getCustomInternalErrorConst(-1);
							}else if(!TextUtils.isEmpty( deviceId) && !smartLinkConfigResp.getDevId().endsWith( deviceId)){
								// 若APP传入的devid不为空且与收到的设备返回的devid不匹配则报错.
								Logger.error("CFG&BD", "SMLK", "smartlink config result is ok,but received devid not match");
								ret = ErrorConst.getCustomInternalErrorConst(-2);
							}
							break;
						case ERR_USDK_TIMEOUT:
							if(TextUtils.isEmpty( deviceId)){
								Logger.error("CFG&BD", "SMLK", "smartlink config timeout,and devId to be matched is empty,so return timeout");
							}
							break;
						case ERR_INTERNAL:
							// Error ID -21103 skips this log line; any other internal code is
							// logged with the raw errNo.
							if( ret.getErrorId() != -21103){
								Logger.error("CFG&BD", "SMLK", "smartlink config failed.errNo is %d",smartLinkConfigResp.getErrNo());
							}
							break;
						default:
							break;
					}
					final ErrorConst finalRet = ret;
					// The callback gets the response's devId even when finalRet is an error.
					MainThreadExecutor.startWorker().enqueue(new Runnable() {
						@Override
						public void run() {
							if(callback != null){
								callback.onConfigResult(smartLinkConfigResp.getDevId(), finalRet);
							} else {
								Logger.warning("CFG&BD", "SMLK", "configDeviceBySmartLink callback is null,so give up callback");
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Failures before any server exchange report a null devId.
	 */
	private void notifyCallback(final ConfigCallback callback, final ErrorConst error) {
		MainThreadExecutor.startWorker().enqueue(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					callback.onConfigResult( null, error);
				} else {
					Logger.warning("CFG&BD", "SMLK", "configDeviceBySmartLink callback is null,so give up callback");
				}
			}
		});
	}
	
	private ErrorConst checkTimeout( int timeout){
		ErrorConst ret = ErrorConst.RET_USDK_OK;
		if(timeout < 30 || timeout > 120){
			ret = ErrorConst.ERR_USDK_INVALID_PARAM;
		}
		return ret;
	}
	
	public void stopSmartLinkConfig(final ResultCallback callback, final DataStreamListener sdkDataStreamListner)
	{
		Logger.info("CFG&BD", "SMLK", "stop device config begin!");
		Logger.debug("CFG&BD", "SMLK", "current smart link config state is:" + getConfigStatus());
		// With no session claimed, stopping reports RET_USDK_OK without calling the sender or the
		// listener.
		if(getConfigStatus() == SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED){
			MainThreadExecutor.startWorker().enqueue(new Runnable() {
				@Override
				public void run() {
					if(callback != null){
						callback.onResult(ErrorConst.RET_USDK_OK);
					} else {
						Logger.warning("CFG&BD", "SMLK", "stopSmartLinkConfig callback is null,so give up callback");
					}
				}
			});
			return;
		}

		if (sdkDataStreamListner != null) {
			sdkDataStreamListner.onRequest();
		}
		// Only a return of 0 releases the status. Any other code leaves REQUEST_SERVER in place,
		// so later starts stay refused until a response arrives or a stop succeeds.
		int ret = sender.stopConfig2();
		if (ret == 0) {
			setConfigStatus( SmartLinkStatus.SMART_LINK_STATUS_NOT_STARTED);
		}
		if(sdkDataStreamListner != null){
			sdkDataStreamListner.onResponse(ret, null);
		}
		final int finalRet = ret;
		MainThreadExecutor.startWorker().enqueue(new Runnable() {
			@Override
			public void run() {
				if(callback != null){
					callback.onResult(ErrorConst.getErrorConstById(finalRet));
				} else {
					Logger.warning("CFG&BD", "SMLK", "stopSmartLinkConfig callback is null,so give up callback");
				}
			}
		});
	}
	
}

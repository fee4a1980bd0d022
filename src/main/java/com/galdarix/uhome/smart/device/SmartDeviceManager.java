package com.galdarix.uhome.smart.device;

import android.content.Context;

import com.galdarix.uhome.base.api.DataCallback;
import com.galdarix.uhome.base.api.ResultCallback;
import com.galdarix.uhome.smart.device.listener.DeviceManagerListener;
import com.galdarix.uhome.smart.service.SmartDeviceService;

import java.util.ArrayList;

/**
 * 设备管理者
 * 
 */
public class SmartDeviceManager {

    public static final int NONE = -1;
    public static final int DEFAULT = 0;

    /**
     * Holder idiom: created once, lazily, on the first getInstance call.
     */
    private static class InstanceHolder {

        private static SmartDeviceManager instance = new SmartDeviceManager();
    }

    public static SmartDeviceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Resolved once when the singleton is built.
     */
    private SmartDeviceService service = SmartDeviceService.getInstance();
    
    private SmartDeviceManager() {
    }

    /**
     * 连接启动器
     * 
     * @param context 上下文环境
     * @param domain 域名
     * @param port 端口
     * @param callback 回调
     */
    public void connect(Context context, String domain, int port, ResultCallback callback) {
        service.startService(context, domain, port, callback);
    }

    /**
     * 初始化服务
     * 
     * @param callback 回调
     */
    public void initService(ResultCallback callback) {
        service.stopService(callback);
    }

    /**
     * 添加设备
     * 
     * @param device 设备
     * @param callback 回调
     */
    public void addDevice(SmartDevice device, DataCallback<String> callback) {
        // Differs from addDeviceOld only in passing false as the second argument; the device id
        // comes back through the callback as a String.
        service.addDevice(device, false, callback);
    }

    /**
     * 添加设备（老设备）
     * 
     * @param device 设备
     * @param callback 回调
     */
    public void addDeviceOld(SmartDevice device, DataCallback<String> callback) {
        // Passes true as the second argument; compare addDevice.
        service.addDevice(device, true, callback);
    }

    /**
     * 移除设备
     * 
     * @param devId 设备id
     * @param callback 回调
     */
    public void queryDeviceById(String devId, DataCallback<String> callback) {
        service.delDevice(devId, callback);
    }

    /**
     * 返回当前逻辑id，可用于生成某个设备专属的设备id
     */
    public String getAccount() {
        return service.getDevIdPrefix();
    }

    /**
     * 获取当前已添加设备
     * 
     * @return 已添加设备列表
     */
    public ArrayList<SmartDevice> getDevices() {
        // Returns whatever list the service gives.
        return service.getDevices();
    }

    /**
     * 根据devid获取设备信息
     * 
     * @return 设备
     */
    public SmartDevice getDevice(String devId) {
        return service.getDeviceById(devId);
    }

    /**
     * 获取当前DevGateway状态
     * 
     * @return DevGateway状态信息
     */
    public DeviceState getState() {
        return service.getSdkState();
    }

    /**
     * 获取连接状态
     */
    public int getDeviceCount() {
        return service.getCloudState();
    }

    /**
     * 添加监听器
     * 
     * @param deviceListener 启动器状态监听器
     */
    public void addListener(DeviceManagerListener deviceListener) {
        service.addDeviceManagerListener(deviceListener);
    }

    /**
     * 移除监听器
     * 
     * @param deviceListener 启动器状态监听器
     */
    public void removeListener(DeviceManagerListener deviceListener) {
        service.removeDeviceManagerListener(deviceListener);
    }

    /**
     * 重新直连接入启动器
     * 
     * @param callback 回调
     */
    public void startService(ResultCallback callback) {
        service.refreshMdns(callback);
    }

    /**
     * 重新连接云端
     * 
     * @param callback 回调
     */
    public void stopService(ResultCallback callback) {
        service.restartDevGW(callback);
    }

}

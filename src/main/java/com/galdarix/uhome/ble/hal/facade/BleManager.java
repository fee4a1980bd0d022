package com.galdarix.uhome.ble.hal.facade;

import com.galdarix.uhome.ble.hal.gatt.GattHandler;
import com.galdarix.uhome.ble.hal.scan.BleScanner;

/**
 * 业务管理类
 *
 */
public class BleManager {

    /**
     * Created lazily on the first getInstance call; every caller then shares one GattHandler and
     * one BleScanner, so connections and queued operations are process-wide.
     */
    private static BleManager instance = null;
    private final GattHandler gattHandler = new GattHandler();
    private final BleScanner scanner = new BleScanner();

    private BleManager(){

    }

    /**
     * Returns the single shared manager, creating it on the first call.
     */
    public static BleManager getInstance(){
        if(instance == null){
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * 设置蓝牙启动定时器
     * @param durationMs 每次探测时长
     * @param times 定时器循环次数
     */
    public void startTimer(int durationMs, int times){
        // durationMs is the length of each scan window and times is the number of windows, as the
        // parameter docs describe.
        scanner.startScan(durationMs, times);
    }

    /**
     * 停止蓝牙启动定时器
     */
    public void stopTimer(){
        scanner.stopScan();
    }

    /**
     * 设置ble连接
     * @param mac mac地址
     */
    public void connect(String mac){
        gattHandler.connect(mac);
    }

    /**
     * 取消ble连接
     * @param mac mac地址
     */
    public void disconnect(String mac){
        gattHandler.disconnect(mac);
    }

    /**
     * Ble 通道读
     * @param mac macAddress
     * @param service service UUID
     * @param character character UUID
     */
    public void readCharacteristic(String mac, String service, String character){
        gattHandler.readCharacteristic(mac, service, character);
    }

    /**
     * Ble 通道写
     * @param mac macAddress
     * @param service service UUID
     * @param character character UUID
     * @param datas datas form sdk
     */
    public void writeCharacteristic(String mac, String service, String character,byte[] datas){
        gattHandler.writeCharacteristic(mac,service,character,datas);
    }

    /**
     * 查询设备连接情况
     * @param mac macAddress
     * @return 错误码
     */
    public int checkDevice(String mac){
        // Returns the device-not-found error id when no connection entry exists for mac. Otherwise
        // it returns OK, and later connection state changes for that mac are also reported.
        return  gattHandler.checkDevice(mac);
    }

    /**
     * 设置设备上报信息通道
     * @param mac macAddress
     * @param service service UUID
     * @param character character UUID
     */
    public void enableNotification(String mac, String service, String character){
        gattHandler.enableNotification(mac,service,character);
    }
}

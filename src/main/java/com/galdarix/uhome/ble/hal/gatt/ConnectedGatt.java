/*
 * Wraps one BluetoothGatt together with the state it was last asked to be in. The state is CONNECT
 * from construction and becomes DISCONNECT once disconnect() is called. GattHandler reads it in
 * the connection callback to tell a requested disconnect from a failed connect or a drop. Each
 * GATT call returns false when no gatt is held, and otherwise returns the platform call's own
 * result.
 */
package com.galdarix.uhome.ble.hal.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

/**
 * 连接实体类
 *
 */
public class ConnectedGatt {
    private ConnectState connectState;
    private BluetoothGatt gatt;

    public ConnectedGatt(BluetoothGatt gatt){
        this.gatt = gatt;
        setConnectState(ConnectState.CONNECT);
    }

    public BluetoothGatt getGatt(){
        return gatt;
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    public boolean discoverServices() {
        return gatt != null && gatt.discoverServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic gattCharacteristic){
        return gatt!=null&&gatt.readCharacteristic(gattCharacteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic gattCharacteristic){
        return gatt!=null&&gatt.writeCharacteristic(gattCharacteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic gattCharacteristic,boolean enable){
        return gatt!=null&&gatt.setCharacteristicNotification(gattCharacteristic,enable);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor){
        return gatt!=null&&gatt.writeDescriptor(descriptor);
    }

    /**
     * BluetoothGatt.requestMtu exists only from API 21, and GattHandler calls this only on such
     * devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean requestMtu(int mtu) {
      return gatt != null && gatt.requestMtu(mtu);
    }

    public void disconnect(){
        // The state is set before gatt.disconnect() so that the STATE_DISCONNECTED callback that
        // follows already sees DISCONNECT and reports a disconnect result rather than a failed
        // connect.
        setConnectState(ConnectState.DISCONNECT);
        if(gatt !=null){
            gatt.disconnect();
        }
    }
}

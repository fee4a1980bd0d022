/*
 * Runs BLE connections and characteristic access for callers keyed by mac address, and reports
 * each outcome back through JniRequestRegistry. Connect, disconnect, MTU and service-discovery
 * steps become messages handled in order on a private HandlerThread. Reads, writes and
 * notification changes go through RequestQueue, whose listener, set in the constructor, dispatches
 * each request to a process method; every such request ends with complete(), either from its GATT
 * callback or at once on an early failure. A connect calls connectGatt and stores a ConnectedGatt
 * in gattMap. On STATE_CONNECTED the chain asks for an MTU of 512 (API 21 and up) or goes straight
 * to service discovery, and onServicesDiscovered finally reports the connect result with a JSON
 * service profile. gattMap and pendingMacs are read and changed both from the handler thread and
 * from GATT callbacks.
 */
package com.galdarix.uhome.ble.hal.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.json.JsonArray;
import com.galdarix.library.json.JsonObject;
import com.galdarix.uhome.ble.BleConstants;
import com.galdarix.uhome.ble.hal.adapter.BluetoothAdapterHelper;
import com.galdarix.uhome.ble.hal.jni.JniRequestRegistry;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.service.ServiceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙GATT控制类
 *
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattHandler implements Handler.Callback {
	/**
	 * Message codes for handleMessage; every message carries a GattRequest with only the mac set.
	 */
	private static final int MSG_CONNECT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_DISCOVER_SERVICES = 3;
	private static final int MSG_REQUEST_MTU = 4;

	/**
	 * Read, write and notification enable and disable requests go through this queue. The read,
	 * write and descriptor-write callbacks each call complete() on it, and so does a request that
	 * ends without a callback (not found, not supported or refused).
	 */
	private RequestQueue operationQueue = new RequestQueue();

	/**
	 * Holds one entry per mac from a successful connectGatt until the link goes down: a disconnect
	 * asked for through disconnect(), a failed connect or a drop.
	 */
	private HashMap<String,ConnectedGatt> gattMap = new HashMap<>();
	/**
	 * Macs that passed checkDevice with OK; for these, each connection state change is also
	 * reported through onDevConnectStatusResult.
	 */
	private ArrayList<String> pendingMacs = new ArrayList<>();
	/**
	 * Bound to connectThread's looper, so the connect, disconnect, MTU and discovery steps run one
	 * at a time in posting order.
	 */
	private Handler handler;

	/**
	 * The platform delivers these callbacks on its own thread, not on connectThread, so follow-up
	 * GATT calls are posted back to the handler.
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String mac = gatt.getDevice().getAddress();

			Logger.info("BLE","HAL", "mac = %s,newState = %d",
				mac,newState);
			// This runs before the gattMap lookup, so the status is reported even when the entry
			// is already gone.
			if (pendingMacs.contains(mac)){
				JniRequestRegistry.getInstance().onDevConnectStatusResult(status, mac);
			}
			ConnectedGatt haierBlueGatt = gattMap.get(mac);
			// A missing entry means the link was never stored by handleConnect or was already
			// removed; the change is only logged.
			if (haierBlueGatt==null){
				Logger.warning("BLE","HAL", "mac = %s,newState = %d",
					mac,newState);
				return;
			}
			ConnectState connectState = haierBlueGatt.getConnectState();
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// CONNECT continues the connect chain. DISCONNECT means a disconnect was asked for
				// before the link came up, so nothing further is started.
				switch (connectState) {
					case CONNECT:
            // From API 21 the MTU request comes first, and onMtuChanged then posts discovery.
            // Below that, requestMtu does not exist, so discovery is posted directly.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
              requestMtu(mac);
            } else {
              requestServiceDiscovery(mac);
            }

						break;
					case DISCONNECT:
						Logger.warning("BLE","HAL", "mac = %s,newState = %d, connectState = %s ",
							mac,newState,connectState);
						break;
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The gatt is closed on every disconnect, and the map entry dropped. A requested
				// disconnect (state DISCONNECT) reports a disconnect result; a failed connect or an
				// unrequested drop reports a failed connect.
				gatt.close();
				switch (connectState){
					case CONNECT:
						Logger.warning("BLE","HAL", "mac = %s,newState = %d, connectState = %s ",
							mac,newState,connectState);
						JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,null);
						gattMap.remove(mac);
						break;
					case DISCONNECT:
						JniRequestRegistry.getInstance().onDisconnectResult(status,mac);
						gattMap.remove(mac);
						break;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			String mac = gatt.getDevice().getAddress();
			Logger.info("BLE","HAL", "mac = %s,status = %d",
				mac,status);
			// On success the connect result carries the JSON profile. Otherwise the discovery
			// status itself is passed as the result code, with a null profile.
			if (status == BluetoothGatt.GATT_SUCCESS){
				String serviceProfile = buildServiceProfile(gatt);
				Logger.debug("BLE","HAL","mac = %s,serviceProfile = %s",mac,serviceProfile);
				JniRequestRegistry.getInstance().onConnectResult(status,mac,serviceProfile);
			}else {
				JniRequestRegistry.getInstance().onConnectResult(status,mac,null);
			}
		}

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      String mac = gatt.getDevice().getAddress();
      Logger.info("BLE","HAL", "mac = %s,mtu = %d,status = %d",
          mac,mtu,status);

      // Discovery is posted whatever the status or granted mtu, so a refused MTU request still
      // leads to a connect result.
      requestServiceDiscovery(mac);
    }

    @Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String mac = gatt.getDevice().getAddress();
			Logger.info("BLE","HAL", "mac = %s,status = %d",
				mac,status);
			String service = characteristic.getService().getUuid().toString();
			String character = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			// A null value is replaced by an empty array, so the read result always carries a
			// non-null array.
			if (data == null) {
				data = new byte[0];
			}
			JniRequestRegistry.getInstance().onReadResult(status,mac,service,character,data);
			// The queue is freed only after the result has been reported.
			operationQueue.complete();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String mac = gatt.getDevice().getAddress();
			Logger.info("BLE","HAL", "mac = %s,status = %d",
				mac,status);
			String service = characteristic.getService().getUuid().toString();
			String character = characteristic.getUuid().toString();
			JniRequestRegistry.getInstance().onWriteResult(status,mac,service,character);
			operationQueue.complete();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String mac = gatt.getDevice().getAddress();
			Logger.info("BLE","HAL", "mac = %s",
				mac);
			String service = characteristic.getService().getUuid().toString();
			String character = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			if (data == null) {
				data = new byte[0];
			}
			// Notifications are not queued operations, so no complete() is called here.
			JniRequestRegistry.getInstance().onNotifyResult(mac,service,character,data);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			String mac = gatt.getDevice().getAddress();
			Logger.info("BLE","HAL", "mac = %s,status = %d",
				mac,status);
			// Ends a queued ENABLE_NOTIFICATION or DISABLE_NOTIFICATION request, whose last step is this
			// descriptor write.
			operationQueue.complete();
		}
	};

	/**
	 * Each GattHandler starts its own HandlerThread.
	 */
	public GattHandler() {
		HandlerThread connectThread = new HandlerThread("connectThread");
		connectThread.start();
		handler = new Handler(connectThread.getLooper(), this);

		// Maps each dequeued request type to its process method; a null request is ignored.
		OperationListener requestListener = new OperationListener() {
			@Override
			public void onOperation(Request request) {
				if(request != null){
					switch (request.getType()){
						case READ:
							processRead(request.getMac(),request.getService(),request.getCharacteristic());
							break;
						case WRITE:
							processWrite(request.getMac(),request.getService(),request.getCharacteristic(),request.getData());
							break;
						case ENABLE_NOTIFICATION:
							processEnableNotification(request.getMac(),request.getService(),request.getCharacteristic(),true);
							break;
						case DISABLE_NOTIFICATION:
							processEnableNotification(request.getMac(),request.getService(),request.getCharacteristic(),false);
							break;
						default:
							break;
					}
				}
			}
		};
		operationQueue.setListener(requestListener);
	}

	/**
	 * Builds a JSON array shaped like
	 * [{"uuid":…,"characters":[{"uuid":…,"descriptors":[{"uuid":…,"value":…,"value_len":n}]}]}],
	 * one object per service, characteristic and descriptor, in the order getServices and its
	 * lists return them.
	 */
	private String buildServiceProfile(BluetoothGatt gatt) {
		JsonArray extendJson = new JsonArray();
		List<BluetoothGattService> services = gatt.getServices();
		for (BluetoothGattService service : services) {
			JsonObject serviceJson = new JsonObject();
			serviceJson.put("uuid", service.getUuid());
			JsonArray charactersJson = new JsonArray();
			List<BluetoothGattCharacteristic> characters = service.getCharacteristics();
			for (BluetoothGattCharacteristic character : characters) {
				JsonObject characterJson = new JsonObject();
				characterJson.put("uuid",character.getUuid());
				JsonArray descriptorsJson = new JsonArray();
				List<BluetoothGattDescriptor> descriptors = character.getDescriptors();
				for(BluetoothGattDescriptor descriptor : descriptors){
					JsonObject descriptorJson = new JsonObject();
					descriptorJson.put("uuid",descriptor.getUuid());
					byte[] value = descriptor.getValue();
					if (value == null) {
						value = new byte[0];
					}
					descriptorJson.put("value",new String(Base64.decode(value,Base64.NO_WRAP)));
					// value_len counts the raw descriptor value's bytes, for example 2 for a
					// two-byte value, or 0 when the value was null.
					descriptorJson.put("value_len", value.length);
					descriptorsJson.add(descriptorJson);
				}
				characterJson.put("descriptors",descriptorsJson);
				charactersJson.add(characterJson);
			}
			serviceJson.put("characters", charactersJson);
			extendJson.add(serviceJson);
		}
		return extendJson.toString();
	}

	/**
	 * Only posts a message. The outcome arrives later through onConnectResult, from handleConnect,
	 * handleMtuRequest or handleDiscovery failures, from an unrequested disconnect, or from
	 * onServicesDiscovered.
	 */
	public void connect(String mac) {
		GattRequest req = new GattRequest();
		req.setMac(mac);
		handler.obtainMessage(MSG_CONNECT, req).sendToTarget();
	}

	/**
	 * The result comes through onDisconnectResult: at once from handleDisconnect when no entry
	 * exists, otherwise from the STATE_DISCONNECTED callback.
	 */
	public void disconnect(String mac) {
		GattRequest req = new GattRequest();
		req.setMac(mac);
		handler.obtainMessage(MSG_DISCONNECT, req).sendToTarget();
	}

	private void requestServiceDiscovery(String mac){
		// Posting moves the discovery call from the callback thread onto connectThread.
		GattRequest req = new GattRequest();
		req.setMac(mac);
		handler.obtainMessage(MSG_DISCOVER_SERVICES, req).sendToTarget();
	}

	private void requestMtu(String mac){
	  // Posted for the same reason as discovery; handleMtuRequest makes the actual call on
	  // connectThread.
	  GattRequest req = new GattRequest();
	  req.setMac(mac);
	  handler.obtainMessage(MSG_REQUEST_MTU, req).sendToTarget();
  }

	/**
	 * OK only means a map entry exists, which lasts from connectGatt until the link goes down. It
	 * does not mean the link is up. On OK, the mac is marked so that later state
	 * changes are reported.
	 */
	public int checkDevice(String mac){
		// Returns RET_USDK_OK when an entry exists, otherwise ERR_USDK_DEVICE_NOT_FOUND.
		int ret = ErrorConst.RET_USDK_OK.getErrorId();
		ConnectedGatt gatt = gattMap.get(mac);
		if (gatt==null){
			ret = ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId();
		}else {
 			pendingMacs.add(mac);
		}
		return ret;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The cast relies on every message being posted by the four request methods above, each of
		// which sets a GattRequest.
		GattRequest req = (GattRequest) msg.obj;
		Logger.info("BLE", "HAL", "msg what = %d,mac= %s", msg.what,req.getMac());
		switch (msg.what) {
			case MSG_CONNECT:
				handleConnect(req.getMac());
				break;
			case MSG_DISCONNECT:
				handleDisconnect(req.getMac());
				break;
			case MSG_DISCOVER_SERVICES:
				handleDiscovery(req.getMac());
				break;
      case MSG_REQUEST_MTU:
        handleMtuRequest(req.getMac());
        break;
		}
		// Returning true tells Handler the message was consumed, including one with an
		// unrecognised code.
		return true;
	}

	/**
	 * Each check that fails before connectGatt reports ERR_USDK_DEVICE_NOT_FOUND through
	 * onConnectResult and stops. The mac must be in the form getRemoteDevice accepts, since that
	 * call throws IllegalArgumentException for a malformed address.
	 */
	private void handleConnect(String mac) {
		Context context = ServiceContext.getInstance().getContext();
		if (null == context) {
			Logger.error("BLE", "HAL", "context is null.");
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(), mac, null);
			return;
		}
		BluetoothAdapter adapter =BluetoothAdapterHelper.getAdapter();
		if (null == adapter) {
			Logger.error("BLE", "HAL", "adapter is null.");
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(), mac, null);
			return;
		}
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		if (null == device) {
			Logger.error("BLE", "HAL", "device is null.");
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(), mac, null);
			return;
		}
    BluetoothGatt bluetoothGatt;
    // From API 23 the LE transport is asked for explicitly. autoConnect is false in both branches,
    // so this is a direct connection attempt.
    if(Build.VERSION.SDK_INT >= 23){
      bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }else {
      bluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

		if (bluetoothGatt == null) {
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,null);
		} else {
			// The new entry starts in CONNECT; the STATE_CONNECTED callback looks it up by mac to
			// continue. An existing entry for the same mac is replaced.
			gattMap.put(mac, new ConnectedGatt(bluetoothGatt));
		}
	}

	/**
	 * Only marks the entry DISCONNECT and asks the gatt to disconnect; removing the entry and
	 * reporting wait for the STATE_DISCONNECTED callback.
	 */
	private void handleDisconnect(String mac) {
		ConnectedGatt gatt = gattMap.get(mac);
		if(gatt==null){
			Logger.info("BLE", "HAL", "gatt is null.");
			JniRequestRegistry.getInstance().onDisconnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac);
			return;
		}
		gatt.disconnect();
	}

	/**
	 * Discovery is a step of connecting, so its failures are reported as failed connects.
	 */
	private void handleDiscovery(String mac){
		ConnectedGatt gatt = gattMap.get(mac);
		if (gatt == null) {
			Logger.error("BLE", "HAL", "gatt is null.");
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,null);
			return;
		}
		boolean ret = gatt.discoverServices();
		Logger.debug("BLE", "HAL", "ret = %s", ret);
		if(!ret){
			JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,null);
		}
	}

  private void handleMtuRequest(String mac) {
    ConnectedGatt gatt = gattMap.get(mac);
    if (gatt == null) {
      Logger.error("BLE", "HAL", "gatt is null.");
      JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(), mac, null);
      return;
    }
    // The granted value arrives in onMtuChanged, where it is only logged. A false return ends the
    // connect with a failure report, and no discovery is posted.
    boolean ret = gatt.requestMtu(512);
    Logger.debug("BLE", "HAL", "ret = %s", ret);
    if(!ret){
      JniRequestRegistry.getInstance().onConnectResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,null);
    }
  }

	/**
	 * These four methods only enqueue; the GATT call happens when the queue hands the request to
	 * the listener set in the constructor.
	 */
	public void readCharacteristic(String mac,String service,String character){
		operationQueue.enqueue(Request.createRead(mac,service,character));
	}

	public void writeCharacteristic(String mac,String service,String character,byte[] datas){
		operationQueue.enqueue(Request.createWrite(mac,service,character,datas));
	}

	public void enableNotification(String mac,String service,String character){
		operationQueue.enqueue(Request.createEnableNotification(mac,service,character));
	}

	public void disableNotification(String mac,String service,String character){
		operationQueue.enqueue(Request.createDisableNotification(mac,service,character));
	}

	/**
	 * Three early exits each report a result and free the queue. When readCharacteristic returns
	 * true, onCharacteristicRead reports the result and frees the queue instead.
	 */
	private void processRead(String mac,String service,String character){
		Logger.debug("BLE","HAL","processGattRead %s %s %s", mac, service, character);
		ConnectedGatt gatt = gattMap.get(mac);
		BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt,service,character);
		if (gattCharacteristic==null){
			Logger.error("BLE", "HAL", "gattCharacteristic is null.");
			JniRequestRegistry.getInstance().onReadResult(ErrorConst.ERR_USDK_BLE_CHARACTERISTICS_NOT_FOUND.getErrorId(), mac, service, character,new byte[0]);
			operationQueue.complete();
			return;
		}
		int properties = gattCharacteristic.getProperties();
		// For example, properties 0x10 (notify only) AND PROPERTY_READ (0x02) gives 0, so the read
		// is reported as not supported.
		if ((properties&BluetoothGattCharacteristic.PROPERTY_READ)==0){
			Logger.error("BLE", "HAL", "Characteristic is not readable.");
			JniRequestRegistry.getInstance().onReadResult(ErrorConst.ERR_USDK_BLE_OPERATION_NOT_SUPPORT.getErrorId(), mac, service, character,new byte[0]);
			operationQueue.complete();
			return;
		}
		boolean ret = gatt.readCharacteristic(gattCharacteristic);
		Logger.debug("BLE","HAL","ret = %s",ret);
		if (!ret){
			JniRequestRegistry.getInstance().onReadResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,service,character,new byte[0]);
			operationQueue.complete();
		}
	}

	private void processWrite(String mac,String service,String character,byte[] datas){
		// datas must be non-null, since its length is read here before any check.
		Logger.debug("BLE", "HAL", "processGattWrite %s %s %s-%d", mac, service, character, datas.length);
		ConnectedGatt gatt = gattMap.get(mac);
		BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt,service,character);
		if (gattCharacteristic==null){
			Logger.error("BLE", "HAL", "gattCharacteristic is null.");
			JniRequestRegistry.getInstance().onWriteResult(ErrorConst.ERR_USDK_BLE_CHARACTERISTICS_NOT_FOUND.getErrorId(), mac, service, character);
			operationQueue.complete();
			return;
		}
		int properties = gattCharacteristic.getProperties();
		// Only PROPERTY_WRITE (0x08) is tested. A characteristic with only
		// PROPERTY_WRITE_NO_RESPONSE (0x04) gives 0x04 AND 0x08 = 0 and is reported as not
		// supported.
		if ((properties&BluetoothGattCharacteristic.PROPERTY_WRITE)==0){
			Logger.error("BLE", "HAL", "Characteristic can not written.");
			JniRequestRegistry.getInstance().onWriteResult(ErrorConst.ERR_USDK_BLE_OPERATION_NOT_SUPPORT.getErrorId(), mac, service, character);
			operationQueue.complete();
			return;
		}
		// The value is stored on the characteristic object itself and sent by the following
		// writeCharacteristic.
		gattCharacteristic.setValue(datas);
		boolean ret = gatt.writeCharacteristic(gattCharacteristic);
		Logger.debug("BLE","HAL","ret = %s",ret);
		if (!ret){
			JniRequestRegistry.getInstance().onWriteResult(ErrorConst.ERR_USDK_DEVICE_NOT_FOUND.getErrorId(),mac,service,character);
			operationQueue.complete();
		}
	}

  /**
   * Enables (or disables) local delivery first, then writes ENABLE_NOTIFICATION_VALUE (or
   * DISABLE_NOTIFICATION_VALUE) to the NOTIFY_DESCRIPTOR_UUID descriptor. Failures are only logged;
   * no result is reported, and the queue is freed.
   */
  private void processEnableNotification(String mac, String service, String character, boolean enable) {
	Logger.debug("BLE", "HAL", "processSetCharacteristicNotification %s %s %s", mac, service, character);
	ConnectedGatt gatt = gattMap.get(mac);
	BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gatt, service, character);
	if (gattCharacteristic == null) {
	  Logger.error("BLE", "HAL", "gattCharacteristic is null.");
	  operationQueue.complete();
	  return;
	}
	int properties = gattCharacteristic.getProperties();
	if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
	  Logger.error("BLE", "HAL", "Characteristic not supports notification");
	  operationQueue.complete();
	  return;
	}
	// A false return stops before the descriptor is touched, so the peer is asked to change
	// reporting only after the local setting has taken effect.
	boolean isEnableNotification = gatt.setCharacteristicNotification(gattCharacteristic, enable);
	if (!isEnableNotification) {
	  Logger.error("BLE", "HAL", "enableNotification failed");
	  operationQueue.complete();
	  return;
	}

	BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(BleConstants.NOTIFY_DESCRIPTOR_UUID);
	if (descriptor == null) {
	  Logger.error("BLE", "HAL", "descriptor for notify is null!");
	  operationQueue.complete();
	  return;
	}

	// 属性设置有效后，再出发服务端硬件的上报
	descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
	// When the write starts, onDescriptorWrite frees the queue; only a refused start frees it
	// here.
	boolean ret = gatt.writeDescriptor(descriptor);
	if (!ret) {
	  Logger.error("BLE", "HAL", "writeDescriptor for notify failed");
	  operationQueue.complete();
	}
  }

	/**
	 * Returns null after logging when the entry, its gatt, the service or the characteristic is
	 * missing, or when character is not a UUID string. Read and write report every null as
	 * ERR_USDK_BLE_CHARACTERISTICS_NOT_FOUND, while notification changes only log it.
	 */
	private BluetoothGattCharacteristic findCharacteristic(ConnectedGatt haierBlueGatt, String service, String character){
		if (haierBlueGatt == null){
			Logger.error("BLE", "HAL", "haierBlueGatt is null.");
			return null;
		}
		BluetoothGatt gatt = haierBlueGatt.getGatt();
		if(null == gatt){
			Logger.error("BLE", "HAL", "gatt is null.");
			return null;
		}
		BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
		if (gattService == null) {
			Logger.error("BLE", "HAL", "gattService is null.");
			return null;
		}
		UUID uuid;
		try {
			uuid = UUID.fromString(character);
		}catch (IllegalArgumentException exception){
			Logger.error("BLE", "HAL", "character is null or wrong format.");
			return null;
		}
		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuid);
		if (gattCharacteristic == null) {
			Logger.error("BLE", "HAL", "gattCharacteristic is null.");
			return null;
		}
		return gattCharacteristic;
	}
}

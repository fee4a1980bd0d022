/*
 * Runs BLE-based device setup through a lazily created singleton. configDevice checks that the
 * argument is a BleConfigInfo, validates its fields and the Bluetooth state, and then passes the
 * MAC, Wi-Fi credentials, token, trace id and timeout to BleConfigManager. It converts that
 * manager's progress and result types into this package's wrappers and records trace nodes for the
 * bind request and its response. Rejected input is reported on the main-thread worker rather than
 * inline. bindResult later reports the binding outcome for the same MAC. On success it tells the
 * scan notifier, two seconds later, that the device was removed.
 */
package com.galdarix.uhome.usdk.ble;

import android.text.TextUtils;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.base.api.ProgressCallback;
import com.galdarix.uhome.ble.hal.adapter.BluetoothAdapterHelper;
import com.galdarix.uhome.ble.user.config.BleConfigManager;
import com.galdarix.uhome.ble.user.notify.ScanNotifyDispatcher;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class BleDeviceConfigurator extends DeviceConfigurator {
    private BleConfigManager bleManager = BleConfigManager.getInstance();

    private static class Holder {
        private static BleDeviceConfigurator instance = new BleDeviceConfigurator();
    }

    public static BleDeviceConfigurator getInstance() {
        return Holder.instance;
    }

    private BleDeviceConfigurator() {
    }

    /**
     * The nodes array needs at least two slots: nodes[0] is the parent of the bind-sent trace,
     * which is stored in nodes[1] and later becomes the parent of the response trace. The callback
     * is used without a null check.
     */
    @Override
    public void configDevice(
            ConfigInfo info,
            final TraceNode[] nodes,
            final ConfigCallback<ConfigResult, ConfigProgress> callback) {
        final uSDKErrorConst resultError;


        if (info == null || !(info instanceof BleConfigInfo)) {
            resultError = uSDKErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            final BleConfigInfo configInfo = (BleConfigInfo) info;
            final ErrorConst error = validateConfig(configInfo);

            if (error == ErrorConst.RET_USDK_OK) {
                String bleMac = configInfo.getBleMac();
                // Without an explicit MAC, the searched device's id is used instead; if neither
                // exists, the manager receives an empty or null MAC.
                if (TextUtils.isEmpty(bleMac)) {
                    if (configInfo.getDevice() != null) {
                        bleMac = configInfo.getDevice().getId();
                    }
                }
                nodes[1] = ConfigTraceBuilder.getInstance().buildBleBindSent(configInfo, nodes[0]);
                bleManager.startConfig(
                        bleMac,
                        configInfo.getSsid(),
                        configInfo.getBssid(),
                        configInfo.getPassword(),
                        configInfo.getToken(),
                        configInfo.getTraceNode().getTraceId(),
                        configInfo.getTimeout(),
                        new ProgressCallback<com.galdarix.uhome.base.api.ConfigProgress, com.galdarix.uhome.base.api.ConfigResult>() {
                            @Override
                            public void onResult(ErrorConst errorConst, com.galdarix.uhome.base.api.ConfigResult deviceInfo) {
                                ConfigTraceBuilder.getInstance().buildBleBindResponse(errorConst.getErrorId(), deviceInfo, nodes[1]);
                                callback.onResult(uSDKErrorConst.getErrorConst(errorConst), new ConfigResult(deviceInfo));
                            }

                            @Override
                            public void onProgress(com.galdarix.uhome.base.api.ConfigProgress progress) {
                                callback.onProgress(new ConfigProgress(progress));
                            }
                        }
                );
                // Returning here skips the failure path below, so from now on the manager alone
                // drives the callback.
                return;
            }
            // Converts the validator's base error into the matching uSDK error code.
            resultError = uSDKErrorConst.getErrorConst(error);
        }

        // Failures are posted instead of called inline, so the caller gets them asynchronously,
        // just as on the success path.
        MainThreadExecutor.startWorker().enqueue(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultError, null);
            }
        });

        Logger.warning("configDevice with null BLEConfigInfo or not BLEConfigInfo");
    }

    /**
     * Checks run in order and the first failure wins. The SSID must be 1 to 32 characters. Because
     * && binds tighter than ||, the password rule reads: length over 64, or length from 1 to 7. So
     * an empty or null password (an open network) passes, while "abc" gives
     * ERR_USDK_PASSWORD_LENGTH_INVALID. The timeout must be between 30 and 120 inclusive, so 25 or
     * 121 is rejected. The token must not be empty.
     */
    private ErrorConst validateConfig(BleConfigInfo configInfo) {
        final ErrorConst error;
        if (configInfo == null) {
            error = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else if (TextUtils.isEmpty(configInfo.getSsid()) || configInfo.getSsid().length() > 32) {
            error = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else if ((configInfo.getPassword() == null ? "" : configInfo.getPassword()).length() > 64
                || (configInfo.getPassword() == null ? "" : configInfo.getPassword()).length() < 8
                && (configInfo.getPassword() == null ? "" : configInfo.getPassword()).length() != 0) {
            error = ErrorConst.ERR_USDK_PASSWORD_LENGTH_INVALID;
        } else if (configInfo.getTimeout() > 120 || configInfo.getTimeout() < 30) {
            error = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else if (TextUtils.isEmpty(configInfo.getToken())) {
            error = ErrorConst.ERR_USDK_INVALID_PARAM;
        } else {
            // Bluetooth is checked only after all fields pass, so bad input is reported as invalid
            // before BLE_NOT_OPEN.
            if (!BluetoothAdapterHelper.isBluetoothEnabled() || !BluetoothAdapterHelper.hasBleFeature()) {
                error = ErrorConst.ERR_USDK_BLE_NOT_OPEN;
            } else {
                error = ErrorConst.RET_USDK_OK;
            }
        }
        return error;
    }

    /**
     * Reports 1 for success and -1 for failure. Input that is null or of the wrong type is only
     * logged.
     */
    @Override
    public void bindResult(ConfigInfo info, boolean result) {
        if (info == null || !(info instanceof BleConfigInfo)) {

            Logger.warning("bindResult with null BLEConfigInfo or not BLEConfigInfo");
            return;

        }
        final BleConfigInfo configInfo = (BleConfigInfo) info;
        String bleMac = configInfo.getBleMac();
        // Uses the same MAC fallback as configDevice, so the report targets the device the setup
        // used.
        if (TextUtils.isEmpty(bleMac) && configInfo.getDevice() != null) {
            bleMac = configInfo.getDevice().getId();
        }
        bleManager.reportResult(bleMac, result ? 1 : -1);

        if (result) {
            // The timer cancels itself inside its task, which ends its thread after this single
            // run two seconds later.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (configInfo != null) {
                        // This is the searched device's address and can be null when no device was
                        // set.
                        String devId = configInfo.getDeviceId();
                        ScanNotifyDispatcher.getInstance().notifyDeviceRemoved(devId);
                    }
                }
            }, 2 * 1000);
        }
    }
}

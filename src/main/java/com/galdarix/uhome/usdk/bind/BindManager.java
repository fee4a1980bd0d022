/*
 * Runs a two-phase device bind. A task first configures the device; the resulting device id and
 * bind key are then registered with the cloud through CloudBindClient, and on success a remote
 * uSDKDevice is obtained from uSDKDeviceManager. bindDevice checks its inputs and the SDK state,
 * then starts the task, whose callback either reports an error or calls doBind with the rest of
 * the timeout. doBind's cloud callback leads to dealBindSuccess or notifyBindError.
 * ConfigTraceBuilder nodes record the request, the cloud call and the final result, and the task's
 * reportResult learns each outcome.
 */
package com.galdarix.uhome.usdk.bind;

import com.galdarix.library.common.log.Logger;
import com.galdarix.library.common.thread.MainThreadExecutor;
import com.galdarix.uhome.base.api.ErrorConst;
import com.galdarix.uhome.trace.api.TraceNode;
import com.galdarix.uhome.usdk.api.uSDKDevice;
import com.galdarix.uhome.usdk.api.uSDKDeviceManager;
import com.galdarix.uhome.usdk.api.uSDKDeviceNetTypeConst;
import com.galdarix.uhome.usdk.api.uSDKErrorConst;
import com.galdarix.uhome.usdk.api.uSDKManager;
import com.galdarix.uhome.usdk.api.uSDKState;
import com.galdarix.uhome.usdk.ble.ConfigCallback;
import com.galdarix.uhome.usdk.ble.ConfigProgress;
import com.galdarix.uhome.usdk.ble.ConfigResult;
import com.galdarix.uhome.usdk.diagnosis.ConfigTraceBuilder;

@SuppressWarnings("Convert2Diamond")
public class BindManager {

    private BindManager() {
    }

    public static BindManager getInstance() {
        return BindManagerHolder.instance;
    }

    public void bindDevice(final BaseConfigTask info, final ConfigCallback<uSDKDevice, ConfigProgress> cb) {
        // The request trace node is built before any check, so a null task or an unstarted SDK
        // still gets a traced result from notifyBindError.
        TraceNode srNode = ConfigTraceBuilder.getInstance().buildBleBindRequest(info);

        if (info == null) {
            notifyBindError(cb, srNode, uSDKErrorConst.ERR_USDK_INVALID_PARAM);
        } else {
            if (cb == null) {
                Logger.info("bindDevice with null callback but we will continue to do the follow-up work!");
            }
            // Binding needs the SDK in STATE_STARTED; any other state fails with
            // ERR_USDK_UNSTARTED before the task is touched.
            if (uSDKState.STATE_STARTED != uSDKManager.getSingleInstance().getSDKState()) {
                notifyBindError(cb, srNode, uSDKErrorConst.ERR_USDK_UNSTARTED);
            } else {
                // The start time and the nodes array are captured by the inner callback; nodes[1]
                // stays null here and is the parent later passed to buildBindDeviceRequest in
                // doBind.
                final long bindStartTime = System.currentTimeMillis();
                final TraceNode[] nodes = {srNode, null};
                info.startConfig(nodes,
                    new ConfigCallback<ConfigResult, ConfigProgress>() {
                        @Override
                        public void onResult(uSDKErrorConst retCode, ConfigResult data) {
                            if (retCode != uSDKErrorConst.RET_USDK_OK) {
                                info.reportResult(false);
                                Logger.info("configDevice fail error = " + retCode);
                                notifyBindError(cb, srNode, retCode);
                            } else if (data == null) {
                                info.reportResult(false);
                                Logger.info("configDevice return ok but ResultInfo is null");
                                // A success code with null data is turned into a failure: error id
                                // -10006 is looked up in ErrorConst and mapped to a
                                // uSDKErrorConst.
                                ErrorConst error = ErrorConst.getErrorConstById(-10006);
                                uSDKErrorConst errorConst = uSDKErrorConst.getErrorConst(error);
                                notifyBindError(cb, srNode, errorConst);
                            } else {
                                nodes[0] = srNode;
                                // Example: if a 60 s task's configuration took 20 s, doBind
                                // receives 60000 - 20000 = 40000 ms.
                                doBind(data, info, remainingTimeout(bindStartTime,info.getTimeout() * 1000), nodes, cb);
                            }
                        }
                        //当前绑定进程
                        @Override
                        public void onProgress(ConfigProgress configProcess) {
                            // A null cb is allowed; progress updates are then dropped.
                            if (cb != null) {
                                cb.onProgress(configProcess);
                            }
                        }
                    });
            }
        }
    }

    //剩余timeout时间
    private long remainingTimeout(long startTime,long timeout) {
        // Milliseconds left of the budget measured from startTime; it turns negative once the
        // budget is spent, and doBind only passes it to the trace builder.
        return startTime+timeout-System.currentTimeMillis();
    }

    private void notifyBindError(final ConfigCallback<uSDKDevice, ConfigProgress> callback, final TraceNode 
     srNode, final uSDKErrorConst errorConst) {
        // Records the failure on the request node with no device id, then hands the error to the
        // caller asynchronously through MainThreadExecutor.
        ConfigTraceBuilder.getInstance().buildBleBindResult(errorConst.getErrorId(), null, srNode);
        if (callback == null) {
            Logger.info(String.format("bindDevice error = %s ,but callback is null", errorConst));
        } else {
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(errorConst, null);
                }
            });
        }
    }

    private void doBind(final ConfigResult configResult, final BaseConfigTask info, long timeout, final 
     TraceNode[] nodes, final ConfigCallback<uSDKDevice, ConfigProgress> cb) {
        if (configResult == null || info == null) {
            Logger.info(String.format("doBind but configResult is %s and info is %s", configResult, info));
            MainThreadExecutor.startWorker().enqueue(new Runnable() {
                @Override
                public void run() {
                    cb.onResult(uSDKErrorConst.ERR_INTERNAL, null);
                }
            });

            return;
        }
        // The config result's id is used as the device id, and its name is sent as the bind key.
        final String devId = configResult.getId();
        String bindKey = configResult.getName();
        String name = info.getName();
        // The cloud call gets its own trace node, whose trace and span ids travel as request
        // headers.
        final TraceNode bindCsNode =
            ConfigTraceBuilder.getInstance().buildBindDeviceRequest(devId, name, timeout, nodes[1]);

        String traceId = bindCsNode.getTraceId();
        String spanId = bindCsNode.getSpanId();
        CloudBindClient.getInstance().bindDevice(devId, name, bindKey, traceId, spanId, new ConfigCallback<Object, ConfigProgress>() {
            @Override
            public void onResult(uSDKErrorConst retCode, Object data) {

                ConfigTraceBuilder.getInstance().buildBindDeviceResponse(devId, retCode.getErrorId(), bindCsNode);

                // The task learns the cloud outcome before the caller's callback is run or queued.
                info.reportResult(retCode == uSDKErrorConst.RET_USDK_OK);

                if (retCode == uSDKErrorConst.RET_USDK_OK ) {
                    // nodes[0] is the request node from bindDevice, so the final result is
                    // recorded on the same node as the request.
                    dealBindSuccess(cb, nodes[0], configResult);
                } else {
                    notifyBindError(cb, nodes[0], retCode);
                    Logger.info(String.format("bindDevice<%s> error = %s", configResult.getId(), retCode));
                }
            }

            @Override
            public void onProgress(ConfigProgress configProcess) {
                if (cb != null) {
                    cb.onProgress(configProcess);
                }
            }
        });
    }

    private void dealBindSuccess(final ConfigCallback<uSDKDevice, ConfigProgress> 
     cb, TraceNode srNode, ConfigResult configResult) {
        // The device type is also set as uplusId in the params used to enhance the remote device.
        com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams info = new com.galdarix.uhome.usdk.api.uSDKDevice.DeviceParams();
        info.uplusId = configResult.getType();
        uSDKDevice device =
            uSDKDeviceManager.getSingleInstance().enhanceDevice(configResult.getId(),
                configResult.getType(), info, uSDKDeviceNetTypeConst.NET_REMOTE);

        if (device == null) {
            Logger.error("create device<%s|%s> fail in the fun dealBindSuccess",
                configResult.getId(), configResult.getType(), new Object[0]);
        }

        // A null device after a successful cloud bind is reported as ERR_INTERNAL along with a
        // null device.
        uSDKErrorConst errorConst = device == null ? uSDKErrorConst.ERR_INTERNAL :
            uSDKErrorConst.RET_USDK_OK;

        ConfigTraceBuilder.getInstance().buildBleBindResult(errorConst.getErrorId(), configResult.getId(), srNode);

        if (cb == null) {
            Logger.error("bind success but cb is null");
        } else {
            // Called directly, not enqueued, because this runs inside CloudBindClient's callback,
            // which is already delivered through MainThreadExecutor.
            cb.onResult(errorConst, device);
        }
    }

    private static class BindManagerHolder {

        /**
         * The JVM creates this on first use of BindManagerHolder, which is the first getInstance
         * call.
         */
        private static BindManager instance = new BindManager();
    }
}

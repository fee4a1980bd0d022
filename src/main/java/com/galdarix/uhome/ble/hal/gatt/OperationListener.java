package com.galdarix.uhome.ble.hal.gatt;

/**
 * 开始执行监听接口
 *
 */
public interface OperationListener {
    /**
     * 操作动作监听类
     * @param request 请求实体类
     */
    void onOperation(Request request);
}

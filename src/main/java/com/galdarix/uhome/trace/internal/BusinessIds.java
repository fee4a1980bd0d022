/*
 * String constants for the bId value written into trace event maps; DNS and NET equal the literals
 * TraceManager writes.
 */
package com.galdarix.uhome.trace.internal;

/**
 * 描    述：固定bId
 */

public class BusinessIds {

    public static final String DNS = "dns";

    public static final String NET = "net";

    public static final String BIND = "bind";

    /**
     * 控制请求
     */
    public static final String OP = "op";
    /**
     * 控制数据包构建
     */
    public static final String OP_PACK = "opack";

}

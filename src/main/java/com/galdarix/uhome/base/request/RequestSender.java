package com.galdarix.uhome.base.request;

import com.galdarix.uhome.base.json.BasicReq;

/**
 * Hands a request to a module's native part: 0 when the native core took it, else an error id.
 */
public interface RequestSender {
    int sendReq(BasicReq request);
}

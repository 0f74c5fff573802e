package com.valvitra.common;

import com.valvitra.async.AsyncMessage;
import com.valvitra.response.DeviceResponse;

/**
 * Hears what a robot sends: responses to commands, string responses and async messages.
 */
public interface ResponseListener {
    void handleResponse(DeviceResponse response, Robot robot);

    void handleStringResponse(String response, Robot robot);

    void handleAsyncMessage(AsyncMessage message, Robot robot);
}

/*
 * Stand-in for the face verification SDK's callback (an identity service with camera and server
 * that no registry serves): it gets the SDK's response once, with resultStatus and message.
 */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}

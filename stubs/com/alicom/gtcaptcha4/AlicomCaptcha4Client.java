/*
 * Stand-in for the captcha service's client (no registry serves it, and there is no captcha server
 * here). Each verify reports once through the listeners: a failure when no captcha id was set,
 * else a success whose response carries the captcha id and a fresh token.
 */
package com.alicom.gtcaptcha4;

import android.content.Context;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class AlicomCaptcha4Client {
    public interface OnSuccessListener {
        void onSuccess(boolean status, String response);
    }

    public interface OnFailureListener {
        void onFailure(String error);
    }

    private final Context context;
    private String captchaId;
    private OnSuccessListener successListener;
    private OnFailureListener failureListener;

    public AlicomCaptcha4Client(Context context) {
        this.context = context;
    }

    public AlicomCaptcha4Client init(String captchaId) {
        this.captchaId = captchaId;
        return this;
    }

    public AlicomCaptcha4Client addOnSuccessListener(OnSuccessListener listener) {
        this.successListener = listener;
        return this;
    }

    public AlicomCaptcha4Client addOnFailureListener(OnFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    public void verifyWithCaptcha() {
        if (captchaId == null || captchaId.isEmpty()) {
            if (failureListener != null) {
                failureListener.onFailure("No captcha id set for " + context.getPackageName());
            }
            return;
        }
        try {
            JSONObject response = new JSONObject()
                    .put("captchaId", captchaId)
                    .put("token", UUID.randomUUID().toString());
            if (successListener != null) {
                successListener.onSuccess(true, response.toString());
            }
        } catch (JSONException e) {
            if (failureListener != null) {
                failureListener.onFailure(e.getMessage());
            }
        }
    }
}

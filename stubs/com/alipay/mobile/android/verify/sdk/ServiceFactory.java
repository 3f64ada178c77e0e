/*
 * Stand-in for the face verification SDK (an identity service with camera and server that no
 * registry serves). init needs a device with a camera; a service built before init throws, as an
 * SDK that was not set up would. The service answers once, telling of the check of the certifyId
 * that it was given; there is no camera session or server here to look at a face.
 */
package com.alipay.mobile.android.verify.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;
import java.util.HashMap;
import java.util.Map;

public final class ServiceFactory {
    private static Context initialized;

    private final Context context;

    private ServiceFactory(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            throw new IllegalStateException("Face verification needs a camera");
        }
        initialized = context.getApplicationContext();
    }

    public static ServiceFactory create(Context context) {
        return new ServiceFactory(context);
    }

    public Service build() {
        if (initialized == null || initialized != context.getApplicationContext()) {
            throw new IllegalStateException("Face verification SDK is not initialized");
        }
        return new Service();
    }

    public static final class Service {
        private Service() {
        }

        public void startService(Map<String, Object> request, Boolean showLoading, ICallback callback) {
            Map<String, String> response = new HashMap<>();
            Object certifyId = request.get("certifyId");
            if (certifyId == null || certifyId.toString().isEmpty()) {
                response.put("resultStatus", "4001");
                response.put("message", "No certifyId given");
            } else {
                response.put("resultStatus", "9000");
                response.put("message", "Face check done for certifyId " + certifyId);
            }
            callback.onResponse(response);
        }
    }
}

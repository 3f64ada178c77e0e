/*
 * Process-wide holder for one pending model request that a detection screen works on. startXnn
 * checks the licence, attaches the callback and view provider to the request, keeps it in the
 * singleton and launches DetectActivity; the request is not put in the Intent, so getRequest is
 * how it is reached afterwards. notifyCallback routes a finished XnnResult to the stored callback,
 * and release drops the request. Only the latest request is kept, so a second startXnn replaces
 * the first.
 */
package com.mpaas.ocr.biz.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.ant.phone.xmedia.XMediaEngine;
import com.mpaas.control.api.LicenceUtils;
import com.mpaas.ocr.api.IBaseDetectCallback;
import com.mpaas.ocr.api.IDetectCallback;
import com.mpaas.ocr.api.IDetectViewProvider;
import com.mpaas.ocr.api.IMPXnnDetectCallback;
import com.mpaas.ocr.api.OCRResult;
import com.mpaas.ocr.biz.activity.DetectActivity;
import com.mpaas.ocradapter.api.model.Utils;
import com.mpaas.ocrbase.xnn.result.XnnResult;

import java.util.List;

public class XnnManager {

    private static XnnManager instance;

    private XnnRequest request;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second null
     * test keeps two threads that both saw null from creating two instances.
     */
    public static XnnManager getInstance () {
        if (instance == null) {
            synchronized (XnnManager.class) {
                if (instance == null) {
                    LoggerFactory.getTraceLogger().info("mpaas_ocr", "XnnManager construct!");
                    instance = new XnnManager();
                }
            }
        }
        return instance;
    }

    public boolean supportOCR(int apiVer) {
        return XMediaEngine.getInstance().supportOCR();
    }

    // 发起模型调用请求
    public void startXnn(Activity activity, XnnRequest xnnRequest, IBaseDetectCallback callback, IDetectViewProvider mDetectViewProvider, Bundle extra) {
        // On a licence failure it returns without launching the screen or calling the callback, so
        // the caller gets no signal.
        int licenseResult = LicenceUtils.licenceValid(activity.getApplicationContext(), Utils.convertModelTypeToLicenseModuleId(xnnRequest.modelType), "1");
        if (licenseResult != 0) {
            return;
        }
        LoggerFactory.getTraceLogger().info("mpaas_ocr", "Has ocr license");

        // A null callback keeps whatever callback the request already carries, whereas the view
        // provider is always overwritten, even with null.
        if (callback != null) {
            xnnRequest.callback = callback;
        }
        xnnRequest.mDetectViewProvider = mDetectViewProvider;

        this.request = xnnRequest;
        Intent intent = new Intent(activity, DetectActivity.class);
        intent.putExtra("extra_extension_param", extra);
        activity.startActivity(intent);
    }

    // 释放资源
    public void release() {
        // Once the request is cleared, notifyCallback does nothing until another startXnn stores a
        // new one.
        synchronized (XnnManager.class) {
            this.request = null;
        }
    }

    public XnnRequest getRequest() {
        return request;
    }

    public void notifyCallback(XnnResult result) {
        // result must be non-null, since toString is called on it before any check. An
        // IDetectCallback gets an OCRResult converted from it, with both bitmaps copied over by
        // hand; an IMPXnnDetectCallback gets the XnnResult itself; any other callback type, or no
        // stored request, gets nothing.
        LoggerFactory.getTraceLogger().debug("mpaas_ocr", "notityCallback result=" + result.toString());
        XnnRequest request = getRequest();

        if (request != null && request.callback != null) {
            LoggerFactory.getTraceLogger().debug("mpaas_ocr", "notityCallback----1" + result);
            if (request.callback instanceof IDetectCallback) {

                OCRResult tem = result.toOCRResult();
                tem.fullBitmap = result.fullBitmap;
                tem.detectBitmap = result.detectBitmap;
                request.callback.onResult(tem);

            } else if (request.callback instanceof IMPXnnDetectCallback){
                request.callback.onResult(result);
                LoggerFactory.getTraceLogger().debug("mpaas_ocr", "notityCallback----callback type wrong");
            }
        }

    }

    public static class SubmitResult {

        public String submitStr;

        @Override
        public String toString() {
            StringBuilder submitResultStringBuilder = new StringBuilder();
            // Produces text such as {submitStr:abc}.
            String submitResultString = "submitStr:"+ submitStr;
            submitResultStringBuilder.append("{");
            submitResultStringBuilder.append(submitResultString);
            submitResultStringBuilder.append("}");
            return submitResultStringBuilder.toString();
        }

    }

    /**
     * Settings for one detection run; toString shows only modelType and callback, for example
     * {modelType:3,callback:null}.
     */
    public static class XnnRequest {

        // 模型类型
        public int modelType;
        // 模型文件路径
        public List<String> modelFilePaths;
        // 结果回调
        public IBaseDetectCallback callback;
        public float lowestConfidence;
        public IDetectViewProvider mDetectViewProvider;

        public float broadenROIRate;
        public boolean broadenROIImage;

        @Override
        public String toString() {
            StringBuilder submitRequestSringBuilder = new StringBuilder();

            String modelTypeString = "modelType:" + modelType;
            String listenerString = ",callback:" + callback;

            submitRequestSringBuilder.append("{");
            submitRequestSringBuilder.append(modelTypeString);
            submitRequestSringBuilder.append(listenerString);

            submitRequestSringBuilder.append("}");

            return submitRequestSringBuilder.toString();
        }

    }

}

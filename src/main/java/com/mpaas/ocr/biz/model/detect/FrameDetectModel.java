/*
 * Runs one detection of a frame on a background thread and delivers an OCRResult to a weakly held
 * callback on the main thread. The constructor picks a handler for the model type, starts a
 * WorkHandler and queues MSG_INIT; detect stores the config and queues MSG_RUN, and because the
 * worker handles messages in order, init runs before the run. Every failure and every finished run
 * queues MSG_RELEASE, which releases the handler and quits the thread, so an instance serves one
 * detection.
 */
package com.mpaas.ocr.biz.model.detect;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.mpaas.control.api.LicenceUtils;
import com.mpaas.ocr.api.IDetectCallback;
import com.mpaas.ocr.api.MPOCRConfig;
import com.mpaas.ocr.api.OCRResult;
import com.mpaas.ocradapter.api.model.Utils;
import com.mpaas.ocrbase.xnn.IXnnHandler;
import com.mpaas.ocrbase.xnn.XnnHandlerFactory;
import com.mpaas.ocrbase.xnn.result.XnnResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrameDetectModel {

    private static final String TAG = "mpaas_ocr";
    private Context mContext;
    private WorkHandler mWorkHandler;
    /**
     * Held weakly, so a callback that has been collected just loses the result; the release step
     * still runs.
     */
    private WeakReference<IDetectCallback> mCallbackRef;
    private MPOCRConfig mMPOCRConfig;
    private int mModelType;
    private IXnnHandler mXnnHandler;
    private XnnHandlerFactory mFactory;

    private static final int MSG_INIT = 1;
    private static final int MSG_RUN = 2;
    private static final int MSG_RELEASE = 3;

    private static final List<String> IDCARD_GUOHUI_KEY = new ArrayList<String>(3);
    private static final List<String> IDCARD_RENXIANG_KEY = new ArrayList<String>(6);
    /**
     * Labels for model types 15 and 14 are reordered by these key lists before delivery; the other
     * types keep the handler's order.
     */
    private static final Map<Integer, List<String>> SORTABLE_LIST = new HashMap<Integer, List<String>>(2);

    static {
        IDCARD_GUOHUI_KEY.add("issue");
        IDCARD_GUOHUI_KEY.add("start_date");
        IDCARD_GUOHUI_KEY.add("end_date");

        IDCARD_RENXIANG_KEY.add("name");
        IDCARD_RENXIANG_KEY.add("sex");
        IDCARD_RENXIANG_KEY.add("nationality");
        IDCARD_RENXIANG_KEY.add("birth");
        IDCARD_RENXIANG_KEY.add("address");
        IDCARD_RENXIANG_KEY.add("num");

        SORTABLE_LIST.put(15, IDCARD_GUOHUI_KEY);
        SORTABLE_LIST.put(14, IDCARD_RENXIANG_KEY);
    }

    public FrameDetectModel(Context context,int detectType,IDetectCallback callback) {
        mContext = context;
        mCallbackRef = new WeakReference<IDetectCallback>(callback);
        LoggerFactory.getTraceLogger().debug(TAG, "FrameDetectModel init");
        mFactory = new XnnHandlerFactory();
        mXnnHandler = mFactory.getXnnHandler(detectType);

        // With no handler, code 5 is reported synchronously on the calling thread and no worker is
        // started, so later detect calls queue nothing.
        if (mXnnHandler == null) {
            if (callback != null) {
                LoggerFactory.getTraceLogger().debug(TAG, "FrameDetectModel init err:5");
                OCRResult result = new OCRResult();
                result.code = 5;
                result.errMsg = "no xnn handler, please check modelType";
                callback.onResult(result);
            }
            return;
        }

        mModelType = detectType;
        initHandler();
        mWorkHandler.sendMessage(MSG_INIT);
    }

    private boolean checkLicense() {
        boolean valid = LicenceUtils.licenceValid(mContext.getApplicationContext(), Utils.convertModelTypeToLicenseModuleId(mModelType), "1") == 0;
        return valid;
    }

    private void initHandler() {

        mWorkHandler = new WorkHandler(new WorkHandler.Callback() {
            @Override
            public void handleMessage(int msg) {
                switch (msg) {
                    case MSG_INIT:
                        int result;
                        // Init passes a null path list and maps a licence failure to code 8; any
                        // non-zero code is reported, drops a queued run and tears the worker down.
                        if (checkLicense()) {
                            result = mXnnHandler.init(mContext, null);
                        }
                        else {
                            result = 8;
                        }
                        if (result != 0) {
                            notifyFailed(result, "init failed");
                            mWorkHandler.removeMessages(MSG_RUN);
                        }
                        break;
                    case MSG_RUN:
                        handleRun();
                        break;
                    case MSG_RELEASE:
                        // Release runs on the worker thread itself, and quitting its looper drops
                        // any messages still queued behind it.
                        mXnnHandler.release();
                        if (mWorkHandler != null) {
                            mWorkHandler.release();
                        }

                        break;
                }
            }
        });
        mWorkHandler.init();
    }

    private void handleRun() {
        // Reads mMPOCRConfig, which detect set on another thread; the label list goes through
        // DetectUtils before any result is built.
        List<XnnResult.LabelInfo> labelInfoList = mXnnHandler.run(mMPOCRConfig.bitmap,mMPOCRConfig.roi,mMPOCRConfig.rotation,mMPOCRConfig.mirror);

        if (!DetectUtils.validResult(labelInfoList, mModelType, mMPOCRConfig.lowestConfidence)) {
            notifyFailed(9,"result not valid");
            return;
        }

        final IDetectCallback callback = mCallbackRef.get();
        if (callback != null) {

            // Bitmaps are fetched from the handler only while a callback is still alive.
            final Bitmap detectBitmap = mXnnHandler.getRoiBitmap();

            final OCRResult result = new OCRResult();
            result.code = 0;
            result.detectBitmap = mXnnHandler.getResultBitmap();
            result.fullBitmap = detectBitmap;
            result.labels = new ArrayList<OCRResult.LabelInfo>();
            if (labelInfoList != null) {
                List<String> sortableList = SORTABLE_LIST.get(mModelType);
                if (sortableList != null) {
                    sortResultLabels(labelInfoList, sortableList);
                }

                for(XnnResult.LabelInfo labelInfo : labelInfoList) {
                    OCRResult.LabelInfo tem = new OCRResult.LabelInfo();
                    tem.mAccuracy = labelInfo.mAccuracy;
                    tem.mLabel = labelInfo.mLabel;

                    result.labels.add(tem);
                }
            }

            postResultOnUIThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }

        if (mWorkHandler != null) {
            mWorkHandler.sendMessage(MSG_RELEASE);
        }
    }

    /**
     * Sorts in place by each label's mKey position in sortKeys. With the type 14 list, name (0)
     * against sex (1) gives -1, an unlisted key against sex gives 1, and two unlisted keys or a
     * null entry give 0.
     */
    private void sortResultLabels(List<XnnResult.LabelInfo> labelInfoList, final List<String> sortKeys) {
        Collections.sort(labelInfoList, new Comparator<XnnResult.LabelInfo>() {
            @Override
            public int compare(XnnResult.LabelInfo o1, XnnResult.LabelInfo o2) {
                if(o1 == null || o2 == null) {
                    return 0;
                }
                else {
                    int index1 = sortKeys.indexOf(o1.mKey);
                    int index2 = sortKeys.indexOf(o2.mKey);
                    if (index1 >= 0) {
                        if (index1 < index2 || index2 <0) {
                            return -1;
                        }
                    }
                    else {
                        if (index2 >= 0) {
                            return 1;
                        }
                    }
                }
               return 0;
            }
        });
    }

    /**
     * A null config or bitmap is reported as code 5 and also queues the release, which ends the
     * worker.
     */
    public void detect(MPOCRConfig config) {
        if (config == null ||config.bitmap == null) {
            LoggerFactory.getTraceLogger().debug(TAG, "FrameDetectModel init err, param cannot be null");
            notifyFailed(5,"param cannot be null");
            return;
        }
        mMPOCRConfig = config;
        if (mWorkHandler != null) {
            mWorkHandler.sendMessage(MSG_RUN);
        }
    }
    private void postResultOnUIThread(Runnable runnable) {
        // A new main-looper Handler is made for each post, so results always arrive on the UI
        // thread whichever thread produced them.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    private void notifyFailed(final int code, final String msg) {
        postResultOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mCallbackRef != null) {
                    IDetectCallback callback = mCallbackRef.get();
                    if (callback != null) {
                        OCRResult result = new OCRResult();
                        result.code = code;
                        result.errMsg = msg;
                        callback.onResult(result);
                    }
                }
            }
        });
        // The error is posted first and the release queued after it, so the callback still sees
        // the failure while the worker shuts down.
        if (mWorkHandler != null) {
            mWorkHandler.sendMessage(MSG_RELEASE);
        }
    }

}

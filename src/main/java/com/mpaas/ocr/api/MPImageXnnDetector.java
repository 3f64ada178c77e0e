/*
 * Runs an on-device model over single bitmaps, synchronously on the caller's thread. init checks
 * the licence for the model type, picks a handler from XnnHandlerFactory and loads the given model
 * files; runBitmap passes a bitmap to that handler and wraps its labels; destroy releases the
 * handler. Calls are meant to go init, then runBitmap as often as needed, then destroy.
 */
package com.mpaas.ocr.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.mpaas.control.api.LicenceUtils;
import com.mpaas.ocradapter.api.model.Utils;
import com.mpaas.ocrbase.xnn.IXnnHandler;
import com.mpaas.ocrbase.xnn.XnnHandlerFactory;
import com.mpaas.ocrbase.xnn.algorithm.IAlgorithm;
import com.mpaas.ocrbase.xnn.result.XnnResult;

import java.util.List;

public class MPImageXnnDetector {

    IXnnHandler mXnnHandler = null;
    private XnnHandlerFactory xnnHandlerFactory;
    IAlgorithm mAlgorithm;
    
    public MPImageXnnDetector() {
    }
    
    public int init(Context context, int modelType, List<String> modelFilePaths) {

        // A non-zero licence result returns code 8 before any handler is created, so a later
        // runBitmap returns null.
        int licenseResult = LicenceUtils.licenceValid(context.getApplicationContext(), Utils.convertModelTypeToLicenseModuleId(modelType), "1");
        if (licenseResult != 0) {
            return 8;
        }
        xnnHandlerFactory = new XnnHandlerFactory();
        mXnnHandler = xnnHandlerFactory.getXnnHandler(modelType);
   
        int ret = mXnnHandler.init(context, modelFilePaths);

        return ret;
    }
    
    public XnnResult runBitmap(Bitmap bitmap) {

        // Null comes back both before a handler exists and for a null bitmap; otherwise code is
        // set to 0 whatever label list the handler returns.
        if (mXnnHandler == null || bitmap == null) {
            return null;
        }
        List<XnnResult.LabelInfo> labelInfos = mXnnHandler.run(bitmap);
        XnnResult xnnResult = new XnnResult();
        xnnResult.labels = labelInfos;
        xnnResult.code = 0;

        LoggerFactory.getTraceLogger().debug("mpaas_ocr", "MPImageXnnDetector.runBitmap result:" + JSON.toJSONString(xnnResult));

        return xnnResult;
    }
    
    public void destroy() {
        if (mXnnHandler != null) {
            mXnnHandler.release();
        }
    }
}

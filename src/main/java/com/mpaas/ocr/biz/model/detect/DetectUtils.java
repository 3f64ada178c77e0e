/*
 * Decides whether a list of recognized labels is good enough to report. It combines an empty-label
 * rule that depends on the model type with a minimum confidence that every label must reach.
 */
package com.mpaas.ocr.biz.model.detect;

import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.mpaas.ocrbase.xnn.result.XnnResult;

import java.util.List;

class DetectUtils {

    static boolean validResult(List<XnnResult.LabelInfo> results, int modelType, float lowestConfidence) {
        LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult result size:" + (results != null ? results.size() :"null"));
        // A null list always fails. An empty list passes for model types 0 to 2 but fails for the
        // others, because 0 empty labels is >= a size of 0.
        if(results == null) {
            return false;
        }
        boolean passResult = true;
        // model types 0, 1 and 2 reject any empty label
        if(modelType == 0 || modelType == 1 || modelType == 2) {
            for (XnnResult.LabelInfo result : results) {

                if (TextUtils.isEmpty(result.mLabel)) {
                    LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult label is empty return");
                    passResult = false;
                    break;
                }

                // Example with lowestConfidence 0.6: labels (a, 0.9) and (b, 0.5) fail on the
                // second, and the first failure ends the loop.
                if (result.mAccuracy < lowestConfidence) {
                    LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult Result label:" + result.mLabel +
                            " confidence: " + result.mAccuracy + " is lower than lowest confidence:" + lowestConfidence + " abandoned");

                    passResult = false;
                    break;
                }

                LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult Result label:" + result.mLabel + " confidence:" + result.mAccuracy);
            }

        }
        else {
            // For the other model types, empty labels are tolerated unless every label is empty.
            // With lowestConfidence 0.6, ("", 0.9) and (b, 0.7) give 1 empty label out of 2 and
            // pass, while two empty labels fail. A low confidence still fails at once.
            int emptyLabelCount = 0;
            for (XnnResult.LabelInfo result : results) {

                if (TextUtils.isEmpty(result.mLabel)) {
                    LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult label is empty return");
                    emptyLabelCount += 1;
                }
                if (result.mAccuracy < lowestConfidence) {
                    LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult Result label:" + result.mLabel +
                            " confidence: " + result.mAccuracy + " is lower than lowest confidence:" + lowestConfidence + " abandoned");
                    passResult = false;
                    break;
                }
                LoggerFactory.getTraceLogger().debug("mpaas_ocr", "validResult Result label:" + result.mLabel + " confidence:" + result.mAccuracy);

            }
            if (emptyLabelCount >= results.size()){
                passResult = false;
                }

            }
        return passResult;

        }

}

/*
 * Stand-in for the network identity SDK's service (no registry serves it, and the identity app
 * that does the sign-in is not here). It answers once: where the identity app is not installed,
 * a failure with no data; where it is, C0000000 with data made from the request, each field
 * marked so that it can be told apart, and the request's extras handed back.
 */
package cn.wh.auth;

import android.content.Context;
import cn.wh.auth.bean.CheckInstall;
import cn.wh.auth.bean.Result;
import cn.wh.auth.bean.ResultData;
import cn.wh.auth.bean.WParams;

public class WAuthService {
    public static final String VERSION = "1.0.0-standin";

    private final Context context;
    private final WParams params;

    public WAuthService(Context context, WParams params) {
        this.context = context;
        this.params = params;
    }

    public static String getVersion() {
        return VERSION;
    }

    public void getAuthResult(OnCallBack callBack) {
        Result result = new Result();
        if (!CheckInstall.isAppInstalled(context)) {
            result.resultCode = "C0412001";
            result.resultDesc = "Network identity app " + CheckInstall.IDENTITY_APP_PACKAGE + " is not installed";
            callBack.onResult(result);
            return;
        }
        String request = params.orgID + ":" + params.appID + ":" + params.bizSeq + ":" + params.type;
        ResultData data = new ResultData();
        data.idCardAuthData = "idCardAuth:" + request;
        data.certPwdData = "certPwd:" + request;
        data.verifyData = "verify:" + request;
        data.extrasData = params.extras;
        result.resultCode = "C0000000";
        result.resultDesc = "Success";
        result.resultData = data;
        callBack.onResult(result);
    }
}

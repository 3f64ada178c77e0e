/*
 * Stand-in for the network identity SDK's callback (the SDK hands the sign-in to the national
 * network identity app; no registry serves it): it gets the auth outcome once.
 */
package cn.wh.auth;

import cn.wh.auth.bean.Result;

public interface OnCallBack {
    void onResult(Result result);
}

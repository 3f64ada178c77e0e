/*
 * Stand-in for the network identity SDK's auth data (no registry serves the SDK).
 */
package cn.wh.auth.bean;

public class ResultData {
    public String idCardAuthData;
    public String certPwdData;
    public String verifyData;
    public String extrasData;
}

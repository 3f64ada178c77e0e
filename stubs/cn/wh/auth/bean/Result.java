/*
 * Stand-in for the network identity SDK's auth outcome (no registry serves the SDK).
 */
package cn.wh.auth.bean;

public class Result {
    public String resultCode;
    public String resultDesc;
    public ResultData resultData;
}

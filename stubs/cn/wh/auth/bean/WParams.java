/*
 * Stand-in for the network identity SDK's request parameters (no registry serves the SDK).
 */
package cn.wh.auth.bean;

public class WParams {
    public final String orgID;
    public final String appID;
    public final String bizSeq;
    public final int type;
    public final String extras;

    public WParams(String orgID, String appID, String bizSeq, int type) {
        this(orgID, appID, bizSeq, type, null);
    }

    public WParams(String orgID, String appID, String bizSeq, int type, String extras) {
        this.orgID = orgID;
        this.appID = appID;
        this.bizSeq = bizSeq;
        this.type = type;
        this.extras = extras;
    }
}

/*
 * fastjson model of protocol settings: raw Android config JSON, expiry, sample mode, token and
 * type, plus an AndroidClientConfig supplied separately.
 */
package app.biometric;

import com.alibaba.fastjson.annotation.JSONField;

public final class ProtocolConfig {

    @JSONField(name = "androidcfg")
    public String androidCfgJson;

    @JSONField(name = "expireTime")
    public String expireTime;

    @JSONField(name = "sampleMode")
    public int sampleMode;

    @JSONField(name = "token")
    public String token;

    @JSONField(name = "type")
    public int type;

    /**
     * Not bound to a named JSON key here; it is filled through setAndroidClientConfig.
     */
    public AndroidClientConfig androidClientConfig;

    public final AndroidClientConfig getAndroidClientConfig() {
        return androidClientConfig;
    }

    /**
     * Validity depends only on androidClientConfig being set; token and expireTime are not
     * checked.
     */
    public final boolean isValid() {
        return androidClientConfig != null;
    }

    public final void setAndroidClientConfig(AndroidClientConfig config) {
        this.androidClientConfig = config;
    }

}

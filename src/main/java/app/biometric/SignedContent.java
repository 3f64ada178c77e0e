/*
 * fastjson model holding content, its sign string and a parsed protocol config.
 */
package app.biometric;

import com.alibaba.fastjson.annotation.JSONField;

public final class SignedContent {

    @JSONField(name = "content")
    public String content;

    @JSONField(name = "sign")
    public String sign;

    @JSONField(name = "protocolContent")
    public ProtocolConfig protocolContent;

    /**
     * Valid only when protocolContent exists and reports itself valid; content and sign are not
     * checked.
     */
    public final boolean isValid() {
        return this.protocolContent != null && this.protocolContent.isValid();
    }

}

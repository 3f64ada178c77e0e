/*
 * fastjson model pairing a meta section with a blob section.
 */
package app.biometric;

import com.alibaba.fastjson.annotation.JSONField;

public final class PayloadBundle {

    @JSONField(name = "meta")
    public MetaData meta;

    @JSONField(name = "blob")
    public PayloadData blob;

}

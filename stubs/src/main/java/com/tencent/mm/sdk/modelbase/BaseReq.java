/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq), which Maven Central does not serve (the
 * served OpenSDK has the same API under com.tencent.mm.opensdk): a request sent to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();

    /** Whether the request holds what its type needs. */
    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}

/*
 * Receives callbacks from the WeChat Open SDK on top of the shared sign-in entry activity, which
 * it extends and defers to for anything it does not claim. A show-message request from WeChat
 * becomes an ACTION_VIEW intent for ExportHandleActivity, carrying the message's extension string
 * as its URI. Share responses are reported to ShareState and mini-program launch responses open
 * MainActivity. In both of those branches this activity then finishes, so it does not stay on
 * screen.
 */
package cn.sylatec.medicinehelper.wxapi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.sylatec.library.share.ShareState;
import cn.sylatec.medicinehelper.activity.ExportHandleActivity;
import cn.sylatec.medicinehelper.activity.MainActivity;
import cn.sylatec.sso.v2.wxapi.WxEntryActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class WXEntryActivity extends WxEntryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        super.onReq(baseReq);
        // The parent sees every request first. Only a show-message request is forwarded to the
        // export page; every other type just closes this activity.
        switch (baseReq.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                finish();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                // The cast holds because the SDK pairs the COMMAND_SHOWMESSAGE_FROM_WX type with
                // ShowMessageFromWX.Req.
                ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
                handleMessage(req.message);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Send-message and mini-program responses are handled here without calling the parent's
        // onResp. Every other response type is left to the SSO parent.
        int type = baseResp.getType();
        if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            ShareState.onResponse(baseResp);
            finish();
        } else if (type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // 打开app
            MainActivity.start(this);
            finish();
        } else {
            super.onResp(baseResp);
        }
    }

    public void handleMessage(WXMediaMessage message) {
        openExportPage(message);
    }

    private void openExportPage(WXMediaMessage message) {
        Intent exportIntent = new Intent(this, ExportHandleActivity.class);
        exportIntent.setAction(Intent.ACTION_VIEW);
        // With no extension string, the intent is started without a data URI.
        if (message.messageExt != null) {
            Uri uri = Uri.parse(message.messageExt);
            exportIntent.setData(uri);
        }
        startActivity(exportIntent);
        // Finishing right after the launch takes this entry activity off the back stack, so
        // pressing back from the export page does not return to it.
        finish();
    }
}

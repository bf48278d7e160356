/*
 * Base receiver for Xiaomi push events that logs each one, forwards it to hooks for subclasses and
 * reports it through PushTracker. The three SDK callbacks are final, so subclasses only see
 * onRegisterSucceeded, onNotificationArrived and the required onNotificationClicked. Each hook is
 * called before the tracker report.
 */
package cn.sylatec.library.push;

import android.content.Context;
import android.text.TextUtils;

import cn.sylatec.library.push.tracker.PushTracker;
import cn.sylatec.library.push.util.PushLogger;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

public abstract class DXYPushMessageReceiver extends PushMessageReceiver {

    @Override
    public final void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        PushLogger.log("onReceiveRegisterResult" + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        // The register id is the first command argument. It stays null when the list is null or
        // empty, and is still passed on in that case.
        String registerId = null;
        if (arguments != null && arguments.size() > 0) {
            registerId = arguments.get(0);
        }
        if ("register".equals(command)) {
            // Only a "register" command with result code 0 reaches the hook and the tracker. Other
            // commands and failed results are only logged.
            if (miPushCommandMessage.getResultCode() == 0L) {
                onRegisterSucceeded(context, registerId);
                PushTracker.reportRegisterId(context, registerId);
            }
        }
    }

    @Override
    public final void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        PushLogger.log("onNotificationMessageArrived " + miPushMessage.toString());
        onNotificationArrived(context, miPushMessage);
        Map<String, String> extra = miPushMessage.getExtra();
        // With no extra map nothing more happens. A map without a non-empty traceId is logged;
        // otherwise the trace is reported with true, marking arrival.
        if (extra != null) {
            String traceId = extra.get("traceId");
            if (!TextUtils.isEmpty(traceId)) {
                PushTracker.reportTrace(context, traceId, true);
            } else {
                PushLogger.log("onNotificationMessageArrived traceId is null");
            }
        }
    }

    @Override
    public final void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        PushLogger.log("onNotificationMessageClicked" + miPushMessage.toString());
        onNotificationClicked(context, miPushMessage);
        Map<String, String> extra = miPushMessage.getExtra();
        if (extra != null) {
            String traceId = extra.get("traceId");
            if (!TextUtils.isEmpty(traceId)) {
                // The same trace report as for arrival, with false marking a click.
                PushTracker.reportTrace(context, traceId, false);
            } else {
                PushLogger.log("onNotificationMessageClicked traceId is null");
            }
        }
    }

    /**
     * Empty by default. Subclasses override it only when they need arrival events.
     */
    public void onNotificationArrived(Context context, MiPushMessage message) {
    }

    public abstract void onNotificationClicked(Context context, MiPushMessage message);

    /**
     * Empty by default. It runs before the register id is sent to PushTracker.
     */
    public void onRegisterSucceeded(Context context, String registerId) {
    }


}

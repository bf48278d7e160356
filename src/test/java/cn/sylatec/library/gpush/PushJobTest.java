package cn.sylatec.library.gpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.sylatec.library.upush.xiaomi.DXYMiPushReceiver;

import com.igexin.sdk.message.GTTransmitMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push: the Getui host hands the app a client id and a pass-through message; the message reaches the
 * app's GPushReceiver, whose click intent comes back as a click. A MiPush notification click reaches
 * the same click handler.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /** Plays the app's receiver (mh.push.DrugsPushReceiver): shows nothing, remembers what it got. */
    static class AppReceiver extends GPushReceiver {
        final List<String> received = new ArrayList<>();
        final List<String> clicked = new ArrayList<>();
        Intent clickIntent;

        @Override
        public void onReceiveMessage(Context context, String payload, Intent clickIntent) {
            received.add(payload);
            this.clickIntent = clickIntent;
        }

        @Override
        public void onClickMessage(Context context, String payload) {
            clicked.add(payload);
        }
    }

    private Application app;
    private AppReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        receiver = new AppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(app.getPackageName() + ".GPUSH_RECEIVE_MESSAGE");
        filter.addAction(app.getPackageName() + ".GPUSH_CLICK_MESSAGE");
        app.registerReceiver(receiver, filter);
    }

    @Test
    public void getuiRegistersThenMessageBecomesClick() throws Exception {
        // the app's start (MyApplication) has already initialised push
        String cid = PushHelper.getClientId(app);
        assertNotNull(cid);
        // the host starts the app's push service, then hands the client id to the intent service
        assertEquals(DXYGPushService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent toIntentService = shadowOf(app).getNextStartedService();
        assertEquals(DXYGPushUniformService.class.getName(), toIntentService.getComponent().getClassName());

        DXYGPushUniformService service = Robolectric.setupService(DXYGPushUniformService.class);
        service.onReceiveClientId(app, cid);
        assertEquals(cid, PushHelper.clientId);

        GTTransmitMessage msg = new GTTransmitMessage();
        msg.setPayload("{\"title\":\"新药上市\",\"text\":\"点击查看\",\"MESSAGE_TYPE\":\"3\",\"ID\":\"91610\",\"traceId\":\"t-1\"}"
                .getBytes("UTF-8"));
        service.onReceiveMessageData(app, msg);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, receiver.received.size());
        assertEquals("3", new JSONObject(receiver.received.get(0)).getString("MESSAGE_TYPE"));
        // the notification's click broadcasts the click intent the receiver was handed
        app.sendBroadcast(receiver.clickIntent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(receiver.received, receiver.clicked);
    }

    @Test
    public void miPushClickReachesTheSameHandler() throws Exception {
        MiPushMessage message = new MiPushMessage();
        message.setTitle("指南更新");
        Map<String, String> extra = new HashMap<>();
        extra.put("MESSAGE_TYPE", "4");
        extra.put("ID", "2747");
        message.setExtra(extra);
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message)
                .putExtra(PushMessageReceiver.EXTRA_TYPE, "clicked");

        new DXYMiPushReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, receiver.clicked.size());
        JSONObject payload = new JSONObject(receiver.clicked.get(0));
        assertEquals("指南更新", payload.getString("title"));
        assertEquals("4", payload.getString("MESSAGE_TYPE"));
        assertEquals("2747", payload.getString("ID"));
    }

    @Test
    public void clickOnPayloadWithANullTypeOpensTheIndex() {
        // the app's own receiver (mh.push.DrugsPushReceiver) handles the click of a push whose type is a JSON null
        Intent click = new Intent(app.getPackageName() + ".GPUSH_CLICK_MESSAGE").setPackage(app.getPackageName())
                .putExtra("gpush", "{\"title\":\"t\",\"MESSAGE_TYPE\":null,\"ID\":null}");
        app.sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dxy-drugs://index", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void payloadWithoutContentIsDropped() {
        // an empty payload never reaches the app; a click in a new process (no send yet) still matches
        Intent empty = new Intent(app.getPackageName() + ".GPUSH_RECEIVE_MESSAGE").putExtra("gpush", "");
        receiver.onReceive(app, empty);
        Intent click = new Intent(app.getPackageName() + ".GPUSH_CLICK_MESSAGE").putExtra("gpush", "{\"title\":\"t\"}");
        receiver.onReceive(app, click);
        assertEquals(0, receiver.received.size());
        assertEquals(1, receiver.clicked.size());
    }
}

/*
 * Checks the payment bridges from Unity. Each request starts a pay activity, which answers with a
 * JSON string sent through UnitySendMessage to the object and method Unity named, then finishes.
 * Also covers WXEntryActivity passing intents to a registered api and handler.
 */
package com.zalribex.pdk3D;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.zalribex.Unity;
import com.zalribex.pdk3D.aliapi.AliPayActivity;
import com.zalribex.pdk3D.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Activity unity;

    @Before
    public void startUnity() {
        unity = Unity.start(new Intent()).get();
    }

    @Test
    public void alipayAnswersUnpaidAndCloses() throws Exception {
        // onReq takes the order string, the Unity object and the method. Under test the pay
        // activity reports 6001 with a cancel message.
        assertTrue(AliPayActivity.onReq("order=1", "Shop", "OnAliPay"));
        Activity pay = Unity.startNext(unity).get();
        // awaitMessage is used because this answer is sent from another thread.
        JSONObject json = sent("Shop.OnAliPay: ", Unity.awaitMessage());
        assertEquals("6001", json.getString("errCode"));
        assertEquals("用户中途取消", json.getString("errStr"));
        assertTrue(pay.isFinishing());
    }

    /** The JSON that reached {@code target} in the first message sent to Unity. */
    private static JSONObject sent(String target, String messages) throws Exception {
        // The log holds "object.method: json" lines; the JSON is read from the first line after
        // the prefix.
        assertTrue(messages, messages.startsWith(target));
        return new JSONObject(messages.substring(target.length()).split("\n")[0]);
    }

    /**
     * onReq's last argument names the activity class to start for the pay step.
     */
    private static final String PAY_ACTIVITY = "com.zalribex.pdk3D.wxapi.WXPayEntryActivity";

    @Test
    public void wechatPayResponseReachesUnity() throws Exception {
        // Installing the wallet package makes the app count as present; without it the request is
        // answered with 400, as the next test shows.
        Unity.install(unity, "com.tencent.mm", 1);
        com.zalribex.pay.wxapi.WXPayEntryActivity.onReq("wxapp", "p1", "prepay-7", "n", "1700000000", "s", "Shop", "OnWxPay", PAY_ACTIVITY);
        ActivityController<? extends Activity> pay = Unity.startNext(unity);
        assertEquals(PAY_ACTIVITY, pay.get().getClass().getName());
        // The pay activity starts another activity for the request. Feeding that intent back
        // through newIntent plays the answer returning, which reaches Unity with errCode -2 and
        // the prepayId echoed.
        Intent answer = shadowOf(pay.get()).getNextStartedActivity();
        pay.newIntent(answer);
        JSONObject json = sent("Shop.OnWxPay: ", Unity.messages());
        assertEquals(-2, json.getInt("errCode"));
        assertEquals("prepay-7", json.getString("prepayId"));
        assertTrue(pay.get().isFinishing());
        assertEquals("test invoke android from unity.", com.zalribex.pay.wxapi.WXPayEntryActivity.test());
    }

    @Test
    public void wechatMissingGives400AndARefusedSend500() throws Exception {
        com.zalribex.pay.wxapi.WXPayEntryActivity.onReq("wxapp", "p1", "prepay-8", "n", "1700000000", "s", "Shop", "OnWxPay", "com.zalribex.ltddz.wxapi.WXPayEntryActivity");
        Activity pay = Unity.startNext(unity).get();
        assertEquals("400", sent("Shop.OnWxPay: ", Unity.messages()).getString("errCode"));
        assertTrue(pay.isFinishing());

        Unity.install(unity, "com.tencent.mm", 1);
        // A null app id makes the send fail, answered with 500 and an unknown-error message.
        // endsWith is used because the log still holds the earlier 400 line.
        com.zalribex.pay.wxapi.WXPayEntryActivity.onReq(null, "p1", "prepay-9", "n", "1700000000", "s", "Shop", "OnWxPay", PAY_ACTIVITY);
        assertTrue(Unity.startNext(unity).get().isFinishing());
        assertTrue(Unity.messages().endsWith("Shop.OnWxPay: {\"errCode\":\"500\",\"errStr\":\"未知错误\"}\n"));
    }

    @Test
    public void wechatEntryRelaysOnlyAfterLaunchForResp() {
        List<String> handled = new ArrayList<>();
        // The proxy api answers only handleIntent: it records the intent's code extra, then calls
        // onResp and onReq on the handler it was given. Every other method returns null.
        IWXAPI api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            if (!method.getName().equals("handleIntent")) return null;
            handled.add(((Intent) args[0]).getStringExtra("code"));
            ((IWXAPIEventHandler) args[1]).onResp(new SendAuth.Resp());
            ((IWXAPIEventHandler) args[1]).onReq(new SendAuth.Req());
            return true;
        });
        List<Object> relayed = new ArrayList<>();
        IWXAPIEventHandler handler = new IWXAPIEventHandler() {
            @Override public void onReq(BaseReq req) { relayed.add(req); }
            @Override public void onResp(BaseResp resp) { relayed.add(resp); }
        };

        // Before launchForResp registers an api and handler, the entry activity hands nothing on,
        // so the dropped code is never recorded.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("code", "dropped")).setup();
        assertTrue(handled.isEmpty());

        assertTrue(WXEntryActivity.launchForResp(1, api, handler));
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("code", "a")).setup();
        assertTrue(entry.get().isFinishing());
        // Both onCreate and onNewIntent forward their intent. Each forwards one response and then
        // one request, giving four relayed objects.
        entry.newIntent(new Intent().putExtra("code", "b"));
        assertEquals(List.of("a", "b"), handled);
        assertEquals(4, relayed.size());
        assertTrue(relayed.get(0) instanceof SendAuth.Resp);
        assertTrue(relayed.get(1) instanceof SendAuth.Req);

        WXMediaMessage msg = new WXMediaMessage();
        byte[] thumb = {1, 2, 3};
        // setThumb stores the given array itself, not a copy.
        WXEntryActivity.setThumb(msg, thumb);
        assertSame(thumb, msg.thumbData);
    }
}

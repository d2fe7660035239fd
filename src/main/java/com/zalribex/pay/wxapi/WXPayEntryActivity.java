/*
 * Runs one WeChat payment per launch and reports the outcome to Unity. Unity calls the static
 * onReq, which stores the callback target and a prepared PayReq in static fields and then starts
 * the activity class it is given. That activity's onCreate takes the pending request, creates and
 * registers the API, checks the client, and sends the request. Results reach onResp through
 * handleIntent and are sent back as JSON with UnitySendMessage. Because state passes through
 * static fields, onReq must run before the activity is created.
 */
package com.zalribex.pay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created only in onCreate when a request is pending; onNewIntent relies on it already
     * existing.
     */
    private static IWXAPI api;
    /**
     * Unity object name and method name that receive every JSON result; onReq sets them and
     * nothing clears them.
     */
    private static String s_callbackObj;
    private static String s_callbackFunc;
    /**
     * Pending request, read once in onCreate and then set to null, so a later recreation of the
     * activity does not send it again.
     */
    private static PayReq s_req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a launch that follows onReq carries a request; any other launch does nothing beyond
        // the base onCreate.
        if(s_req != null) {
            api = WXAPIFactory.createWXAPI(this, s_req.appId);

            // Lets the SDK inspect the launch intent and call back onReq or onResp on this handler
            // if the intent carries a message.
            api.handleIntent(getIntent(), this);
            api.registerApp(s_req.appId);

            // Both checks must pass; otherwise error 400 is sent to Unity and the activity closes
            // without sending anything.
            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                boolean result = api.sendReq(s_req);
                Log.i("wechat send req :", String.valueOf(result));
                // A false return sends error 500 and closes; on true the activity stays open to
                // wait for the response.
                if(!result) {
                    callbackForError(500, "未知错误");
                    finish();
                }
            } else {
                callbackForError(400, "微信未安装或版本太低！");
                finish();
            }
            // Cleared on every branch, whether the send succeeded or not.
            s_req = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the one that carries the result.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Stores the callback target first, so errors reported later from onCreate reach the same
     * Unity method. packageValue is always "Sign=WXPay". A resp_activity such as
     * "com.zalribex.pdk3D.wxapi.WXPayEntryActivity" starts that subclass. If Class.forName fails,
     * the trace is printed, s_req stays set, and the method still returns true.
     */
    public static boolean onReq(String appid, String partnerid, String prepayid, String noncestr, String timestamp, String sign, String callback_obj, String callback_func, String resp_activity) {
        try {
            s_callbackObj = callback_obj;
            s_callbackFunc = callback_func;
            PayReq tempReq = new PayReq();
            tempReq.appId = appid;
            tempReq.partnerId = partnerid;
            tempReq.prepayId = prepayid;
            tempReq.packageValue = "Sign=WXPay";
            tempReq.nonceStr = noncestr;
            tempReq.timeStamp = timestamp;
            tempReq.sign = sign;
            s_req = tempReq;

            Class<?> respActivity = Class.forName(resp_activity);
            Intent intent = new Intent(UnityPlayer.currentActivity, respActivity);
            UnityPlayer.currentActivity.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onResp(BaseResp resp) {
        try{
            // Other response types send nothing, but the finally block still closes the activity.
            if (resp.getType() == 5) { // pay response

                PayResp payResp = (PayResp) resp;
                JSONObject jsonObject = new JSONObject();
                // errCode is placed as a JSON number here, whereas callbackForError writes it as a
                // string.
                jsonObject.put("errCode", payResp.errCode);
                jsonObject.put("errStr", payResp.errStr);
                jsonObject.put("extData", payResp.extData);
                jsonObject.put("openId", payResp.openId);
                jsonObject.put("prepayId", payResp.prepayId);
                jsonObject.put("returnKey", payResp.returnKey);
                jsonObject.put("transaction", payResp.transaction);

                Log.i("wechat pay resp:", jsonObject.toString());

                UnityPlayer.UnitySendMessage(s_callbackObj, s_callbackFunc, jsonObject.toString());
            }
        }
        catch(Exception e) {
            Log.i("wechat resp error:", e.getMessage());
            callbackForError(1221, e.getMessage());
        }
        finally {
            // Runs in every case, so each response ends the activity.
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i("wechat onreq:", "not implement.");
    }

    protected void callbackForError(int errCode, String errStr) {
        // Builds JSON by concatenation. For example, (400, msg) gives
        // {"errCode":"400","errStr":"msg"}, with msg inserted as is.
        String json = "{\"errCode\":\"" + errCode + "\",\"errStr\":\"" + errStr + "\"}";
        UnityPlayer.UnitySendMessage(s_callbackObj, s_callbackFunc, json);
    }

    public static String test() {
        // Returns a fixed string with no side effects.
        return "test invoke android from unity.";
    }
}

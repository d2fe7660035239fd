/*
 * Runs one Alipay payment and sends the outcome to Unity. Unity calls the static onReq, which
 * stores the order string and callback target in static fields and starts this activity. onCreate
 * passes the pending order to requestPay and clears it. requestPay runs PayTask.payV2 on a new
 * thread and posts the result back to the UI thread, where handleResult sends JSON to Unity and
 * closes the activity.
 */
package com.zalribex.pdk3D.aliapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPayActivity extends Activity {

    /**
     * Pending order, read once in onCreate and then set to null, so recreating the activity does
     * not pay again.
     */
    private static String s_orderInfo;
    private static String s_callbackObj;
    private static String s_callbackFunc;

    /**
     * Always returns true. Storing the static fields before startActivity ensures onCreate sees
     * them.
     */
    public static boolean onReq(String orderInfo, String callbackObj, String callbackFunc) {
        s_orderInfo = orderInfo;
        s_callbackObj = callbackObj;
        s_callbackFunc = callbackFunc;
        Intent intent = new Intent(UnityPlayer.currentActivity, AliPayActivity.class);
        UnityPlayer.currentActivity.startActivity(intent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(s_orderInfo != null) {
            requestPay(s_orderInfo);
            // Cleared right after the pay thread starts; requestPay keeps its own reference to the
            // order.
            s_orderInfo = null;
        }
        else {
            // A recreated instance has no order; the first instance's pay thread still reports
            // the result, so this one closes.
            finish();
        }
    }

    private void requestPay(final String orderInfo) {
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(AliPayActivity.this);
                final Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("alipay", result.toString());
                // handleResult runs on the UI thread, which is also where it calls finish.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleResult(result);
                    }
                });
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * errCode carries resultStatus as a string, for example "9000". A key missing from the map
     * yields null, and put with a null value leaves that field out of the JSON.
     */
    private void handleResult(Map<String, String> result) {
        String resultStatus = result.get("resultStatus"); // 返回码
        String memo = result.get("memo"); // 返回码对应的解释信息
        String extData = result.get("result"); // 成功时订单的详细信息（JSON）
        Log.i("alipay", resultStatus);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errCode", resultStatus);
            jsonObject.put("errStr", memo);
            jsonObject.put("extData", extData);
            UnityPlayer.UnitySendMessage(s_callbackObj, s_callbackFunc, jsonObject.toString());
        }
        catch (JSONException e) {
            // Sends error 1221 if building the JSON fails; the activity still closes below.
            callbackForError(1221, e.getMessage());
        }
        if (TextUtils.equals(resultStatus, "9000")) { // 成功

        }
        else { // 失败

        }
        // Reached after either callback path, so each payment result ends the activity.
        finish();
    }

    private void callbackForError(int errCode, String errStr) {
        // Same format as the WeChat error callback, for example (1221, msg) gives
        // {"errCode":"1221","errStr":"msg"}.
        String json = "{\"errCode\":\"" + errCode + "\",\"errStr\":\"" + errStr + "\"}";
        UnityPlayer.UnitySendMessage(s_callbackObj, s_callbackFunc, json);
    }
}

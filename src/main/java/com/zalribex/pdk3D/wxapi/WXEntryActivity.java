/*
 * Relays WeChat SDK callbacks to a handler supplied elsewhere. launchForResp stores an IWXAPI and
 * a handler in static fields. Each intent that reaches this activity in onCreate or onNewIntent is
 * passed to that API with this activity as the handler, and onReq and onResp forward to the stored
 * handler. Without a prior launchForResp, intents are ignored. onCreate closes the activity
 * straight away.
 */
package com.zalribex.pdk3D.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static IWXAPI api;
    private static IWXAPIEventHandler eventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(api != null) {
            api.handleIntent(getIntent(), this);
        }
        finish();
    }

    /**
     * Only stores the two references and always returns true; nothing is launched here.
     */
    public static boolean launchForResp(int reqType, IWXAPI auth2API, IWXAPIEventHandler resultHandler) {
        api = auth2API;
        eventHandler = resultHandler;
        return true;
    }

    public static void setThumb(WXMediaMessage msg, byte[] thumb) {
        // Assigns the given array directly as the message's thumbnail data.
        msg.thumbData = thumb;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Guarded like onCreate, so an intent arriving before launchForResp is dropped.
        if(api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Each callback is dropped when no handler has been stored.
        if (eventHandler != null) {
            eventHandler.onReq(baseReq);
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (eventHandler != null) {
            eventHandler.onResp(baseResp);
        }
    }
}

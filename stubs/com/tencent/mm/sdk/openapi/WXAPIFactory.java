/*
 * Stand-in for the old WeChat SDK's factory (a billing service, not rebuilt). Its API looks for
 * the WeChat package on the device, and answers every pay request of a registered app unpaid:
 * the calling activity is sent an intent carrying a PayResp with errCode -2 (cancelled), which
 * handleIntent turns into onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Pay requests never leave the app: sendReq writes the private stub.wxapi extras, and only
 * handleIntent of an API from this factory reads them.
 */
public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_TYPE = "stub.wxapi.type";
    private static final String EXTRA_ERR_CODE = "stub.wxapi.errCode";
    private static final String EXTRA_ERR_STR = "stub.wxapi.errStr";
    private static final String EXTRA_PREPAY_ID = "stub.wxapi.prepayId";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq) || registeredAppId == null
                        || !registeredAppId.equals(((PayReq) req).appId)) {
                    return false;
                }
                // Unlike the WeChat SDK, which opens WeChat and replies through the app's
                // WXPayEntryActivity, the reply restarts the caller's own activity class.
                Intent result = new Intent(context, context.getClass());
                result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                result.putExtra(EXTRA_TYPE, req.getType());
                result.putExtra(EXTRA_ERR_CODE, -2);
                result.putExtra(EXTRA_ERR_STR, "用户取消");
                result.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                context.startActivity(result);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}

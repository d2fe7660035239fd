/*
 * Subclasses the shared pay entry activity unchanged, so it can be started under this package.
 */
package com.zalribex.pdk3D.wxapi;

public class WXPayEntryActivity extends com.zalribex.pay.wxapi.WXPayEntryActivity {
}

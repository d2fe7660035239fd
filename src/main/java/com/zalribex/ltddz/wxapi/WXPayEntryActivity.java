/*
 * Subclasses the shared pay entry activity unchanged, so it can be started under this package.
 */
package com.zalribex.ltddz.wxapi;

public class WXPayEntryActivity extends com.zalribex.pay.wxapi.WXPayEntryActivity {
}

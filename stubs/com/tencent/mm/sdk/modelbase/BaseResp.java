/*
 * Stand-in for the old WeChat SDK's response base class (billing service, not rebuilt).
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String openId;
    public String transaction;

    public abstract int getType();
}

/*
 * Declares an empty subclass of WXCallbackActivity, so every behaviour comes from that inherited
 * class.
 */
package com.quatazo.luban.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}

/*
 * Receives the WeChat SDK's payment result and reports it to the user. init_gb shows the layout,
 * builds the IWXAPI and passes the launching intent to handleIntent, which calls back onReq or
 * onResp. onNewIntent repeats this for a later intent, so it relies on api already being built by
 * init_gb. onResp reacts only to responses of type 5, toasts success or failure, clears
 * Session.JE_WX and Session.JID and closes the activity.
 */
package com.quatazo.luban.wxapi;

import android.content.Intent;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quatazo.luban.R;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity;

public class WXPayEntryActivity extends Wc_Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 微信支付结果
		if (resp.getType() == 5) {
			// Any nonzero errCode counts as failure; only zero is success, and both branches clear
			// the same session fields.
			if (resp.errCode != 0) {
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				Session.JE_WX = null;
				Session.JID = null;
				finish();
			} else {
				Toast.makeText(WXPayEntryActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				Session.JE_WX = null;
				Session.JID = null;
				finish();
			}
		}
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}

	@Override
	protected void init_gb() {
		Set_Main_info(R.layout.wx_fk);
		Hidden_top();
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		api.handleIntent(getIntent(), this);
	}
}

// Stand-in for WeChat pay (a billing service, not rebuilt): every intent it handles is answered with a
// pay response (type 5) that is unpaid (errCode -2, cancelled); only a test's own call to
// setNextPaid makes the next answer paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
	private static boolean nextPaid;

	/** For tests only. */
	public static void setNextPaid() {
		nextPaid = true;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			// Unlike the SDK, the intent is never read: every call answers a pay response.
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				BaseResp resp = new BaseResp(5, nextPaid ? 0 : -2);
				nextPaid = false;
				handler.onResp(resp);
				return true;
			}
		};
	}
}

// Stand-in for the Umeng social SDK's WeChat callback activity (no registry serves it): a plain
// stand-in that, like a callback with nothing to hand on, closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

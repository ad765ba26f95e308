/*
 * Shows the about screen with the installed version. Tapping the check button runs the version
 * check on a thread whose result goes to a Rread_bbh_handler. The dialog's left button opens the
 * update page when the dialog is tagged update.
 */
package com.quatazo.luban;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quatazo.order.Read_bbh_th;
import com.quatazo.order.Rread_bbh_handler;
import com.quatazo.ui.Wc_Activity;

/**
 * 关于我们
 */
public class gywm extends Wc_Activity {
	private Rread_bbh_handler bh;

	@Override
	protected void init_gb() {
		Set_tit_txt("关于我们");
		Set_Main_info(R.layout.gywm);
		((TextView) findViewById(R.id.gywm_bbh)).setText("版本：" + getVersion2());
		bh = new Rread_bbh_handler(this);
		bh.IFTS = true;
		findViewById(R.id.gywm_gx).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Open_Wint();
				// 手动检查更新
				new Read_bbh_th() {
					{
						// The instance initializer hands the handler to the thread before start(),
						// so run() has somewhere to report.
						lh = bh;
					}

					@Override
					protected boolean read_net_type() {
						NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
								.getActiveNetworkInfo();
						return info != null && info.isAvailable();
					}
				}.start();
			}
		});
	}

	@Override
	protected void dhk_l_onc() {
		// Only a dialog tagged "update" opens the update page; either button closes the dialog.
		if ("update".equals(tag)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://update.example/djb/djb_yz.jsp")));
		}
		Close_dhk();
	}

	@Override
	protected void dhk_r_onc() {
		Close_dhk();
	}
}

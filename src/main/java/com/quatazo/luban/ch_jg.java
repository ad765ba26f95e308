/*
 * Lets the user edit a minimum and maximum price and a price mode, then returns them to the
 * caller. init_gb prefills the fields from the "jgtag", "minv" and "maxv" extras. The radio group
 * switches jgtag between "1" (total price) and "2" (per square metre) and relabels both unit
 * views. The save button checks that both fields are filled before returning the values with
 * RESULT_OK; validation messages go through input_hh as toasts.
 */
package com.quatazo.luban;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.ui.Wc_Activity;

import java.lang.ref.WeakReference;

public class ch_jg extends Wc_Activity {
	private input_hh lh;
	private EditText min,max;
	private String minv,maxv;
	private TextView minz,maxz;
	/**
	 * The default "1" is replaced in init_gb by the Intent extra, which is null when the caller
	 * omits it.
	 */
	private String jgtag="1";
	private RadioGroup jtch;
	
	@Override
	protected void init_gb() {
		Set_tit_txt("价格设置");
		Set_Main_info(R.layout.yxt_jg);
		lh=new input_hh(this);
		min=(EditText) findViewById(R.id.min);
		max=(EditText) findViewById(R.id.max);
		minz=(TextView) findViewById(R.id.minz);
		maxz=(TextView) findViewById(R.id.maxz);
		
		jgtag=(String) this.getIntent().getSerializableExtra("jgtag");
		minv=(String) this.getIntent().getSerializableExtra("minv");
		maxv=(String) this.getIntent().getSerializableExtra("maxv");
		min.setText(minv);
		max.setText(maxv);
		jtch=(RadioGroup) findViewById(R.id.jtch);
		jtch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButtonTemp = (RadioButton) findViewById(checkedId);
				String str= radioButtonTemp.getText().toString();
				// The mode is chosen by comparing the button's visible text, so any label other
				// than the exact total-price text selects mode "2".
				if("总价".equals(str)){
					jgtag="1";
					minz.setText("总价");
					maxz.setText("总价");
				}else{
					jgtag="2";
					minz.setText("每平米");
					maxz.setText("每平米");
				}
			}
		});
		
		Set_RB(R.drawable.save_ico, new View.OnClickListener() {
			public void onClick(View v) {
				minv=min.getText().toString();
				maxv=max.getText().toString();
				// Only emptiness is checked; the text is returned as typed, without numeric
				// parsing or comparing min with max.
				if(minv==null||"".equals(minv)){
					lh.sendMessage(lh.obtainMessage(1,"请输入最小值"));
				}else if(maxv==null||"".equals(maxv)){
					lh.sendMessage(lh.obtainMessage(1,"请输入最大值"));
				}else{
					Intent intent = new Intent();
					// The result extras reuse the keys read in init_gb, so a caller can pass them
					// straight back on the next launch.
					intent.putExtra("jgtag",jgtag);
					intent.putExtra("minv",minv);
					intent.putExtra("maxv",maxv);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * The handler is static and holds the activity weakly, so a queued message does not keep a
	 * closed screen alive; if the activity is gone, the message is dropped.
	 */
	protected static class input_hh extends Handler {

		private final WeakReference<ch_jg> activityRef; // 声明成弱引用的形式

		public input_hh(ch_jg activity) {
			activityRef = new WeakReference<ch_jg>(activity); // 实例化弱引用
		}

		@Override
		public void handleMessage(Message msg) {
			ch_jg activity = activityRef.get(); // 获得当前外部类的实例引用。
			if (activity != null) { // 当实例不为空时，才更新UI
				int tag = msg.what;
				String txt = (String) msg.obj;
				// The wait indicator is dismissed before any code is handled, and only code 1 is
				// acted on.
				activity.Closs_Wint();
				if (tag == 1) {
					Toast t = Toast.makeText(activity, txt, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}
	};

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}
}

/*
 * Lets the user pick a date and returns year, zero-based month and day to the caller. It starts
 * from the "date" extra written as year-month-day and falls back to getNowtimeTwo when that is
 * empty or does not split into three parts. The picker's listener keeps y, m and d current, and
 * the save button returns them.
 */
package com.quatazo.luban;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import com.quatazo.ui.Wc_Activity;

public class date_ch extends Wc_Activity {
	private DatePicker date;
	private int y,m,d;
	
	@Override
	protected void init_gb() {
		String tit=(String) this.getIntent().getSerializableExtra("tit");
		Set_tit_txt(tit);
		Set_Main_info(R.layout.date_ch);
		
		date=(DatePicker) findViewById(R.id.date);
		date.setCalendarViewShown(false);
		//初始化现有时间
		String dd=(String) this.getIntent().getSerializableExtra("date");
		if(dd==null||"".equals(dd)){
			dd=getNowtimeTwo();
		}
		String[] arr=dd.split("-");
		// Only the number of parts is checked; a non-numeric part makes parseInt throw.
		if(arr.length!=3){
			arr=getNowtimeTwo().split("-");
		}
		y=Integer.parseInt(arr[0]);
		// DatePicker months are zero-based, so month text 5 becomes 4 here.
		m=Integer.parseInt(arr[1])-1;
		d=Integer.parseInt(arr[2]);
		date.init(y, m, d, new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				y=year;
				m=monthOfYear;
				d=dayOfMonth;
			}
		});
		Set_RB(R.drawable.save_ico, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("yy", y);
				// The month is returned zero-based, exactly as the picker reports it.
				intent.putExtra("mm", m);
				intent.putExtra("dd", d);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}

}

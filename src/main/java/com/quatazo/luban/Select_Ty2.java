/*
 * Shows a list of choices fetched from a server and, when one is tapped, posts the chosen value to
 * a table-update endpoint and closes with a result. init_gb reads the request settings from the
 * launching Intent, builds a vertical container and starts Read_th. Read_th downloads JSON on a
 * background thread and reports to handler_Read by message code; code 99 turns each array entry
 * into a clickable row. Tapping a row stores its key and value and starts sub_th, whose outcome
 * (88 or 89) sets the activity result and finishes. The json field is written by both threads and
 * read on the main thread only after message 99.
 */
package com.quatazo.luban;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.bean.Json_bean;
import com.quatazo.ui.Wc_Activity;
import com.quatazo.web.WebTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Select_Ty2 extends Wc_Activity {
	/**
	 * return_v holds the placeholder label until a row is tapped, after which both fields hold the
	 * parts parsed from that row's tag.
	 */
	protected String return_v="请选择",return_k="";
	protected Json_bean json;
	protected LinearLayout Main;
	protected String url,params,params_k,params_v;
	/**
	 * These are passed unchanged into the update request, except s_lievalue, which is replaced
	 * there by the tapped row's value.
	 */
	private String s_table,s_liename,s_lievalue,s_liestype,s_keyname,s_keyvalue,s_keytype;
	
	@Override
	protected void init_gb() {
		String tit=(String) this.getIntent().getSerializableExtra("tit");
		// The "url" extra is only a path, appended to the fixed server base.
		url="http://203.0.113.1:8080/"+this.getIntent().getSerializableExtra("url");
		s_table=(String) this.getIntent().getSerializableExtra("s_table");
		s_liename=(String) this.getIntent().getSerializableExtra("s_liename");
		s_lievalue=(String) this.getIntent().getSerializableExtra("s_lievalue");
		s_liestype=(String) this.getIntent().getSerializableExtra("s_liestype");
		s_keyname=(String) this.getIntent().getSerializableExtra("s_keyname");
		s_keyvalue=(String) this.getIntent().getSerializableExtra("s_keyvalue");
		s_keytype=(String) this.getIntent().getSerializableExtra("s_keytype");
		params=(String) this.getIntent().getSerializableExtra("params");//json返回的数组参数
		params_v=(String) this.getIntent().getSerializableExtra("params_v");//json返回的数组参数的value字段对应的json对象字段
		params_k=(String) this.getIntent().getSerializableExtra("params_k");//json返回的数组参数的key字段对应的json对象字段

		// handler_Read adds rows to this container later, so it must exist before Read_th starts.
		Main=new LinearLayout(this);
		Main.setOrientation(LinearLayout.VERTICAL);
		Set_tit_txt(tit);
		Set_Main_info(Main);
		
		// The wait indicator is dismissed by handler_Read on whatever message arrives first.
		Open_Wint();
		Read_th rm=new Read_th();
		rm.start();
	}

	@Override
	protected void black() {
		finish();
	}

	@Override
	protected void dhk_l_onc() {
	}

	@Override
	protected void dhk_r_onc() {
	}

	
	/**
	 * Every outcome becomes a message: 1 when there is no network, 2 with text for a server or
	 * transport failure, and 99 when field "r" equals "0".
	 */
	protected class Read_th extends Thread {
		public void run(){
			ConnectivityManager cManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);     
			NetworkInfo info = cManager.getActiveNetworkInfo();  
			if (info != null && info.isAvailable()) { 
				WebTool wt=new WebTool();
				try {
					// The POST carries no parameters; the whole query is in url.
					String re= wt.inputStream2String(wt.doPost(url, null, null));
					json=new Json_bean(re);
					if("0".equals(json.getString("r"))){//成功
						handler_Read.sendMessage(handler_Read.obtainMessage(99));
					}else{//失败
						// On failure the server's "r" value itself becomes the toast text.
						handler_Read.sendMessage(handler_Read.obtainMessage(2,json.getString("r")));
					}
				} catch (Exception e) { 
					Log.e("e", e.toString());
					handler_Read.sendMessage(handler_Read.obtainMessage(2,"获取信息失败，请检查网络"));
				}
			} else { 
				handler_Read.sendMessage(handler_Read.obtainMessage(1));
			}
		}
	}
	
	
	/**
	 * Codes 1 and 2 only toast, 88 and 89 toast and finish with a result, and 99 builds the list;
	 * any other code only closes the wait indicator.
	 */
	protected Handler  handler_Read=new Handler(){
		@Override  
		public void handleMessage(Message msg) {  
			super.handleMessage(msg);  
			int tag = msg.what;
			String txt = (String) msg.obj;
			Closs_Wint();
			if(tag==1){
				Toast t= Toast.makeText(Select_Ty2.this, "网络未连接……", Toast.LENGTH_SHORT);   
				t.show();
			}else if(tag==2){
				Toast t= Toast.makeText(Select_Ty2.this, txt, Toast.LENGTH_SHORT);   
				t.show();
			}else if(tag==88){
				Toast t= Toast.makeText(Select_Ty2.this, txt, Toast.LENGTH_SHORT);   
				t.show();
				Select_Ty2.this.setResult(RESULT_OK);
				Select_Ty2.this.finish();
			}else if(tag==89){
				Toast t= Toast.makeText(Select_Ty2.this, txt, Toast.LENGTH_SHORT);   
				t.show();
				// The value 1 is a custom result code, distinct from RESULT_OK, so the caller can
				// tell a failed update apart.
				Select_Ty2.this.setResult(1);
				Select_Ty2.this.finish();
			}else if(tag==99){
				// A null array is handled by the loop condition, leaving the list empty.
				ArrayList<JSONObject> Get_Arr = json.Get_Arr(params);
				for(int i = 0; Get_Arr != null && i < Get_Arr.size(); i++){
					JSONObject tj=Get_Arr.get(i);
					View select=Read_XML(R.layout.select_item);
					TextView t=(TextView) select.findViewById(R.id.select_t);
					try {
						// The tag joins key and value, e.g. key "12" and value "Oak" give
						// "12,Oak", which Select_onc splits back.
						select.setTag(tj.getString(params_k)+","+tj.getString(params_v));
						t.setText(tj.getString(params_v));
					} catch (Exception e) {
						continue;// 缺少键或值的选项不显示
					}
					select.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					select.setOnClickListener(Select_onc);
					Main.addView(select);
				}
			}
		}
	};
	
	protected View.OnClickListener Select_onc=new View.OnClickListener() {
		public void onClick(View v) {
	        // A limit of 2 splits only at the first comma, so a value containing commas stays
	        // whole: "12,Oak, dark" gives "12" and "Oak, dark".
	        String str[]= v.getTag().toString().split(",", 2);
			return_k=str[0];
			return_v=str[1];
			Open_Wint();
			sub_th st=new sub_th();
			st.start();
		}
	};

	/**
	 * Messages 88 and 89 finish the activity, while message 1 only toasts and leaves the list open
	 * for another tap.
	 */
	class sub_th extends Thread {
		public void run(){
			ConnectivityManager cManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);     
			NetworkInfo info = cManager.getActiveNetworkInfo();  
			if (info != null && info.isAvailable()) { 
				WebTool wt=new WebTool();
				try {
					// This local map shadows the outer String field params inside this method.
					Map<String, String> params = new HashMap<String, String>();
					params.put("s_table", s_table);
					params.put("s_liename", s_liename);
					params.put("s_lievalue", return_v);
					params.put("s_liestype", s_liestype);
					params.put("s_keyname", s_keyname);
					params.put("s_keyvalue", s_keyvalue);
					params.put("s_keytype", s_keytype);
					// The endpoint is fixed and does not depend on the url extra.
					String file_re=wt.inputStream2String(wt.doPost("http://203.0.113.1:8080//i/table_update.jsp",params,null));
					json=new Json_bean(file_re);
					if("0".equals(json.getString("r"))){//成功
						handler_Read.sendMessage(handler_Read.obtainMessage(88,"操作成功"));
					}else{//失败
						handler_Read.sendMessage(handler_Read.obtainMessage(89,json.getString("r")));
					}
				} catch (Exception e) { 
					Log.e("e", e.toString());
					handler_Read.sendMessage(handler_Read.obtainMessage(89,"操作失败，请检查网络"));
				}
			} else { 
				// The text is ignored, since handler_Read shows its own fixed message for code 1.
				handler_Read.sendMessage(handler_Read.obtainMessage(1,"网络未连接"));
			}
		}
	}
}

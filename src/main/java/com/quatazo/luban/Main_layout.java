/*
 * Runs the five-tab main screen: set_page shows p1 for tab 1 and one of the four page_w views for
 * tabs 2 to 5, and Create_btn fills the avatar menu with a camera item and a gallery item. A
 * picture from either source is scaled down to 600 px wide when it is wider, then handed with
 * tmp_url to saveScalePhoto. sub_up then posts that file with Session.USERID on a worker thread.
 * Main_layout_hh gets the outcome on the main thread, closes the wait indicator, and either shows
 * a toast or has pw[3] read the face again. tmp_url is the one path shared by the camera output,
 * the scaling and the upload.
 */
package com.quatazo.luban;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatazo.bean.Json_bean;
import com.quatazo.page.page_index;
import com.quatazo.page.page_w;
import com.quatazo.session.Session;
import com.quatazo.ui.Wc_Activity2;
import com.quatazo.web.WebTool;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 主界面：首页 找师傅 订单 客服 我的
 */
public class Main_layout extends Wc_Activity2 {
	private page_index p1;
	private page_w[] pw;
	private String tmp_url = "/sdcard/luban/face.jpg";
	private Json_bean json;
	private Main_layout_hh mh;

	@Override
	protected void init_main() {
		mh = new Main_layout_hh(this);
		p1 = new page_index(this);
		pw = new page_w[] { new page_w(this, "http://203.0.113.10:8080//lb/client_sf.jsp?dev=a"),
				new page_w(this, "http://203.0.113.10:8080//lb/client_dd.jsp?dev=a"),
				new page_w(this, "http://203.0.113.10:8080//lb/client_kf.jsp?dev=a"),
				new page_w(this, "http://203.0.113.10:8080//lb/client_wd.jsp?dev=a") };
		Create_btn();
		Set_meun_index(1);
	}

	@Override
	protected void set_page(int i) {
		// Tab i of 2 or more maps to pw[i-2], so tab 5 is pw[3], the page that message 200
		// reloads.
		Set_main_layout_menu(i == 1 ? p1.get_v() : pw[i - 2].get_v());
	}

	// 我的页面的头像菜单
	private void Create_btn() {
		String[] names = { "拍照", "选择本地照片" };
		for (int i = 0; i < names.length; i++) {
			View view = Read_XML(R.layout.menu_gc_layout);
			// Ids 1 and 2 are what photo_onc tests: id 1 opens the camera, and any other id opens
			// the gallery.
			view.setId(i + 1);
			((TextView) view.findViewById(R.id.menu_gc_item_txt)).setText(names[i]);
			view.setOnClickListener(photo_onc);
			Add_btn(view);
		}
	}

	private View.OnClickListener photo_onc = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			if (v.getId() == 1) {
				// The camera writes to tmp_url, so its folder is made first; mkdir leaves a folder
				// that already exists as it is.
				new File("/sdcard/luban/").mkdir();
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmp_url)));
				// Request code 2 tells onActivityResult that the picture is already at tmp_url;
				// code 3 means it comes from the returned Uri.
				startActivityForResult(intent, 2);
			} else {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(intent, 3);
			}
			Closs_gc2();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || (requestCode != 2 && requestCode != 3)) {
			return;
		}
		try {
			Bitmap b = requestCode == 2 ? BitmapFactory.decodeFile(tmp_url)
					: MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
			// 宽度超过600时按比例缩小
			float bl = b.getWidth() > 600 ? (float) (600.0 / b.getWidth()) : 1;
			// Example: 1200x800 gives bl = 0.5 and a 600x400 bitmap; a width of 600 or less keeps
			// bl at 1.
			saveScalePhoto(Bitmap.createScaledBitmap(b, (int) (b.getWidth() * bl), (int) (b.getHeight() * bl), true),
					tmp_url);
			// An exception while decoding, scaling or saving jumps to the catch before this line,
			// so no wait indicator is opened and no upload starts.
			Open_Wint();
			new sub_up().start();
		} catch (Exception e) {
			Log.e("图片选择出错", e.toString());
		}
	}

	private class sub_up extends Thread {
		@Override
		public void run() {
			ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = cManager.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				mh.sendMessage(mh.obtainMessage(1, "网络未连接"));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", Session.USERID);
			params.put("dev", "a");
			WebTool wt = new WebTool();
			try {
				String re = wt.inputStream2String(wt.doPostUploadFile2(
						"http://203.0.113.10:8080/lb/inf_upface_file.jsp", "file", new File(tmp_url), params, null,
						null, null));
				json = new Json_bean(re);
				// The reply field r is "0" on success; any other value becomes the toast text.
				if ("0".equals(json.getString("r"))) {
					mh.sendMessage(mh.obtainMessage(200));
				} else {
					mh.sendMessage(mh.obtainMessage(1, json.getString("r")));
				}
			} catch (Exception e) {
				Log.e("e", e.toString());
				mh.sendMessage(mh.obtainMessage(1, "读取信息失败，请检查网络"));
			}
		}
	}

	/**
	 * Keeps only a weak reference, so a message that arrives after the activity has been collected
	 * is dropped.
	 */
	private static class Main_layout_hh extends Handler {
		private final WeakReference<Main_layout> activityRef;

		public Main_layout_hh(Main_layout activity) {
			activityRef = new WeakReference<Main_layout>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Main_layout activity = activityRef.get();
			if (activity != null) {
				activity.Closs_Wint();
				if (msg.what == 1) {
					Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				} else if (msg.what == 200) {
					// 头像已上传，通知我的页面重新读取
					activity.pw[3].readface();
				}
			}
		}
	}
}

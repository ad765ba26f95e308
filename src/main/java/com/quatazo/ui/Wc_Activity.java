/*
 * Base activity for screens that share one frame: onCreate installs the ty_layout frame, init_ty
 * binds its title bar, back button, overlay layers and dialog views, and then the subclass's
 * init_gb fills ty_main_l and sets up the bar through the protected setters. Clicks on the shared
 * controls all go to the single _ty_click listener. It sends the back button to black(), ty_xl_btn
 * to the gc2 overlay, and the two dhk buttons to the subclass's dhk_l_onc and dhk_r_onc. The
 * hardware back key also goes to black(), so overriding black() changes both paths. The remaining
 * methods are standalone helpers for bitmaps, files, alert dialogs, version info and date text,
 * plus analytics calls tied to resume and pause.
 */
package com.quatazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quatazo.luban.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Subclasses supply init_gb, dhk_l_onc and dhk_r_onc; init_gb runs only after init_ty, so every
 * view field below is already bound when it starts.
 */
public abstract class Wc_Activity extends Activity
{
	protected LayoutInflater inflater;
	
	/**
	 * All view fields stay null until init_ty runs inside onCreate, so no setter here may be
	 * called before that.
	 */
	protected LinearLayout black_btn_l,top_tit_l,top_num_l,black_btn_l2,
	ty_tit_main_l,gc2_main_layout,gc_layout,gc2_layout,gc3_layout,
	ty_main_l,gc2_closs_layout ,dhk_l,dhk_r,dhk_c_l;
	
	protected TextView dhk_r_txt, dhk_l_txt, msg_num,top_tit_txt,black_btn_txt;
	protected ImageView top_btn2,top_btn3,black_btn,top_tit_img,ty_xl_btn ;
	public String tag = "exit";
	public static int Message_index = 80 ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView; Android throws if a
		// window feature is requested after content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.ty_layout);
		inflater = LayoutInflater.from(this);
		// init_ty must come first so that init_gb can use the view fields and setters.
		init_ty();
		init_gb();
	}

	protected abstract void init_gb();

	protected void init_ty()
	{
		dhk_r_txt = (TextView) findViewById(R.id.dhk_r_txt);
		dhk_l_txt = (TextView) findViewById(R.id.dhk_l_txt);
		dhk_c_l = (LinearLayout) findViewById(R.id.dhk_c_l);
		
		dhk_r = (LinearLayout) findViewById(R.id.dhk_r);
		dhk_l = (LinearLayout) findViewById(R.id.dhk_l);
		// _ty_click is a field initializer, so it already exists when onCreate runs and can be
		// shared by every control bound here.
		dhk_r.setOnClickListener(_ty_click);
		dhk_l.setOnClickListener(_ty_click);
		
		black_btn_l  = (LinearLayout) findViewById(R.id.black_btn_l);
		black_btn_l2 = (LinearLayout) findViewById(R.id.black_btn_l2);
		top_tit_l    = (LinearLayout) findViewById(R.id.top_tit_l);
		ty_tit_main_l= (LinearLayout) findViewById(R.id.ty_tit_main_l);
		top_num_l    = (LinearLayout) findViewById(R.id.top_num_l);
		ty_main_l    = (LinearLayout) findViewById(R.id.ty_main_l);
		gc2_main_layout = (LinearLayout) findViewById(R.id.gc2_main_layout);
		gc2_closs_layout= (LinearLayout) findViewById(R.id.gc2_closs_layout);
		// Giving the overlays a listener makes them clickable, so taps on them are consumed
		// instead of reaching the views underneath; _ty_click has no case for gc_layout,
		// gc2_layout or gc3_layout, so such taps do nothing else.
		gc2_closs_layout.setOnClickListener(_ty_click);
		gc2_layout		= (LinearLayout) findViewById(R.id.gc2_layout);
		gc3_layout		= (LinearLayout) findViewById(R.id.gc3_layout);
		gc2_layout.setOnClickListener(_ty_click);
		gc3_layout.setOnClickListener(_ty_click);
		gc_layout		= (LinearLayout) findViewById(R.id.gc_layout);
		gc_layout.setOnClickListener(_ty_click);
		black_btn 		= (ImageView)    findViewById(R.id.black_btn);
		black_btn.setOnClickListener(_ty_click);
		top_tit_img 	= (ImageView)    findViewById(R.id.top_tit_img);
		ty_xl_btn       = (ImageView)    findViewById(R.id.ty_xl_btn);
		msg_num 		= (TextView)     findViewById(R.id.msg_num);
		top_tit_txt 	= (TextView)     findViewById(R.id.top_tit_txt);
		top_btn2		= (ImageView)    findViewById(R.id.top_btn2);
		top_btn3   	    = (ImageView)    findViewById(R.id.top_btn3); 
		black_btn_txt 	= (TextView)     findViewById(R.id.black_btn_txt);
		ty_xl_btn.setOnClickListener(_ty_click);
	}
	
	protected void Hidden_top()
	{
		ty_tit_main_l.setVisibility(View.GONE);
	}
	
	protected void Open_top()
	{
		ty_tit_main_l.setVisibility(View.VISIBLE);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the button's space in the title bar, so the other bar items
	 * do not shift.
	 */
	protected void Hidden_black_btn()
	{
		black_btn.setVisibility(View.INVISIBLE);
		black_btn_l2.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * This replaces _ty_click on black_btn, so after the call the on-screen button no longer calls
	 * black(); the back key still does.
	 */
	protected void Set_black_ico(int ID,OnClickListener onc)
	{
		black_btn.setImageResource(ID);
		black_btn.setVisibility(View.VISIBLE);
		black_btn.setOnClickListener(onc);
	}
	
	protected void Open_black_btn()
	{
		black_btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Swaps the icon variant black_btn_l for the text variant black_btn_l2; init_ty sets no
	 * listener on black_btn_l2, so its clicks need Set_black2_onc.
	 */
	protected void Set_btn_txt(String text)
	{
		black_btn_l.setVisibility(View.GONE);
		black_btn_l2.setVisibility(View.VISIBLE);
		black_btn_txt.setText(text);
	}
	
	protected void Set_black2_onc(OnClickListener o)
	{
		black_btn_l2.setOnClickListener(o);
	}
	
	protected void Open_xl_btn()
	{
		ty_xl_btn.setVisibility(View.VISIBLE);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{ 
		// The back key is always reported as handled, so the default back behaviour does not also
		// run; black() alone decides what happens.
		boolean handled = false; 
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			black();handled=true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	protected void black()
	{
		finish();
	}
	
	public void Open_gc2()
	{
		gc2_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * dhk_c_l is cleared first so only v shows. v must not already have a parent, or addView
	 * throws. The dialog stays up until Close_dhk, and its buttons reach dhk_l_onc and dhk_r_onc
	 * through _ty_click.
	 */
	public void Open_dhk(View v,String lb,String rb)
	{
		dhk_l_txt.setText(lb);
		dhk_r_txt.setText(rb);
		dhk_c_l.removeAllViews();
		dhk_c_l.addView(v);
		gc3_layout.setVisibility(View.VISIBLE);
	}
	
	protected void Close_dhk()
	{
		gc3_layout.setVisibility(View.GONE);
	}
	
	protected void Closs_gc2()
	{
		gc2_layout.setVisibility(View.GONE);
	}
	
	/**
	 * A value of 0 only makes the image INVISIBLE and leaves top_tit_l and the text as they were;
	 * a real id shows the image and hides the text. Set_tit_txt does the reverse by hiding the
	 * whole top_tit_l.
	 */
	protected void Set_Tit_Img(int imgid)
	{
		if(imgid==0)
		{
			top_tit_img.setVisibility(View.INVISIBLE);
		}else{
			top_tit_img.setImageResource(imgid);
			top_tit_img.setVisibility(View.VISIBLE);
			top_tit_l.setVisibility(View.VISIBLE);
			top_tit_txt.setVisibility(View.GONE);
		}
	}
	
	protected void Set_tit_txt(String text)
	{
		top_tit_l.setVisibility(View.GONE);
		top_tit_txt.setVisibility(View.VISIBLE);
		top_tit_txt.setText(text);
	}
	
	/**
	 * Views are appended, so repeated calls stack inside gc2_main_layout until RemoveAll_btn
	 * clears them.
	 */
	protected void Add_btn(View view)
	{
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		gc2_main_layout.addView(view);
	}
	
	protected void RemoveAll_btn()
	{
		gc2_main_layout.removeAllViews();
	}
	
	/**
	 * Only the exact string "0" hides the badge; anything else, "" and null included, shows it, so
	 * "3" shows a badge reading 3. Both branches replace any listener that Set_RB put on top_btn2.
	 */
	protected void Set_Msg_Num(String num)
	{
		top_btn2.setVisibility(View.VISIBLE);
		if(!"0".equals(num))
		{
			msg_num.setText(num);
			msg_num.setVisibility(View.VISIBLE);
			top_num_l.setVisibility(View.VISIBLE);
			top_btn2.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
				}
			});
		}else{
			msg_num.setText("0");
			top_num_l.setVisibility(View.INVISIBLE);
			msg_num.setVisibility(View.INVISIBLE);
			top_btn2.setOnClickListener(null);
		}
	}
	
	/**
	 * An id of 0 hides the button with GONE, which collapses its space in the bar; Set_RB2 does
	 * the same for top_btn3.
	 */
	protected void Set_RB(int imgid,OnClickListener _click)
	{
		if(imgid==0)
		{
			top_btn2.setVisibility(View.GONE);
		}else{
			top_btn2.setImageResource(imgid);
			top_btn2.setVisibility(View.VISIBLE);
			top_btn2.setOnClickListener(_click);
		}
	}
	
	protected void Set_RB2(int imgid,OnClickListener _click)
	{
		if(imgid==0)
		{
			top_btn3.setVisibility(View.GONE);
		}else{
			top_btn3.setImageResource(imgid);
			top_btn3.setVisibility(View.VISIBLE);
			top_btn3.setOnClickListener(_click);
		}
	}
	
	protected void Set_Main_info(View view )
	{
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ty_main_l.addView(view);
	}
	
	/**
	 * Inflating with a null root drops the layout root's own layout_ params, which is why
	 * MATCH_PARENT params are set here explicitly.
	 */
	protected void Set_Main_info(int ID)
	{
		View view = inflater.inflate(ID, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		ty_main_l.addView(view);
	}
	
	/**
	 * Returns an unattached view, the form that Open_dhk expects for its content.
	 */
	protected View Read_XML(int ID)
	{
		View view = inflater.inflate(ID, null);
		return view;
	}
	
	/**
	 * 自己的方法打开等待 
	 */
	protected void Open_Wint()
	{	
		gc_layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 自己的方法关闭等待 
	 */
	public void Closs_Wint()
	{	
		gc_layout.setVisibility(View.GONE);
	}

	/**
	 * Dispatches on view id; ids without a case fall through silently.
	 */
	protected OnClickListener _ty_click=new OnClickListener(){
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.black_btn : 
					black() ; break ;
				case R.id.ty_xl_btn : 
					Open_gc2() ; break ;
				case R.id.gc2_closs_layout : 
					gc2_layout.setVisibility(View.GONE) ; break ;
				case R.id.dhk_l:
					dhk_l_onc();
					break;
				case R.id.dhk_r:
					dhk_r_onc();
					break;
			}
		}
	};
	
	protected abstract void dhk_l_onc();
	
	protected abstract void dhk_r_onc();
	
	/**
	 * Scales both axes of the image by bl, so a 1000x800 image with bl 0.5 becomes 500x400. The
	 * file is decoded already sampled down by the largest power of two that bl allows. An
	 * unreadable path gives null.
	 */
	protected Bitmap getBitmapFromUrl(String url, float bl)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, options);// read the size only
		options.inJustDecodeBounds = false;
		// For example, bl 0.3 gives 1/bl of about 3.33, cast to 3, whose highest one-bit is 2, so
		// the file is decoded at half size. A bl of 1 or more, or of 0 or less, decodes at full
		// size.
		options.inSampleSize = bl > 0 && bl < 1 ? Integer.highestOneBit((int) (1 / bl)) : 1;
		Bitmap bitmap = BitmapFactory.decodeFile(url, options);// decode file
		if (bitmap == null) return null;
		int mWidth = bitmap.getWidth();
		int mHeight = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Multiplying by the sample size makes up for the downsampling: 0.3 × 2 = 0.6, so a 1000
		// px side decodes to 500 and is scaled to 300, the same result as 1000 × 0.3.
		matrix.postScale(bl * options.inSampleSize, bl * options.inSampleSize);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, mWidth, mHeight,
				matrix, true);
		// The decoded source is recycled, so callers only ever hold the scaled copy; at scale 1
		// createBitmap hands back the source itself, which then stays.
		if (newBitmap != bitmap) bitmap.recycle();
		return newBitmap;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 90 to path s, replacing any existing file. If the
	 * file cannot be opened, the error is only printed and nothing is written.
	 */
	protected void saveScalePhoto(Bitmap bitmap, String s)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(s);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (fos != null)
				{
					fos.flush();
					fos.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a one-button information dialog; the button just dismisses it.
	 */
	public void TS(String txt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u63d0\u793a");
		builder.setPositiveButton("\u786e\u5b9a", null);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(txt);
		builder.show();
	}
	
	/**
	 * onc is attached to the negative button; the positive button has no listener and only
	 * dismisses the dialog.
	 */
	public void TS2(String txt, DialogInterface.OnClickListener onc)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("\u63d0\u793a");
		builder.setNegativeButton("\u786e\u5b9a", onc);
		builder.setPositiveButton("\u53d6\u6d88", null);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(txt);
		builder.show();
	}
	
	/**
	 * 通过Uri返回文件路径
	 */
	protected String getRealFilePath(final Context context, final Uri uri ) 
	{ 
		if ( null == uri )return null ; 
		final String scheme = uri.getScheme();
		String data = null ; 
		if ( scheme == null ) data = uri.getPath(); 
		else if ( ContentResolver.SCHEME_FILE.equals(scheme) ) 
		{ 
			data = uri.getPath(); 
		} 
		else if ( ContentResolver.SCHEME_CONTENT.equals(scheme) ) 
		{
			Cursor cursor = context.getContentResolver().query( uri, new String[] { ImageColumns.DATA }, null, null, null ); 
			if ( null != cursor )
			{
				if ( cursor.moveToFirst() ) 
				{
					int index = cursor.getColumnIndex( ImageColumns.DATA );
					if ( index > -1 ) 
					{ 
						data = cursor.getString( index ); 
					} 
				} 
				cursor.close();
				
			} 
		} 
		return data; 
	}
	
	protected String getNowtimeTwo()
	{
		// The date uses the default time zone and is zero-padded as year-month-day.
		Calendar rightNow = Calendar.getInstance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");// yyyy-MM-dd
		String sysDatetime = fmt.format(rightNow.getTime());// 获取当前系统时间
		return sysDatetime;
	}
	
	/**
	 * 获取网络图片
	 */
	public Bitmap getHttpBitmap(String url)
	{
		URL myFileURL;
		Bitmap bitmap = null;
		try
		{
			myFileURL = new URL(url);
			// 获得连接
			HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
			conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
			conn.setDoInput(true);
			// 不使用缓存
			conn.setUseCaches(false);
			conn.connect();
			// 得到数据流
			InputStream is = conn.getInputStream();
			// 解析得到图片
			bitmap = BitmapFactory.decodeStream(is);
			// 关闭数据流
			is.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}
	
	protected void fileChannelCopy(File s, File t)
	{
		FileInputStream fi = null;
		FileOutputStream fo = null;
		FileChannel in = null;
		FileChannel out = null;
		try
		{
			if(!t.canRead()){
				t.createNewFile();
			}
			fi = new FileInputStream(s);
			fo = new FileOutputStream(t);
			in = fi.getChannel();// 得到对应的文件通道
			out = fo.getChannel();// 得到对应的文件通道
			in.transferTo(0, in.size(), out);// 连接两个通道，并且从in通道读取，然后写入out通道
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				if (fi != null) fi.close();
				if (in != null) in.close();
				if (fo != null) fo.close();
				if (out != null) out.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * 获取APP的版本号
	 */
	public int getVersion() {
		// Returns 0 when the package lookup throws.
		int i  = 0 ;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			i = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i ;
	}
	
	/**
	 * 获取APP的版本名
	 */
	public String getVersion2() {
		// Falls back to "Beta" only when the package lookup throws.
		String i  = "Beta" ;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			i = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i ;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent analytics session follows the activity lifecycle; subclasses that
		// override onResume or onPause must call super to keep the tracking paired.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}

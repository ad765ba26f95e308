/*
 * Keeps the logged-in user's record and a first-run flag in a local SQLite database, and copies
 * the stored user into the static Session fields. The user table is cleared before each insert, so
 * adduser leaves a single row, and the unfiltered updates and first-row reads all act on it.
 * Logout blanks the name instead of deleting the row, and readers treat an empty name as logged
 * out. Writes go through pr_sql, and each read opens the database, runs one query and closes both
 * cursor and database in finally. Errors are logged and turned into false or null rather than
 * thrown.
 */
package com.quatazo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quatazo.session.Session;

/**
 * 本地数据库
 */
public class lb_db extends SQLiteOpenHelper {

	private static final String DB_NAME = "xrs8_lb.db"; // 数据库名
	//版本号
	private static final int DB_V=2;

	public lb_db(Context context) {
		super(context, DB_NAME, null, DB_V);
	}

	public lb_db(Context context, String name, SQLiteDatabase.CursorFactory factory,
                 int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// txt1 and txt2 hold the values passed as cpid/cid and cname, which readuserid loads back
		// into Session.CPID and Session.CNAME.
		String sql = "create table if not exists user(id text not null,tel text not null,name text,date text,ut text,txt1 text,txt2 text,txt3 text,txt4 text)";
		db.execSQL(sql);

		sql = "create table if not exists config(zd1 text,zd2 text,zd3 text,zd4 text,zd5 text)";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the config table is created, with if not exists, so rows already in user survive
		// the upgrade untouched.
		String sql = "create table if not exists config(zd1 text,zd2 text,zd3 text,zd4 text,zd5 text)";
		db.execSQL(sql);
	}
	
	/**
	 * 登录存入用户信息
	 */
	public void adduser(String id,String tel,String name,String cpid,String cname){
		String sql = "delete from user";
		this.pr_sql(sql);
		sql="insert into user(id,tel,name,txt1,txt2) values(?,?,?,?,?)";
		// String.valueOf turns a null argument into the text "null", so the not-null id and tel
		// columns do not reject a missing value.
		this.pr_sql(sql, new Object[]{String.valueOf(id), String.valueOf(tel), String.valueOf(name),
				String.valueOf(cpid), String.valueOf(cname)});
	}
	
	//第一次运行
	public boolean ifone(){
		// Returns true only on the first call. With no config row it inserts zd1='1', and with a
		// row whose zd1 is not '1' it sets it; later calls see '1' and return false. An exception
		// leaves the result true.
		String sql = "select * from config";
		boolean re=true;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext()){
				if("1".equals(cursor.getString(cursor.getColumnIndex("zd1")))){
					re=false;
				}else{
					sql="update config set zd1='1'";
					this.pr_sql(sql);
				}
			}else{
				sql="insert into config(zd1) values('1')";
				this.pr_sql(sql);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return re;
	}
	
	/**
	 * 修改城市信息
	 */
	public void updatecity(String cid,String cname){
		String sql="update user set txt1=?,txt2=?";
		this.pr_sql(sql, new Object[]{String.valueOf(cid), String.valueOf(cname)});
	}
	
	/**
	 * 清除本地用户数据
	 */
	public void del(){
		Session.USERID="";
		Session.USERNAME="";
		Session.USERTAG="";
		Session.CNAME="福州市";
		Session.CPID="350100";
		// The row is kept and only the name is blanked, so readuserid3 still yields the last tel
		// while readuserid and readuserid2 report no user.
		String sql = "update user set name=''";
		this.pr_sql(sql);
	}
	
	/**
	 * 查找是否有用户登录
	 */
	public boolean readuserid() {
		// True only when the first row has a non-empty name, after copying id, tel, name, txt1 and
		// txt2 into Session; no row, a null or empty name, or an error gives false.
		boolean re = false;
		String sql = "select id,tel,name,txt1,txt2 from user";
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				String tmp=cursor.getString(cursor.getColumnIndex("name"));
				if(tmp==null || "".equals(tmp)){
					re=false;
				}else{
					Session.USERID=cursor.getString(cursor.getColumnIndex("id"));
					Session.USERTEL=cursor.getString(cursor.getColumnIndex("tel"));
					Session.USERNAME = tmp;
					Session.CPID=cursor.getString(cursor.getColumnIndex("txt1"));
					Session.CNAME=cursor.getString(cursor.getColumnIndex("txt2"));
					re = true;
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("查找用户错误", e.toString());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return re;
	}

	/**
	 * 查找是否有用户登录
	 * 有用户,返回"id,ut";没有或已退出(姓名为空)返回null
	 */
	public String readuserid2() {
		String re = null;
		// The filter also drops rows whose name is NULL, because a comparison with NULL is never
		// true. A row with id 12 and a NULL ut gives "12,null".
		String sql = "select id,ut from user where name<>''";
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				re=cursor.getString(cursor.getColumnIndex("id"))+","+cursor.getString(cursor.getColumnIndex("ut"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("查找用户错误", e.toString());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return re;
	}
	
	/**
	 * 查找是否有用户登录
	 * 有用户,返回tel;没有返回null
	 */
	public String readuserid3() {
		String re = null;
		// No name filter, so the tel is still returned after del has logged the user out.
		String sql = "select tel from user";
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				re=cursor.getString(cursor.getColumnIndex("tel"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("查找用户错误", e.toString());

		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return re;
	}
	
	/**
	 * 执行插入、修改、删除
	 */
	public boolean pr_sql(String sql) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("sql错误", e.toString());
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Each call opens and closes the database itself, and a failure is logged and reported as
		// false instead of thrown.
		return true;
	}

	/**
	 * 执行带绑定参数的插入、修改、删除
	 */
	private boolean pr_sql(String sql, Object[] args) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Values are bound to the ? placeholders, so quotes in names or ids cannot break the
			// statement text.
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("sql错误", e.toString());
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

}

/*
 * Wraps one server reply parsed as a JSON object and reads it through the opt accessors, so a
 * missing key gives a default value instead of throwing.
 */
package com.quatazo.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 服务器返回的json
 */
public class Json_bean {
	private JSONObject json;

	public Json_bean(String re) throws JSONException {
		json = new JSONObject(re);
	}

	/**
	 * 没有该字段返回空串
	 */
	public String getString(String key) {
		return json.optString(key);
	}

	public int getInt(String key) {
		return json.optInt(key);
	}

	/**
	 * 没有该数组返回null
	 */
	public ArrayList<JSONObject> Get_Arr(String key) {
		JSONArray ja = json.optJSONArray(key);
		if (ja == null) {
			return null;
		}
		ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
		for (int i = 0; i < ja.length(); i++) {
			// optJSONObject gives null for an entry that is not an object, so the list keeps the
			// array's length but may hold nulls.
			arr.add(ja.optJSONObject(i));
		}
		return arr;
	}
}

/*
 * Worker thread that asks the subclass hook about connectivity, then fetches version info, stores
 * it in Session.SJSON and signals lh; lh must be set before start().
 */
package com.quatazo.order;

import com.quatazo.bean.Json_bean;
import com.quatazo.session.Session;
import com.quatazo.web.WebTool;

/**
 * 读取服务器上的版本号，结果交给Rread_bbh_handler
 */
public abstract class Read_bbh_th extends Thread {
	protected Rread_bbh_handler lh;

	protected abstract boolean read_net_type();

	@Override
	public void run() {
		if (!read_net_type()) {
			lh.sendMessage(lh.obtainMessage(Rread_bbh_handler.SHOW_INFO, "网络未连接"));
			return;
		}
		try {
			WebTool wt = new WebTool();
			String re = wt.inputStream2String(wt.doPost("http://203.0.113.10:8080//i/client_bbh.jsp", null, null));
			// SJSON is written before READ_BBH is sent, so the handler reads the new reply.
			Session.SJSON = new Json_bean(re);
			lh.sendMessage(lh.obtainMessage(Rread_bbh_handler.READ_BBH));
		} catch (Exception e) {
			lh.sendMessage(lh.obtainMessage(Rread_bbh_handler.SHOW_INFO, "读取信息失败，请检查网络"));
		}
	}
}

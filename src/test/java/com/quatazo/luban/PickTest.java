/*
 * Exercises three picker screens through their intent extras. Select_Ty2 lists options from the
 * table_list call and writes the clicked option into one row through the server. ch_jg validates a
 * price range and returns it with its tag. date_ch returns the picked date as year, zero-based
 * month and day.
 */
package com.quatazo.luban;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

public class PickTest extends AppTest {
	/**
	 * Seeds two options in table fg and row 5 of table dd, opens the picker aimed at dd's fg
	 * column keyed by id, waits for both options, then clicks the second; keyvalue chooses which
	 * dd row the update targets.
	 */
	private Select_Ty2 pick(String keyvalue) {
		server.addRow("fg", Map.of("id", "1", "name", "现代"));
		server.addRow("fg", Map.of("id", "2", "name", "中式"));
		server.addRow("dd", Map.of("id", "5", "fg", ""));
		Select_Ty2 a = start(Select_Ty2.class, "tit", "风格", "url", "i/table_list.jsp?s_table=fg", "params", "ar",
				"params_k", "id", "params_v", "name", "s_table", "dd", "s_liename", "fg", "s_liestype", "s",
				"s_keyname", "id", "s_keyvalue", keyvalue, "s_keytype", "i");
		ViewGroup list = (ViewGroup) ((ViewGroup) a.findViewById(R.id.ty_main_l)).getChildAt(0);
		waitFor("options", () -> list.getChildCount() == 2);
		assertEquals("中式", ((TextView) list.getChildAt(1).findViewById(R.id.select_t)).getText());
		list.getChildAt(1).performClick();
		return a;
	}

	@Test
	public void pickAValueUpdatesTheRow() {
		Select_Ty2 a = pick("5");
		waitToast("操作成功");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The clicked option's name, not its id, is what lands in the row.
		assertEquals("中式", server.tables.get("dd").get(0).get("fg"));
	}

	@Test
	public void pickRefusedByServerReturnsOne() {
		Select_Ty2 a = pick("9");
		waitToast("没有找到该记录");
		// Result code 1, neither RESULT_OK nor RESULT_CANCELED, marks a refusal: no row 9 exists,
		// so the update call answers with its message.
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void priceRange() {
		ch_jg a = start(ch_jg.class, "jgtag", "1", "minv", "", "maxv", "20");
		a.findViewById(R.id.top_btn2).performClick();
		waitToast("请输入最小值");
		type(a, R.id.min, "10");
		type(a, R.id.max, "");
		a.findViewById(R.id.top_btn2).performClick();
		waitToast("请输入最大值");
		type(a, R.id.max, "30");
		// jg_mpm switches the unit label to 每平米 and, as the result shows, the tag to 2.
		a.findViewById(R.id.jg_mpm).performClick();
		assertEquals("每平米", ((TextView) a.findViewById(R.id.minz)).getText());
		a.findViewById(R.id.top_btn2).performClick();
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("2", r.getStringExtra("jgtag"));
		assertEquals("10", r.getStringExtra("minv"));
		assertEquals("30", r.getStringExtra("maxv"));
		a = start(ch_jg.class, "jgtag", "2", "minv", "1200", "maxv", "2600");
		// jg_zj switches back, so a screen opened with tag 2 returns 1.
		a.findViewById(R.id.jg_zj).performClick();
		a.findViewById(R.id.top_btn2).performClick();
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("jgtag"));
	}

	@Test
	public void pickADate() {
		date_ch a = start(date_ch.class, "tit", "开工日期", "date", "2026-03-05");
		a.findViewById(R.id.top_btn2).performClick();
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(2026, r.getIntExtra("yy", 0));
		// The month extra is zero-based: March gives 2.
		assertEquals(2, r.getIntExtra("mm", 0));
		assertEquals(5, r.getIntExtra("dd", 0));
		a = start(date_ch.class, "tit", "开工日期", "date", "");
		((DatePicker) a.findViewById(R.id.date)).updateDate(2027, 0, 31);
		a.findViewById(R.id.top_btn2).performClick();
		r = shadowOf(a).getResultIntent();
		assertEquals(2027, r.getIntExtra("yy", 0));
		assertEquals(0, r.getIntExtra("mm", 9));
		assertEquals(31, r.getIntExtra("dd", 0));
	}
}

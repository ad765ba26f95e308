/*
 * Provides a base activity with a five-tab bottom menu. init_gb inflates the menu layout, routes
 * every tab to one click listener, lets the subclass build its content through init_main, then
 * starts a background version check. Tab taps go through _wc2_click to Set_meun_index, which swaps
 * icons and text colors, sets the title and passes the index to the subclass's set_page. The
 * inherited tag field drives one shared confirm dialog: tologin and black open it, and dhk_l_onc
 * acts on whichever tag is set.
 */
package com.quatazo.ui;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatazo.db.lb_db;
import com.quatazo.luban.R;
import com.quatazo.luban.login_layout;
import com.quatazo.order.Read_bbh_th;
import com.quatazo.order.Rread_bbh_handler;
import com.quatazo.session.Session;

public abstract class Wc_Activity2 extends Wc_Activity {
    private LinearLayout menu_main_l;
    private LinearLayout menu_btn_1;
    private LinearLayout menu_btn_2;
    private LinearLayout menu_btn_3;
    private LinearLayout menu_btn_4;
    private LinearLayout menu_btn_5;
    /**
     * Index of the highlighted tab: 0 means none is selected yet, and 1 to 5 map to menu_btn_1 to
     * menu_btn_5.
     */
    protected int nowindex = 0;
    /**
     * img and txt are scratch references reused by Set_meun_index for whichever tab it is touching
     * at that moment.
     */
    private ImageView img;
    private TextView txt;
    private lb_db db;

    /**
     * Called once from init_gb after the menu views are bound, so an implementation may already
     * call Set_meun_index.
     */
    protected abstract void init_main();

    /**
     * Receives the same index just passed to Set_meun_index, after the menu visuals have been
     * updated.
     */
    protected abstract void set_page(int i);

    @Override
    protected void init_gb() {
        db = new lb_db(this);
        // The menu layout must be set before the findViewById calls below, or they would find
        // nothing to bind.
        this.Set_Main_info(R.layout.meun_layout);
        menu_main_l = (LinearLayout) findViewById(R.id.menu_main_l);
        menu_btn_1 = (LinearLayout) findViewById(R.id.menu_btn_1);
        menu_btn_2 = (LinearLayout) findViewById(R.id.menu_btn_2);
        menu_btn_3 = (LinearLayout) findViewById(R.id.menu_btn_3);
        menu_btn_4 = (LinearLayout) findViewById(R.id.menu_btn_4);
        menu_btn_5 = (LinearLayout) findViewById(R.id.menu_btn_5);
        menu_btn_5.setOnClickListener(_wc2_click);
        menu_btn_1.setOnClickListener(_wc2_click);
        menu_btn_2.setOnClickListener(_wc2_click);
        menu_btn_3.setOnClickListener(_wc2_click);
        menu_btn_4.setOnClickListener(_wc2_click);
        Hidden_black_btn();
        // init_main runs before update, so the subclass content is built before the background
        // check starts.
        init_main();
        update();
    }

    //有新版本则更新
    private void update() {
        Rread_bbh_handler lh = new Rread_bbh_handler(this);
        // The reader thread reports to the handler, which receives the outcome of the version
        // check.
        NetworkTypeReader nr = new NetworkTypeReader(lh);
        nr.start();
    }


    /**
     * 子线程操作
     */
    private class NetworkTypeReader extends Read_bbh_th {
        public NetworkTypeReader(Rread_bbh_handler handler) {
            // lh is inherited from Read_bbh_th; assigning it here is how the thread knows where to
            // post its result.
            lh = handler;
        }

        @Override
        protected boolean read_net_type() {
            // Returns true only when an active network exists and reports itself available; a null
            // NetworkInfo counts as offline.
            ConnectivityManager cManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cManager.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Deselects the previous tab, then selects the new one. For example, moving from 2 to 3 turns
     * tab 2's icon to its off image and its text grey, then turns tab 3's icon on, colors its text
     * and sets the title.
     */
    public void Set_meun_index(int index) {
        // With nowindex 0 there is no earlier tab, so the deselect step is skipped on the first
        // call.
        if (nowindex != 0) {
            switch (nowindex) {
                case 1:
                    img = (ImageView) menu_btn_1.getChildAt(0);
                    txt = (TextView) menu_btn_1.getChildAt(1);
                    img.setImageResource(R.drawable.menu1_off);
                    break;
                case 2:
                    img = (ImageView) menu_btn_2.getChildAt(0);
                    txt = (TextView) menu_btn_2.getChildAt(1);
                    img.setImageResource(R.drawable.menu2_off);
                    break;
                case 3:
                    img = (ImageView) menu_btn_3.getChildAt(0);
                    txt = (TextView) menu_btn_3.getChildAt(1);
                    img.setImageResource(R.drawable.menu3_off);
                    break;
                case 4:
                    img = (ImageView) menu_btn_4.getChildAt(0);
                    txt = (TextView) menu_btn_4.getChildAt(1);
                    img.setImageResource(R.drawable.menu4_off);
                    break;
                case 5:
                    img = (ImageView) menu_btn_5.getChildAt(0);
                    txt = (TextView) menu_btn_5.getChildAt(1);
                    img.setImageResource(R.drawable.menu5_off);
                    break;
                default:
                    break;
            }
            // Runs after the switch, so it greys whichever tab's text the matching case just
            // loaded.
            txt.setTextColor(0xff878787);
        }
        // nowindex is updated before set_page, so the subclass already sees the new index.
        nowindex = index;
        switch (index) {
            case 1:
                img = (ImageView) menu_btn_1.getChildAt(0);
                txt = (TextView) menu_btn_1.getChildAt(1);
                img.setImageResource(R.drawable.menu1_on);
                this.Set_tit_txt("首页");
                break;
            case 2:
                img = (ImageView) menu_btn_2.getChildAt(0);
                txt = (TextView) menu_btn_2.getChildAt(1);
                img.setImageResource(R.drawable.menu2_on);
                this.Set_tit_txt("找师傅");
                break;
            case 3:
                img = (ImageView) menu_btn_3.getChildAt(0);
                txt = (TextView) menu_btn_3.getChildAt(1);
                img.setImageResource(R.drawable.menu3_on);
                this.Set_tit_txt("订单");
                break;
            case 4:
                img = (ImageView) menu_btn_4.getChildAt(0);
                txt = (TextView) menu_btn_4.getChildAt(1);
                img.setImageResource(R.drawable.menu4_on);
                this.Set_tit_txt("客服");
                break;
            case 5:
                img = (ImageView) menu_btn_5.getChildAt(0);
                txt = (TextView) menu_btn_5.getChildAt(1);
                img.setImageResource(R.drawable.menu5_on);
                this.Set_tit_txt("我的");
                break;
            default:
                break;
        }
        txt.setTextColor(0xffd7a743);
        // The subclass swaps the page content only after the menu shows the new selection.
        set_page(index);
    }

    /**
     * Tapping the tab that is already selected does nothing, which avoids reloading the same page.
     */
    protected View.OnClickListener _wc2_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_btn_1:
                    if (nowindex != 1) {
                        Set_meun_index(1);
                    }
                    break;
                case R.id.menu_btn_2:
                    if (nowindex != 2) {
                        Set_meun_index(2);
                    }
                    break;
                case R.id.menu_btn_3:
                    //判断是否已经登錄
                    if ("".equals(Session.USERID)) {
                        tologin();
                    } else {
                        if (nowindex != 3) {
                            Set_meun_index(3);
                        }
                    }
                    break;
                case R.id.menu_btn_4:
                    if ("".equals(Session.USERID)) {
                        tologin();
                    } else {
                        if (nowindex != 4) {
                            Set_meun_index(4);
                        }
                    }
                    break;
                case R.id.menu_btn_5:
                    if ("".equals(Session.USERID)) {
                        tologin();
                    } else {
                        if (nowindex != 5) {
                            Set_meun_index(5);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void tologin() {
        // The tag tells dhk_l_onc that the confirm button should go to the login screen.
        tag = "login";
        TextView v = new TextView(this);
        v.setText("您还未登录，要登录吗？");
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        v.setGravity(Gravity.CENTER);
        v.setTextSize(16);
        Open_dhk(v, "确定", "取消");
    }

    /**
     * Appends the inflated view without clearing menu_main_l, so earlier children stay in place.
     */
    protected void Set_main_layout_menu(int id) {
        View v = Read_XML(id);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        menu_main_l.addView(v);
    }

    /**
     * Unlike the id overload, this clears menu_main_l first, so the given view becomes its only
     * child.
     */
    protected void Set_main_layout_menu(View v) {
        menu_main_l.removeAllViews();
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        menu_main_l.addView(v);
    }

    @Override
    protected void black() {
        // The exit prompt opens only while tag is "exit"; any other pending tag leaves the back
        // action with no effect here.
        if ("exit".equals(tag)) {
            TextView v = new TextView(this);
            v.setText("确定要退出吗？");
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            v.setGravity(Gravity.CENTER);
            v.setTextSize(16);
            Open_dhk(v, "确定", "取消");
        }
    }

    @Override
    protected void dhk_l_onc() {
        if ("exit".equals(tag)) {
            // Ends the whole process, not just this activity.
            System.exit(0);
        } else if ("zx".equals(tag)) {
            // The "zx" tag clears the local database before returning to the login screen, and
            // finish removes this activity.
            db.del();
            Intent intent = new Intent();
            intent.setClass(this, login_layout.class);
            startActivity(intent);
            finish();
        } else if ("update".equals(tag)) {
            Uri uri = Uri.parse("http://update.example/djb/djb_yz.jsp");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if ("login".equals(tag)) {
            Intent intent = new Intent();
            intent.setClass(this, login_layout.class);
            startActivity(intent);
            finish();
        }
        // Whatever action ran, tag falls back to "exit" so the next back action prompts to quit.
        tag = "exit";
    }

    @Override
    protected void dhk_r_onc() {
        // Cancelling also resets tag to "exit", so a dismissed login prompt does not stay pending.
        tag = "exit";
        Close_dhk();
    }
}

package com.quatazo.luban;

/**
 * 网页界面，与web_layout_qt相同（extras: http, tit, top）
 */
public class web_layout_nb extends web_layout_qt {
}

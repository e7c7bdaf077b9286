/*
 * A text view styled as a link: underlined and coloured with the theme's link colour.
 */
package com.quadalor.activity.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带下划线、链接样式的文字
 */
public class TextURLView extends TextView {

	public TextURLView(Context context) {
		this(context, null);
	}

	public TextURLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// OR adds the underline flag and keeps any paint flags already set, such as anti-aliasing.
		setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		setTextColor(getLinkTextColors());
	}
}

/*
 * Loads the icon font from the app's assets on first request and caches it in one static field
 * shared by both getters, so later calls ignore any context argument.
 */
package com.alrelio.wemission.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * 系统的静态数据，包括但不限于字体等的统一描述。
 */
public class SnowSystem {
	static private Typeface typeface = null;
	static public Typeface getTypeface() {
		if(typeface == null) {
		    Context context = ContextUtil.getInstance();
			typeface= Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
		}
		return typeface;
	}
	
	static public Typeface getTypeface(Context context) {
		if(typeface == null) {
			typeface= Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
		}
		return typeface;
	}
}

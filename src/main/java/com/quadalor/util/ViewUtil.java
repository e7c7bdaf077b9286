/*
 * Helpers that set a resource image on an ImageView and later clear it and free its pixels. Pair
 * setBigImage with destroyBigImage, and touch the view's image no more after destroying it.
 */
package com.quadalor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ViewUtil {

	/**
	 * Decodes the full resource each call, with no scaling, so a large image costs its full pixel
	 * size in memory until destroyBigImage frees it.
	 */
	public static void setBigImage(Context context, ImageView view, int resId) {
		if (view == null) {
			return;
		}
		view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
	}

	/**
	 * 清除图片并回收位图
	 */
	public static void destroyBigImage(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable drawable = view.getDrawable();
		// The view drops its drawable before the bitmap is recycled, so it is never left drawing a
		// recycled bitmap.
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// Skipping an already recycled bitmap makes a second destroy call on the same drawable
			// do nothing.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
}

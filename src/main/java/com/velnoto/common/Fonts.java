package com.velnoto.common;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces shipped in the app's assets as name + ".ttf".
 */
public class Fonts {

	public static Typeface headerFont;

	public static Typeface get(Context context, String name) {

		return Typeface.createFromAsset(context.getAssets(), name + ".ttf");
	}
}

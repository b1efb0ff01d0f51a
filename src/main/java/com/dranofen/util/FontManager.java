package com.dranofen.util;

import android.graphics.Typeface;

/*
 * Typefaces of the Proxima* views. The app ships no font files (there are no assets), so the
 * system's regular and bold faces stand in for Proxima Nova Regular and Bold. Being static
 * fields, they are ready before the first layout is inflated.
 */
public class FontManager {

	public static Typeface fontRegular = Typeface.DEFAULT;
	public static Typeface fontBold = Typeface.DEFAULT_BOLD;
}

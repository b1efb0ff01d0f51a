/*
 * A TextView that sets FontManager.fontRegular as its typeface in all three constructors, giving
 * XML and code-built labels the same regular font.
 */
package com.dranofen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dranofen.util.FontManager;

public class ProximaTextView extends TextView {

	public ProximaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // Left at the default typeface in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}

	public ProximaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}
	
	public ProximaTextView(Context context) {
		super(context);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}
}

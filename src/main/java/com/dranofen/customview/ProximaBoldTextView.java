/*
 * A TextView that sets FontManager.fontBold as its typeface in all three constructors, so a bold
 * label gets the same font whether built from XML or in code.
 */
package com.dranofen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dranofen.util.FontManager;

public class ProximaBoldTextView extends TextView {

	public ProximaBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
        // In the layout editor preview isInEditMode is true, so the view keeps its default
        // typeface there instead of reading FontManager.
        if (!isInEditMode())
            setTypeface(FontManager.fontBold);
	}

	public ProximaBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if (!isInEditMode())
            setTypeface(FontManager.fontBold);
	}

    public ProximaBoldTextView(Context context) {
        super(context);
        if (!isInEditMode())
            setTypeface(FontManager.fontBold);
    }
}

/*
 * An EditText whose three constructors all apply FontManager.fontRegular, so input fields share
 * the regular font used by ProximaTextView.
 */
package com.dranofen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dranofen.util.FontManager;

public class ProximaEditText extends EditText {

	public ProximaEditText(Context context) {
		super(context);
        // Skipped in the layout editor preview, where the default typeface is kept instead of
        // FontManager's.
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}

    public ProximaEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}

	public ProximaEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
	}
}

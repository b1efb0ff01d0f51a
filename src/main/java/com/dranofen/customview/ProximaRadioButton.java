/*
 * A RadioButton that applies FontManager.fontRegular in each of its three constructors, so its
 * label matches the other regular-font views however it is inflated or created.
 */
package com.dranofen.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.dranofen.util.FontManager;

public class ProximaRadioButton extends RadioButton{

    public ProximaRadioButton(Context context) {
        super(context);
        // The font is not set in the layout editor preview, where isInEditMode is true.
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
    }

    public ProximaRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
    }

    public ProximaRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            setTypeface(FontManager.fontRegular);
    }
}

package com.custom.classes;

import android.content.Context;
import android.util.AttributeSet;

import com.dranofen.customview.CircleImageView;

/*
 * Round avatar image; the same view as CircleImageView.
 */
public class RoundedImageView extends CircleImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * An EditText that, when inflated from XML, reads an integer font attribute, maps it through
 * FontType and sets the matching typeface loaded from the app's assets. The constructor that takes
 * only a Context skips this step, so instances created in code keep the default typeface.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.syvinor.shake.R;

public class ShakeEditText extends EditText {

    public ShakeEditText(Context context) {
        super(context);
    }

    public ShakeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ShakeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * The font value defaults to 0 when the attribute is absent, and it is read before recycle()
     * because a recycled TypedArray must not be read. This method has no isInEditMode check, so
     * layout previews also load the asset.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Load attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.shake_sdk_ShakeEditText, defStyleAttr, 0);

        // Set font
        int fontId = a.getInteger(R.styleable.shake_sdk_ShakeEditText_shake_sdk_font, 0);

        a.recycle();

        FontType fontType = FontType.fromValue(fontId);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontType.getPath());
        setTypeface(typeface);
    }

}

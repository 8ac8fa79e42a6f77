/*
 * A TextView that, when inflated from XML, reads an integer font attribute, maps it through
 * FontType and sets the matching typeface loaded from the app's assets. The typeface is not loaded
 * in layout-editor previews. Instances created with only a Context keep the default typeface.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvinor.shake.R;

public class ShakeTextView extends TextView {

    public ShakeTextView(Context context) {
        super(context);
    }

    public ShakeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public ShakeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs, defStyle);
    }

    /**
     * The font value defaults to 0 when absent and is read before recycle(). FontType.fromValue
     * still runs in edit mode; only the asset load and setTypeface are skipped there.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Load attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.shake_sdk_ShakeTextView, defStyleAttr, 0);


        // Set font
        int fontId = a.getInteger(R.styleable.shake_sdk_ShakeTextView_shake_sdk_font, 0);

        a.recycle();

        FontType fontType = FontType.fromValue(fontId);

        // if in editor edit mode return earlier
        if (isInEditMode()) {
            return;
        }

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontType.getPath());
        setTypeface(typeface);
    }

}

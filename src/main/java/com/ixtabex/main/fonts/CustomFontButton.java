/*
 * Button that keeps the three standard view constructors and, once the superclass has built the
 * view, passes itself, its context and its XML attributes to CustomFontUtils.applyCustomFont to
 * set the typeface.
 */
package com.ixtabex.main.fonts;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Every constructor applies the custom font. The code-only constructor passes null attributes, so
 * no font name is found and the default typeface is set.
 */
public class CustomFontButton extends AppCompatButton {

    public CustomFontButton(Context context) {
        super(context);
        // Called last in each constructor, so the font is set on a fully built view.
        CustomFontUtils.applyCustomFont(this, context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontUtils.applyCustomFont(this, context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontUtils.applyCustomFont(this, context, attrs);
    }
}

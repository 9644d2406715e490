/*
 * Applies a font chosen in layout XML to any TextView. applyCustomFont reads the customFont name
 * and customTextStyle from the CustomFontTextView styleable, then selectTypeface maps the name to
 * a cached asset typeface through FontCache. The typeface and style are set together, and the
 * TypedArray is recycled once both values have been read.
 */
package com.ixtabex.main.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixtabex.main.R;

public class CustomFontUtils {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    /**
     * Values are read from the CustomFontTextView styleable array: customFont is the font name
     * and customTextStyle the style.
     */
    public static void applyCustomFont(TextView textView, Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
        String fontName = styledAttributes.getString(R.styleable.CustomFontTextView_customFont);
        // A missing customTextStyle reads as 0, which triggers the android:textStyle fallback
        // below.
        int textStyle = styledAttributes.getInt(R.styleable.CustomFontTextView_customTextStyle, 0);

        // fall back to the plain android:textStyle attribute
        if (textStyle == 0) {
            textStyle = (attrs != null)
                    ? attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL)
                    : Typeface.NORMAL;
        }

        Typeface customFont = selectTypeface(context, fontName, textStyle);
        // When no name matched, customFont is null and TextView uses its default family in the
        // requested style.
        textView.setTypeface(customFont, textStyle);
        // The TypedArray must be recycled after use; it is released only after both values have
        // been read.
        styledAttributes.recycle();
    }

    /**
     * The name is checked against four string resources, and the matching string is then used as
     * the asset path for FontCache. Any other name, or null, gives null.
     */
    private static Typeface selectTypeface(Context context, String fontName, int textStyle) {
        if (fontName == null) {
            return null;
        }
        if (fontName.contentEquals(context.getString(R.string.font_name_header))) {
            return FontCache.getTypeface(context.getString(R.string.font_name_header), context);
        } else if (fontName.contentEquals(context.getString(R.string.font_name_roboto_condensed))) {
            return FontCache.getTypeface(context.getString(R.string.font_name_roboto_condensed), context);
        } else if (fontName.contentEquals(context.getString(R.string.font_name_korolev_condensed_medium))) {
            return FontCache.getTypeface(context.getString(R.string.font_name_korolev_condensed_medium), context);
        } else if (fontName.contentEquals(context.getString(R.string.font_name_korolev_condensed_ligth))) {
            return FontCache.getTypeface(context.getString(R.string.font_name_korolev_condensed_ligth), context);
        }
        return null;
    }
}

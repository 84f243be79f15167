package com.taltarel.global.ssp.common.util;

import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Sets a view's text and its look in one call. Text holding HTML tags is rendered as HTML with
     * its line breaks kept. {@code maxLines} 1 makes a single line, 0 leaves the lines unlimited.
     */
    public static void applyTextStyle(TextView view, String text, int sizeSp, int color, Typeface typeface, int style,
                                      int maxLines, TextUtils.TruncateAt ellipsize, boolean bold) {
        // Any '<' counts as markup, so plain text with a lone '<' also goes through Html.fromHtml.
        // The text must not be null.
        if (text.contains("<")) {
            // HTML collapses raw newlines, so they become <br> before parsing.
            view.setText(Html.fromHtml(text.replace("\n", "<br>")));
        } else {
            view.setText(text);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        // Bold is added to the given style rather than replacing it: ITALIC (2) with bold gives 3,
        // BOLD_ITALIC.
        view.setTypeface(typeface, bold ? style | Typeface.BOLD : style);
        // Values below 1 change no line setting on the view.
        if (maxLines == 1) {
            view.setSingleLine(true);
        } else if (maxLines > 1) {
            view.setMaxLines(maxLines);
        }
        view.setEllipsize(ellipsize);
    }
}

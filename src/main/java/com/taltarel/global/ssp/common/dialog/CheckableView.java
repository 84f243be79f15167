package com.taltarel.global.ssp.common.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

/** A check box drawn from its selected state: a filled blue square when checked, an empty one when not. */
public class CheckableView extends View {

    public CheckableView(Context context) {
        // "Checked" here is the view's selected flag. Toggle it with setSelected.
        super(context);
        GradientDrawable checked = new GradientDrawable();
        checked.setColor(Color.parseColor("#1db7ff"));
        GradientDrawable unchecked = new GradientDrawable();
        unchecked.setColor(Color.WHITE);
        // The stroke width is in pixels.
        unchecked.setStroke(2, Color.parseColor("#919191"));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, checked);
        // A StateListDrawable uses the first state that matches. The wildcard matches everything,
        // so it must stay last.
        background.addState(StateSet.WILD_CARD, unchecked);
        setBackground(background);
    }
}

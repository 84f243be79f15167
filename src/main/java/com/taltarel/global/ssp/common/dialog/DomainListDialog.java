/*
 * Shows the domain options as a single-choice list with one item already checked, and passes each
 * tap to the caller's listener.
 */
package com.taltarel.global.ssp.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** Lists the e-mail domains with the current one checked; a tap hands its position to the listener. */
public class DomainListDialog extends Dialog {

    public DomainListDialog(Context context, int themeId, List<String> options, int selectedIndex, boolean stripNewlines,
                            AdapterView.OnItemClickListener onItemClickListener) {
        super(context, themeId);
        List<String> labels = new ArrayList<>();
        for (String option : options) {
            // With stripNewlines each line break is removed from the label, so a two-line option
            // shows on one line; positions still match the options list.
            labels.add(stripNewlines ? option.replaceAll("\n", "") : option);
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, labels));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // selectedIndex is a position in options and sets only the initial check.
        list.setItemChecked(selectedIndex, true);
        list.setOnItemClickListener(onItemClickListener);
        setContentView(list);
    }
}

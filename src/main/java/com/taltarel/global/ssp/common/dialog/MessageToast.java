package com.taltarel.global.ssp.common.dialog;

import android.content.Context;
import android.widget.Toast;

/** Shows a message to the user as a toast. */
public class MessageToast {
    private final Context context;

    public MessageToast(Context context) {
        this.context = context;
    }

    /** @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG} */
    public void show(String message, int duration) {
        // Call this from the main thread, where CentralProcessor's callbacks arrive.
        Toast.makeText(context, message, duration).show();
    }
}

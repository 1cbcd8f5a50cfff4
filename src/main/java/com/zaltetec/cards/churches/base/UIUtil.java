/*
 * Shows a short Android toast, but only while the stored debugging-mode preference is on;
 * otherwise the message is dropped.
 */
package com.zaltetec.cards.churches.base;

import android.content.Context;
import android.widget.Toast;

import com.zaltetec.cards.churches.logic.Preferences;

public class UIUtil {
    public static void toast(Context ctx, String txt) {
        Preferences prefs = new Preferences(ctx);
        if (prefs.isDebuggingMode()) {
            Toast.makeText(ctx, txt, Toast.LENGTH_SHORT).show();
        }
    }
}

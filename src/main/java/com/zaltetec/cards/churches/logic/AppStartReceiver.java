/*
 * A broadcast receiver whose onReceive does nothing with the context or intent it gets.
 */
package com.zaltetec.cards.churches.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Cancels the suite's single update note when the broadcast carries the LATER action, and ignores
 * any other action.
 */
package com.ixrivio.khbros.suite;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The update note's "Later" action: dismisses the note. */
public class InstallReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context c, Intent i) {
        // Comparing from the constant side means a broadcast with no action is simply ignored.
        if ("com.ixrivio.khbros.suite.LATER".equals(i.getAction()))
            c.getSystemService(NotificationManager.class).cancel(Suite.NOTE_ID);
    }
}

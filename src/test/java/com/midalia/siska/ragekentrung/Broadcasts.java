/*
 * Records local broadcasts and waits for them by idling the main looper, where
 * LocalBroadcastManager delivers asynchronous broadcasts.
 */
package com.midalia.siska.ragekentrung;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: records the local broadcasts of the given actions, as the app's receivers get them. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Copy-on-write, so the list can be scanned while deliveries add to it and cleared between
     * steps.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Senders add CATEGORY_DEFAULT to their intents. The filter must list it too, because an
        // intent with a category the filter lacks does not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of action, idling the main looper for up to ten seconds until it comes. */
    Intent await(String action) throws InterruptedException {
        // Scans the whole list on each pass, so a broadcast received before the call also counts.
        // After ten seconds it fails, listing what did arrive.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
        }
        throw new AssertionError("no broadcast " + action + " in " + received);
    }

    int count(String action) {
        // Idles once, so broadcasts already posted are counted, but nothing later is waited for.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }
}

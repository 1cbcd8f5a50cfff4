/*
 * Host part: Robolectric plays the phone, and its Activity.createPendingResult returns null. As
 * Android does, the PendingIntent made here hands what is sent through it (its code as the result
 * code) to the activity's onActivityResult with the request code.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.Set;

@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {
    @RealObject
    private Activity activity;
    private final Set<Integer> registered = new HashSet<>();

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        String action = activity.getPackageName() + ".RESULT_" + requestCode;
        if (registered.add(requestCode)) {
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    callOnActivityResult(requestCode, getResultCode(), intent);
                }
            }, new IntentFilter(action));
        }
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action), flags);
    }
}

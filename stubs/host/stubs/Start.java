/*
 * The start: the app run as a user runs it, with Robolectric playing the phone (see Phone). It opens
 * MainActivity, prints the channel list that the first start shows, picks the first free channel,
 * lets the update run, and prints what the main screen then shows. Run: mvn -B test -Dtest=Start
 */
package stubs;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltetec.cards.churches.Channel;
import com.zaltetec.cards.churches.MainActivity;
import com.zaltetec.cards.churches.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.prepare(new BillingStandIn());
        final MainActivity activity = Phone.open().get();
        final ListView channels = (ListView) activity.findViewById(R.id.listView);
        Phone.runUntil(() -> channels.getAdapter() != null);
        System.out.println("== Channels (" + System.getProperty(ServerStandIn.ADDRESS_PROPERTY) + ")");
        int free = -1;
        for (int i = 0; channels.getAdapter() != null && i < channels.getAdapter().getCount(); i++) {
            View row = channels.getAdapter().getView(i, null, channels);
            System.out.println(text(row, R.id.title) + " | " + text(row, R.id.desc) + " | " + text(row, R.id.subs_type));
            if (free < 0 && ((Channel) channels.getAdapter().getItem(i)).sub_type != 1) {
                free = i;
            }
        }
        if (free < 0) {
            System.out.println("No free channel to pick");
            return;
        }
        System.out.println("== Picking channel " + (free + 1));
        channels.performItemClick(null, free, free);
        Phone.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("main") != null
                && activity.dialog != null && !activity.dialog.isShowing());
        View screen = activity.getSupportFragmentManager().findFragmentByTag("main").getView();
        System.out.println("== Main screen");
        System.out.println("title: " + text(screen, R.id.title));
        System.out.println("desc:  " + text(screen, R.id.desc));
        System.out.println("desc2: " + text(screen, R.id.desc2));
        System.out.println("picture shown: " + (((ImageView) screen.findViewById(R.id.image)).getDrawable() != null));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

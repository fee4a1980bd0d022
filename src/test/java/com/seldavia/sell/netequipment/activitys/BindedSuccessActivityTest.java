/*
 * Opens two screens from intents that must resolve against the manifest: the bind success screen
 * once for each product type, and the privacy screen. For the success screen the test checks which
 * product layout shows, waits for the image to load, and checks that its button opens the bind
 * records and finishes the screen. For the privacy screen it checks the page loaded in the web
 * view and that back finishes the screen.
 */
package com.seldavia.sell.netequipment.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.seldavia.sell.aftersalesregister.activitys.BindedActivity;
import com.seldavia.sell.netequipment.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import testutil.Phone;

/**
 * The bind's success screen (the setup screen starts it) and the privacy screen (nothing starts
 * it), opened from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class BindedSuccessActivityTest {
    private static Intent fromManifest(Class<?> activity) {
        Intent intent = new Intent().setClassName(Phone.app(), activity.getName());
        // The test builds these activities directly, so resolving the intent is what proves the
        // manifest declares them.
        assertNotNull(Phone.app().getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    @Test
    public void bindSuccessShowsTheProductAndTheImage_andReturnsToTheRecords() {
        // Indexed by type: type 0 shows the electric layout and hides the gas one, and type 1 does
        // the reverse.
        int[][] shown = {{View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}};
        for (int type = 0; type < 2; type++) {
            BindedSuccessActivity activity = Robolectric.buildActivity(BindedSuccessActivity.class,
                    fromManifest(BindedSuccessActivity.class).putExtra("type", type)).setup().get();
            assertEquals(shown[type][0], activity.findViewById(R.id.dianre_layout).getVisibility());
            assertEquals(shown[type][1], activity.findViewById(R.id.ranre_layout).getVisibility());
            ImageView image = activity.findViewById(R.id.scan_code_img);
            // Picasso hands on its loads in batches, after a delay on the phone's clock
            Phone.waitFor(() -> {
                // Each poll moves the main looper's clock forward 50 ms, so delayed posts come due
                // while the test waits.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return image.getDrawable() != null;
            });

            // Type 0 leaves through the bind-history button and type 1 through back; both must
            // open the bind records.
            activity.findViewById(type == 0 ? R.id.bind_history : R.id.back).performClick();
            assertEquals(BindedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void privacyShowsThePolicyPage() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class, fromManifest(PrivacyActivity.class)).setup().get();
        // The check reads the last URL the web view's shadow was asked to load.
        assertEquals("http://account.appvendor.example/html/privacypolicy.html",
                shadowOf((WebView) activity.findViewById(R.id.mwebview)).getLastLoadedUrl());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}

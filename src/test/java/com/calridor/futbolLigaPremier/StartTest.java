/*
 * Checks the start-up path: the splash screen loads data from a served sample folder and then
 * opens the match list, or, with no server answering, shows a failure toast and opens nothing.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void reset() {
        TestSupport.resetApp();
    }

    @Test
    public void startLoadsTheDataAndOpensTheCurrentWeek() throws Exception {
        try (DataServer server = TestSupport.serve(TestSupport.SAMPLE)) {
            SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
            Intent[] next = new Intent[1];
            // getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
            // array for the assertions below.
            TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
            assertEquals(MatchesActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(11, next[0].getIntExtra("division", 0));

            // Starting the match screen with the splash screen's own intent carries its division
            // extra 11 across.
            MatchesActivity matches = Robolectric.buildActivity(MatchesActivity.class, next[0]).setup().get();
            assertEquals("Week 3", ((TextView) matches.findViewById(R.id.menuSelect_txt)).getText().toString());
            assertNotNull(matches.findViewById(108));
        }
    }

    @Test
    public void startWithoutDataServerSaysSoAndStays() throws Exception {
        // Serving and then closing at once leaves the data server setting pointing at an address
        // where nothing listens, so the update fails.
        DataServer server = TestSupport.serve(TestSupport.SAMPLE);
        server.close();
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(splash.getString(R.string.updateFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}

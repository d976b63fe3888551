/*
 * Tests, under Robolectric, that running Googleplay_1591582232_a7af6ba3dd against the application
 * opens this package's store page. The market link is preferred when an activity handles it, the
 * web page is used when only that resolves, and a toast appears when neither does. Each test
 * registers fake resolving activities with the shadow package manager, then reads the next started
 * intent from the shadow application. Link conversion by MarketLinkHelper is also checked.
 */
package com.midalia.siska.ragekentrung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String ID = "details?id=com.midalia.siska.ragekentrung";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void onlyResolvableActivitiesStart() {
        // With activity checking on, a start fails for any intent no registered activity resolves,
        // so register decides which links can open.
        shadowOf(app).checkActivities(true);
    }

    private void register(String link) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Viewer";
        // Resolution matches this exact VIEW intent and URI, so the link string must equal the one
        // the code under test builds.
        shadowOf(app.getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
    }

    private void assertOpened(String link) {
        new Googleplay_1591582232_a7af6ba3dd().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        // Masking keeps other flags from failing the check; a new task is required because the
        // start comes from an application context, not an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void opensStoreApp() {
        register("market://" + ID);
        // Both links resolve here, so the market link winning shows it is tried first.
        register("http://play.google.com/store/apps/" + ID);
        assertOpened("market://" + ID);
    }

    @Test
    public void fallsBackToWebPage() {
        register("http://play.google.com/store/apps/" + ID);
        assertOpened("http://play.google.com/store/apps/" + ID);
    }

    @Test
    public void toastsWhenNothingOpensLink() {
        // Nothing is registered, so every start attempt is refused.
        new Googleplay_1591582232_a7af6ba3dd().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStoreLinks() {
        assertEquals("android?p=com.example.app", MarketLinkHelper.toAmazonAppId("details?id=com.example.app"));
        assertEquals("android?s=rage", MarketLinkHelper.toAmazonAppId("search?q=rage"));
        // Developer links have no converted form and yield an empty string, as does the
        // alternative store link for this id here.
        assertEquals("", MarketLinkHelper.toAmazonAppId("developer?id=Someone"));
        assertEquals("", MarketLinkHelper.getAlternativeStoreLink(app, ID));
    }
}

/*
 * Drives Main through MainDriver to test the premium button in two states. With nothing owned,
 * tapping the button leaves the full version locked and the same ad view visible. With the premium
 * SKU marked owned before Main starts, Main comes up unlocked with no ad view, and the button
 * opens dialog 66, which its right button closes. The @After step clears IabHelper's static owned
 * set, so each test begins with nothing owned.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import by.briretor.kingsquare.billing.IabHelper;
import by.briretor.kingsquare.settings.Settings;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The menu's premium button: the billing stand-in answers unpaid; an owned item unlocks Main. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The product id that the second test marks as owned before it builds the MainDriver, so the
     * unlock is in place when Main starts.
     */
    private static final String SKU = "by.briretor.kingsquare.premium";

    private MainDriver app;

    @After
    public void close() {
        app.close();
        // the store account is the JVM's: later tests own nothing again
        ReflectionHelpers.<Set<String>>getStaticField(IabHelper.class, "ownedForTest").clear();
    }

    @Test
    public void unpaidPurchaseLeavesTheFreeVersionWithItsAds() {
        app = new MainDriver();
        View ad = app.main.findViewById(R.id.adView);
        assertNotNull(ad);
        app.click(R.id.donate_btn);
        Offline.idle();
        assertFalse(Settings.getInstance(app.main).isFullVersionUnlocked());
        // Comparing the references checks that the purchase attempt neither replaced nor removed
        // the ad view, not only that some ad view is visible.
        assertTrue(ad == app.main.findViewById(R.id.adView) && ad.getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownedPremiumUnlocksMainAndTheButtonOffersRating() {
        IabHelper.setOwnedForTest(SKU);
        app = new MainDriver();
        assertTrue(Settings.getInstance(app.main).isFullVersionUnlocked());
        assertNull(app.main.findViewById(R.id.adView));
        app.click(R.id.donate_btn);
        assertTrue(app.showing(66));
        app.clickInDialog(66, R.id.dialog_btn_right);
        assertFalse(app.showing(66));
    }
}

/*
 * Tests PromoActivity's three choices, rate, not now and never ask, against the "rated"
 * preference, including the case where no store app can open the rating link.
 */
package app.cyrevia.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import app.cyrevia.Host;
import app.cyrevia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    PromoActivity start() {
        // Clearing the preferences makes each round start unrated.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();
        return Robolectric.buildActivity(PromoActivity.class, new Intent(Host.app(), PromoActivity.class)).setup().get();
    }

    boolean rated() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("rated", false);
    }

    @Test
    public void rateNotNowAndNeverAsk() {
        PromoActivity promo = start();
        Host.click(promo.getWindow().getDecorView(), promo.getString(R.string.rate));
        assertTrue(rated());
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=app.cyrevia", store.getDataString());

        promo = start();
        // With activity checking on, starting the store intent fails because nothing resolves it,
        // so the activity shows the store_na toast.
        shadowOf(Host.app()).checkActivities(true);
        Host.click(promo.getWindow().getDecorView(), promo.getString(R.string.rate));
        assertEquals(promo.getString(R.string.store_na), ShadowToast.getTextOfLatestToast());

        promo = start();
        Host.click(promo.getWindow().getDecorView(), promo.getString(R.string.not_now));
        assertTrue(promo.isFinishing());
        // Not now closes the screen without marking the app as rated.
        assertFalse(rated());

        promo = start();
        ((CheckBox) promo.findViewById(R.id.checkbox)).performClick();
        assertTrue(rated());
    }
}

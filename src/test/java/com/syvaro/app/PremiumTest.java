/*
 * Tests the premium screen while no billing service answers under Robolectric, so it shows fixed
 * prices and answers purchases and restores with toasts. setUp builds the activity and waits for
 * the progress bar to leave VISIBLE, and waitForToast polls the main looper until a given toast
 * appears. The second test reaches the billing client's PurchasesUpdatedListener by reflection
 * through field and findListener, then feeds it a canceled purchase and then a paid one.
 */
package com.syvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import java.lang.reflect.Field;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private PremiumActivity a;

    @Before public void setUp() throws Exception {
        TestSupport.passSecurityCheck();
        a = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // The bar stays VISIBLE while billing is connecting, and the loop below gives it up to
        // five seconds to go.
        View progress = a.findViewById(R.id.premiumProgressBar);
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) { // billing answers on its own threads
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForToast(String text) throws Exception {
        // Polls up to 100 times at 50 ms, idling the main looper each time so that posted toasts
        // are shown. It asserts after the loop, so a timeout fails with the last toast's text.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test public void withoutBillingServiceShowsUnpaidState() throws Exception {
        assertEquals(View.GONE, a.findViewById(R.id.premiumProgressBar).getVisibility());
        // With no billing answer the screen shows these fixed prices.
        assertEquals("$14.99", ((TextView) a.findViewById(R.id.tvYearlyPrice)).getText().toString());
        assertEquals("$24.99", ((TextView) a.findViewById(R.id.tvLifetimePrice)).getText().toString());
        a.findViewById(R.id.btnBuyLifetime).performClick();
        waitForToast("Testing Mode: Product not created on Google Play Console yet.");
        a.findViewById(R.id.btnRestorePurchases).performClick();
        waitForToast("No active purchases found to restore.");
        // Refresh starts SplashActivity and finishes this screen.
        a.findViewById(R.id.btnRefreshMac).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Play answers a purchase through the client's PurchasesUpdatedListener; the test plays that answer. */
    @Test public void paidPurchaseReachesBackendVerificationError() throws Exception {
        // Reads billingManager from the activity, then that object's billingClient, and searches
        // the client two levels deep for the listener.
        PurchasesUpdatedListener play = findListener(field(field(a, "billingManager"), "billingClient"), 2);
        // A canceled result with a null purchase list must give only the cancel toast.
        play.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        waitForToast("Purchase canceled by user.");
        // A paid purchase for premium_lifetime, built from the JSON and the signature string that
        // the Purchase constructor takes.
        Purchase paid = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"premium_lifetime\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"tok\",\"acknowledged\":true}", "sig");
        play.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(paid));
        // The paid purchase goes on to verification, which fails here with a network error, and
        // the progress bar must be hidden again afterwards.
        waitForToast("Network Error: Could not verify purchase.");
        assertEquals(View.GONE, a.findViewById(R.id.premiumProgressBar).getVisibility());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at inherited fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Depth-first over declared fields: it returns the first PurchasesUpdatedListener it finds. It
     * recurses only into non-null values whose class is in com.android.billingclient, and only
     * while depth is above 0, so a depth of 2 reaches fields up to two objects below o. It returns
     * null when nothing matches.
     */
    private static PurchasesUpdatedListener findListener(Object o, int depth) throws Exception {
        for (Field f : o.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            Object v = f.get(o);
            if (v instanceof PurchasesUpdatedListener) return (PurchasesUpdatedListener) v;
            if (depth > 0 && v != null && v.getClass().getName().startsWith("com.android.billingclient")) {
                PurchasesUpdatedListener l = findListener(v, depth - 1);
                if (l != null) return l;
            }
        }
        return null;
    }
}

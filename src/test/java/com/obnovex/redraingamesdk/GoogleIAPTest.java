/*
 * Checks GoogleIAP under Robolectric by capturing System.out, where the UnityPlayer stub prints
 * every message sent to the game, next to GoogleIAP's debug lines. Each test calls init first,
 * which runs InitIAP with two SKUs; the stub answers the connection and the SKU query on the spot.
 * Purchases are seeded with own and delivered with report or the query methods. The tests then
 * assert on the printed messages and on what is left in owned.
 */
package com.obnovex.redraingamesdk;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.PaidPurchases.own;
import static com.android.billingclient.api.PaidPurchases.owned;
import static com.android.billingclient.api.PaidPurchases.report;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * The stub UnityPlayer prints "UnitySendMessage object.method: message", so SEND plus a method
     * name matches a message to the GoogleIAP object.
     */
    private static final String SEND = "UnitySendMessage GoogleIAP.";
    private final GoogleIAP iap = GoogleIAP.Instance;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;

    @Before
    public void start() {
        // Autoflush puts every println into out at once; stop restores the real stream so later
        // output is not swallowed.
        System.setOut(new PrintStream(out, true));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        System.setOut(stdout);
    }

    /**
     * Returns and clears the capture, so each assertion sees only the output since the previous
     * call.
     */
    private String printed() {
        String s = out.toString();
        out.reset();
        return s;
    }

    private String init(boolean isDebug) {
        iap.InitIAP(activity, new String[]{"gems_100", "gems_500"}, isDebug);
        return printed();
    }

    @Test
    public void testFunPrints() {
        GoogleIAP.TestFun();
        assertEquals("GoogleIAP::TestFun()", printed().trim());
    }

    @Test
    public void initIAPLoadsSkusAndSendsCountry() {
        // Robolectric's default locale is en-US, so the country sent is US; with debug off it is
        // the only line printed.
        assertEquals(SEND + "JavaCallGetCountry: US", init(false).trim());
        // The stub returns details in the order of the requested list.
        assertEquals("gems_500", iap.vecSkuDetails.get(1).getSku());
    }

    @Test
    public void isDebugTurnsDebugLinesOnAndOff() {
        String debug = init(true);
        assertTrue(debug.contains("GoogleIAP::onBillingSetupFinished(): code:0"));
        assertTrue(debug.contains("GoogleIAP::onSkuDetailsResponse():  originalJson:{\"productId\":\"gems_100\""));
        // A second init with false prints no debug lines, so the flag does not carry over from the
        // first init.
        assertFalse(init(false).contains("GoogleIAP::"));
    }

    @Test
    public void payOfLoadedSkuIsAnsweredUnpaidAndUnknownSkuLaunchesNothing() {
        init(false);
        iap.Pay("gems_100");
        // The stub never pays: it reports USER_CANCELED with "not paid: gems_100", which GoogleIAP
        // passes on as JavaCallPayCanceled.
        assertEquals(SEND + "JavaCallPayCanceled: not paid: gems_100", printed().trim());
        iap.Pay("gems_unknown");
        // No trim here: an SKU missing from the loaded details prints nothing at all.
        assertEquals("", printed());
    }

    @Test
    public void purchaseUpdatesReachTheGame() throws Exception {
        init(false);
        Purchase paid = own(iap.billingClient, "gems_100", "t1", PURCHASED);
        // An OK update with a PURCHASED item sends PaySuccess as orderId, tab, original JSON, then
        // consumes it, and the stub's consumeAsync drops it from owned.
        report(iap.billingClient, OK, paid);
        String s = printed();
        assertTrue(s.contains(SEND + "JavaCallPaySuccess: GPA.t1\t" + paid.getOriginalJson()));
        assertTrue(s.contains(SEND + "JavaCallConsumePurchase: gems_100\tGPA.t1"));
        assertTrue(owned(iap.billingClient).isEmpty());

        Purchase pending = own(iap.billingClient, "gems_500", "t2", PENDING);
        report(iap.billingClient, OK, pending);
        // A PENDING purchase is neither reported nor consumed, so it stays owned.
        assertEquals("", printed());
        assertEquals(Arrays.asList(pending), owned(iap.billingClient));

        // A non-OK update with no purchases becomes PayFailed with the debug message, here "code
        // 8" built by report.
        report(iap.billingClient, ITEM_NOT_OWNED);
        assertEquals(SEND + "JavaCallPayFailed: code " + ITEM_NOT_OWNED, printed().trim());
    }

    @Test
    public void queryPurchasesConsumesEveryPurchasedOne() throws Exception {
        init(false);
        own(iap.billingClient, "gems_100", "t1", PURCHASED);
        Purchase pending = own(iap.billingClient, "gems_500", "t2", PENDING);
        own(iap.billingClient, "gems_500", "t3", PURCHASED);
        // Of the three seeds only t1 and t3 are PURCHASED; both are consumed and leave owned,
        // while pending t2 stays.
        iap.QueryPurchases();
        String s = printed();
        assertTrue(s.contains(SEND + "JavaCallConsumePurchase: gems_100\tGPA.t1"));
        assertTrue(s.contains(SEND + "JavaCallConsumePurchase: gems_500\tGPA.t3"));
        assertEquals(Arrays.asList(pending), owned(iap.billingClient));
    }

    @Test
    public void cShareCallQueryPurchasesConsumesOnlyThatToken() throws Exception {
        init(false);
        Purchase first = own(iap.billingClient, "gems_100", "t1", PURCHASED);
        own(iap.billingClient, "gems_500", "t2", PURCHASED);
        iap.CShareCallQueryPurchases("t2");
        // The "\n" assumes println's line separator is a bare newline.
        assertTrue(printed().endsWith(SEND + "JavaCallConsumePurchase: gems_500\tGPA.t2\n"));
        iap.CShareCallQueryPurchases("t9");
        assertFalse(printed().contains("JavaCallConsumePurchase"));
        // t9 matched nothing and t2 was consumed above, so only t1 is left.
        assertEquals(Arrays.asList(first), owned(iap.billingClient));
    }

    @Test
    public void getAndroidIDReadsTheDevicesId() {
        // Stored before init, so the ID is in place whether InitIAP or GetAndroidID reads it.
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "5d3f8a1c2b4e6f70");
        init(false);
        assertEquals("5d3f8a1c2b4e6f70", iap.GetAndroidID());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void getCountryFollowsTheLocale() {
        init(false);
        assertEquals("FR", iap.GetCountry());
    }
}

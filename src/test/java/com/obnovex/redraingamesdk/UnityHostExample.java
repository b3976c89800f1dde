/*
 * Runs the plug-in's entry points once, in order, with debug on. It prints results instead of
 * asserting, so the console shows what the game would receive.
 */
package com.obnovex.redraingamesdk;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: plays the game's C# scripts, calling the plug-in in the game's order (see README.md). */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "5d3f8a1c2b4e6f70");

        GoogleIAP.TestFun();
        GoogleIAP.Instance.InitIAP(activity, new String[]{"gems_100", "gems_500"}, true);
        System.out.println("country: " + GoogleIAP.Instance.GetCountry());
        System.out.println("android id: " + GoogleIAP.Instance.GetAndroidID());
        // As GoogleIAPTest shows, the stub cancels gems_100 as unpaid, and the unknown SKU
        // launches nothing.
        GoogleIAP.Instance.Pay("gems_100");
        GoogleIAP.Instance.Pay("gems_unknown");
        GoogleIAP.Instance.QueryPurchases();
        GoogleIAP.Instance.CShareCallQueryPurchases("token-from-the-game");
    }
}

/*
 * Checks that a Play Store install-referrer broadcast reaches InstalTrackingReceiver and is handed
 * to Unity, decoded, whether Unity asks before or after the broadcast. It also checks that a
 * forwarding entry in MultipleInstallReferrerReceiver's meta-data, with a key in mixed case, still
 * yields exactly one answer.
 */
package com.cymeza.InstallTracking;

import static com.cymeza.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
    private static final String ANSWER = "Track.OnInstallInfoReceived(utm_source=store&c=1)";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Both statics persist between Robolectric tests. The first test also calls setUp again,
        // so its second ordering starts with no stored info or receiver.
        setStatic(InstalTrackingReceiver.class, "_installInfo", null);
        setStatic(InstalTrackingReceiver.class, "_receiverName", null);
    }

    private void storeSendsReferrer() {
        // The referrer arrives percent-encoded, and the answer carries it decoded, as
        // utm_source=store&c=1.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dstore%26c%3D1"));
        idle();
    }

    @Test
    public void referrerIsForwardedAndDeliveredInEitherOrder() throws Exception {
        storeSendsReferrer();
        InstalTrackingReceiver.RequestInstallInfo("Track");
        assertEquals(Arrays.asList(ANSWER), unity());

        setUp();
        InstalTrackingReceiver.RequestInstallInfo("Track");
        storeSendsReferrer();
        // Asking first stores the receiver name, and the later broadcast then delivers the same
        // answer.
        assertEquals(Arrays.asList(ANSWER, ANSWER), unity());
    }

    @Test
    public void forwardingNameMatchesItsPrefixInAnyCase() throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getReceiverInfo(new ComponentName(app, MultipleInstallReferrerReceiver.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        // The key mixes case and ends in a number. Forwarding must still find the tracking
        // receiver by it, and Unity gets one answer, not two.
        info.metaData.putString("cymeza_Forward_Referral_7", InstalTrackingReceiver.class.getName());
        shadowOf(pm).addOrUpdateReceiver(info);

        storeSendsReferrer();
        InstalTrackingReceiver.RequestInstallInfo("Track");
        assertEquals(Arrays.asList(ANSWER), unity());
    }
}

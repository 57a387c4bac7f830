/*
 * Checks how the application reacts to network changes reported by Robolectric's shadow
 * ConnectivityManager. A VPN transport on the active network must open NoVpnActivity as a fresh
 * task. The network callbacks the app registered must bind the process to a network that becomes
 * available and release it when that network is lost.
 */
package rodo.tv.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    @Test
    public void vpnNetworkOpensNoVpnScreenOverTheCurrentOne() {
        BbbbActivity current = Robolectric.buildActivity(BbbbActivity.class).setup().get();
        // The reaction under test belongs to the application object, so the test first checks that
        // Robolectric built the app as MyApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Moves the main looper 400 ms forward in fake time, so whatever the app posts in reaction
        // to the new capabilities runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Intent started = shadowOf(current).getNextStartedActivity();
        assertEquals(NoVpnActivity.class.getName(), started.getComponent().getClassName());
        // Both flags and nothing else, so the new screen replaces the whole task instead of
        // stacking over the current activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        // Building NoVpnActivity from the captured intent checks that the screen it opens can
        // actually be set up.
        Robolectric.buildActivity(NoVpnActivity.class, started).setup();
    }

    @Test
    public void losingTheBoundNetworkUnbindsTheProcess() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = cm.getActiveNetwork();
        // Every callback registered on the shadow manager is invoked by hand, the way the system
        // would invoke it, so the test does not depend on which callback does the binding.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        assertEquals(wifi, cm.getBoundNetworkForProcess());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        assertNull(cm.getBoundNetworkForProcess());
    }
}

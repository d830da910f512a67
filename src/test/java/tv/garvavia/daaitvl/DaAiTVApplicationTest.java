/*
 * Checks DaAiTVApplication's static helpers under Robolectric. It checks that the application the
 * host creates is the one getInstance returns, and that the name comes from the package. It also
 * checks that tablet detection follows resource qualifiers, that connectivity is read from the
 * active network, and that local broadcasts reach only matching, registered receivers.
 * Connectivity is driven by swapping the shadow ConnectivityManager's active network: none,
 * connected Wi-Fi, then disconnected Wi-Fi.
 */
package tv.garvavia.daaitvl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application object that the host creates from the manifest, and its helpers. */
@RunWith(RobolectricTestRunner.class)
public class DaAiTVApplicationTest {

    @Test
    public void hostCreatesTheApplicationWithItsHelpers() {
        assertSame(RuntimeEnvironment.getApplication(), DaAiTVApplication.getInstance());
        assertEquals("tv.garvavia.daaitvl", DaAiTVApplication.getApplicationName());
        // Default qualifiers describe a phone-sized screen, so this is false here;
        // tabletFromResources covers the true case.
        assertFalse(DaAiTVApplication.isTablet());

        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all must count as disconnected rather than fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DaAiTVApplication.isNetworkConnected());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(DaAiTVApplication.isNetworkConnected());
        // A network that exists but is in the DISCONNECTED state must also give false, so the
        // check looks at the state, not only at presence.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(DaAiTVApplication.isNetworkConnected());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFromResources() {
        assertTrue(DaAiTVApplication.isTablet());
    }

    @Test
    public void localBroadcastsReachRegisteredReceiversOnly() {
        final List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        DaAiTVApplication.registerLocalReceiver(receiver, new IntentFilter("test.LOCAL"));
        DaAiTVApplication.sendLocalBroadcast(new Intent("test.LOCAL"));
        DaAiTVApplication.sendLocalBroadcast(new Intent("test.OTHER"));
        // Deliveries are checked only after the main looper is drained, so none are still waiting
        // when the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // One entry: test.OTHER does not match the filter and is dropped.
        assertEquals(1, received.size());

        DaAiTVApplication.unregisterLocalReceiver(receiver);
        DaAiTVApplication.sendLocalBroadcast(new Intent("test.LOCAL"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one, so unregistering stops delivery even for a matching action.
        assertEquals(1, received.size());
    }
}

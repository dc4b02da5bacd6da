/*
 * Checks that PluginReceiver counts static and dynamic plugin broadcasts separately.
 */
package za.co.callevik.mxgalaxywars.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import za.co.callevik.mxgalaxywars.AppTestBase;

public class PluginReceiverTest extends AppTestBase {

    @Test
    public void pluginBroadcastsAreCountedByKind() {
        // The counts live in static fields and persist across tests, so the test compares deltas
        // from these starting values.
        int statics = PluginReceiver.getStaticCount();
        int dynamics = PluginReceiver.getDynamicCount();

        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent("com.android.broadcast.PLUGIN_STATIC").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("com.android.broadcast.PLUGIN_DYNAMIC").setPackage(app.getPackageName()));
        app.sendBroadcast(new Intent("com.android.broadcast.PLUGIN_DYNAMIC").setPackage(app.getPackageName()));
        // Registered receivers get the broadcasts only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(statics + 1, PluginReceiver.getStaticCount());
        assertEquals(dynamics + 2, PluginReceiver.getDynamicCount());
    }
}

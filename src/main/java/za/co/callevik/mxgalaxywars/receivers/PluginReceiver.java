/*
 * Counts received broadcasts by action: each intent matching one of two plugin actions increments
 * its own static counter, and the getters read those totals, which are shared by every receiver
 * instance in the process.
 */
package za.co.callevik.mxgalaxywars.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PluginReceiver extends BroadcastReceiver {
    
    private static int staticPluginCount;
    private static int dynamicPluginCount;
    
    public static int getDynamicCount() {
        return dynamicPluginCount;
    }
    
    public static int getStaticCount() {
        return staticPluginCount;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions fall through both checks and change neither count.
        if (intent.getAction().equals("com.android.broadcast.PLUGIN_STATIC")) {
            staticPluginCount++;
        } else if (intent.getAction().equals("com.android.broadcast.PLUGIN_DYNAMIC")) {
            dynamicPluginCount++;
        }
    }
    
}

/*
 * Reads Android's per-uid byte counters from TrafficStats on every call; nothing is cached.
 */
package app.network;

import android.net.TrafficStats;

/**
 * The bytes one app uid has sent and received since the device started.
 */
public class NetworkTrafficStats {

    private final int uid;

    public NetworkTrafficStats(int uid) {
        this.uid = uid;
    }

    public boolean isSupported() {
        // Only the sent counter is probed. When it is unsupported, getTxBytes returns UNSUPPORTED
        // itself rather than a count.
        return TrafficStats.getUidTxBytes(uid) != TrafficStats.UNSUPPORTED;
    }

    public long getTxBytes() {
        return TrafficStats.getUidTxBytes(uid);
    }

    public long getRxBytes() {
        return TrafficStats.getUidRxBytes(uid);
    }
}

package com.mivorio.dev331365.app1001184;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connection state, read without a Context argument (callers run on service and AsyncTask
 * threads): the application context is looked up on each call.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True while the cache may download: a network is connected and it is not metered, so
     * queued tracks are not fetched over mobile data.
     */
    public static boolean isCachingAvailable() {
        ConnectivityManager manager = connectivity();
        return isAvailable() && manager != null && !manager.isActiveNetworkMetered();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = connectivity();
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext();
        return (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * The running application, from ActivityThread.currentApplication(); null before it exists.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

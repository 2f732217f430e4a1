/*
 * Stand-in for IronSource's ad mediation, an ad service that is not rebuilt here: it writes the
 * metadata that it is given to the log.
 */
package com.ironsource.mediationsdk;

import android.util.Log;

public class IronSource {

    public static void setMetaData(String key, String value) {
        Log.i("IronSource", "setMetaData " + key + "=" + value);
    }
}

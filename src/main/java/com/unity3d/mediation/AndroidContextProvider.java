/*
 * Holds the Android Context that AdapterWrapper passes to adapter load and initialization calls.
 */
package com.unity3d.mediation;

import android.content.Context;

public class AndroidContextProvider implements AdapterFactory {
    public final Context context;

    public AndroidContextProvider(Context context) {
        this.context = context;
    }

}

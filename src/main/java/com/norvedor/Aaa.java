/*
 * Exposes one static native call, implemented in the loaded native library, that returns a byte
 * array.
 */
package com.norvedor;

import android.content.Context;
import android.content.res.AssetManager;

public class Aaa {
    static {
        // Runs once at class load, before any native call.
        System.loadLibrary("native-lib");
    }
    public static native byte[] GetString(
        int nResBanner,
        String sBunker,
        String sName,
        String sCompany,
        String sKey,
        AssetManager mgr,
        String sLinkTarget,
        Context ctx,
        byte[] bA,
        String sClub);
}

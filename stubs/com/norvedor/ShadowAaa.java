/*
 * STAND-IN for the native library "native-lib" behind com.norvedor.Aaa: the maker's reader of the
 * app's hidden assets and its catalogue exchange, which is not to be had here. It is a Robolectric
 * shadow (registered in src/test/resources/robolectric.properties) that skips loading the library
 * and answers GetString from plain files, the way its callers in MainActivity and PageClient use
 * it. It decodes nothing and holds no pages of its own.
 */
package com.norvedor;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(Aaa.class)
public class ShadowAaa {

    /** No native library exists here, so nothing is loaded. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Modes 5 and 8 read the path of sKey (a relative path or a full URL; no leading '/', no
     * query, %20 decoded) from the assets, else from the files folder (sCompany). Mode 5 for
     * books.php answers the address to download: the request URL itself. Mode 6 hands the
     * downloaded bytes back; mode 7 (the download failed) and a missing file answer a "file not
     * found" text.
     */
    @Implementation
    protected static byte[] GetString(int nResBanner, String sBunker, String sName, String sCompany,
            String sKey, AssetManager mgr, String sLinkTarget, Context ctx, byte[] bA, String sClub) {
        if (nResBanner == 6) {
            return bA;
        }
        if (nResBanner == 5 && sKey.contains("/books.php")) {
            return sKey.getBytes(StandardCharsets.UTF_8);
        }
        String path = Uri.parse(sKey).getPath().replaceFirst("^/", "");
        if (nResBanner == 5 || nResBanner == 8) {
            try (InputStream in = mgr.open(path)) {
                return in.readAllBytes();
            } catch (IOException notAnAsset) {
                File file = new File(sCompany, path);
                try {
                    return Files.readAllBytes(file.toPath());
                } catch (IOException notAFile) {
                    // answered below
                }
            }
        }
        return ("file not found: " + path).getBytes(StandardCharsets.UTF_8);
    }
}

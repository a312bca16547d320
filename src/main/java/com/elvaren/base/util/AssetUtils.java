/*
 * Reads a whole asset through the AssetManager into memory and returns it as UTF-8 text, logging
 * and returning an empty string on any read failure.
 */
package com.elvaren.base.util;

import android.content.Context;

import com.elvaren.base.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    /**
     * The whole asset as UTF-8 text, or an empty string when it can't be read.
     */
    public static String readAsset(Context context, String path) {
        // Declared outside the try so that the finally block can tell whether the stream was
        // opened.
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once after the full read keeps a multi-byte character that spans two
            // 8192-byte reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.e("asset " + path + " : " + e);
            // Callers cannot tell a missing asset from an empty one.
            return "";
        } finally {
            if (in != null) {
                try {
                    // An error on close is ignored; the text, or the empty result, is already
                    // decided.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

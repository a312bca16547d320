// Stand-in for the libjpeg-turbo JNI encoder: encodes with Bitmap.compress and throws when it cannot, so callers fall back.
package com.cysavan.android.jni;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class JPTurboJPEG {
    public static void compress(Bitmap bitmap, int quality, OutputStream outputStream) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || outputStream == null) {
            throw new IOException("nothing to encode");
        }
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
            throw new IOException("jpeg encoding failed");
        }
        outputStream.flush();
    }
}

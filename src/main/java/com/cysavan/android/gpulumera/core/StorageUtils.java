/*
 * Static helpers for the picture save location. getPathFromUri turns document and tree ids of the
 * external storage provider into filesystem paths. It relies on getSecondaryStoragePath, which
 * finds the removable volume root among the app's external files directories.
 * isPathOnSecondaryStorage classifies either a content URI or a plain path, and the two space
 * checks compare usable bytes with MIN_FREE_BYTES.
 */
package com.cysavan.android.gpulumera.core;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Paths of the save folder: tree URIs of the external storage provider, the primary volume and a
 * removable (secondary) volume, and whether they have room for more pictures.
 */
public class StorageUtils {
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    /** Below this many free bytes a volume counts as full. */
    private static final long MIN_FREE_BYTES = 50L * 1024 * 1024;

    /**
     * Null gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return uri != null && EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * A document or tree URI of the external storage provider becomes a file path: "primary:DCIM/x"
     * is DCIM/x on the primary volume, "1234-5678:x" is x on the removable volume. A file URI or a
     * plain path is returned as a path. Anything else gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        // A URI with no scheme, or a file URI, returns its path component unchanged.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The DocumentsContract id methods used below need API 21, so earlier versions return
        // null.
        if (!isExternalStorageDocument(uri) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        String docId;
        // getDocumentId throws for a tree URI with no document part, and the tree id is used
        // instead.
        try {
            docId = DocumentsContract.getDocumentId(uri);
        } catch (Exception e) {
            docId = DocumentsContract.getTreeDocumentId(uri);
        }
        // Limit 2 keeps later colons in the path. "primary:DCIM/x" splits into "primary" and
        // "DCIM/x", and an id without a colon gives an empty relative part, which means the volume
        // root.
        String[] split = docId.split(":", 2);
        String relative = split.length > 1 ? split[1] : "";
        String root;
        // Any id other than "primary", compared case-insensitively, maps to the first removable
        // volume without checking the id against it.
        if ("primary".equalsIgnoreCase(split[0])) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            root = getSecondaryStoragePath(context);
            if (root.isEmpty()) return null;
        }
        return relative.isEmpty() ? root : new File(root, relative).getAbsolutePath();
    }

    /**
     * Root of the first removable volume, e.g. /storage/1234-5678, or "" when none is mounted.
     */
    public static String getSecondaryStoragePath(Context context) {
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Index 0 is the primary volume's directory, so the loop starts at 1; null entries are
            // skipped.
            File[] dirs = context.getExternalFilesDirs(null);
            for (int i = 1; i < dirs.length; i++) {
                File dir = dirs[i];
                if (dir == null || !Environment.isExternalStorageRemovable(dir)) continue;
                String path = dir.getAbsolutePath();
                // Example: /storage/1234-5678/Android/data/pkg/files becomes /storage/1234-5678.
                int app = path.indexOf("/Android/");
                // Returns the first removable volume found.
                return app > 0 ? path.substring(0, app) : path;
            }
        }
        return "";
    }

    public static boolean isPathOnSecondaryStorage(Context context, String path) {
        if (path == null) return false;
        if (path.startsWith("content://")) {
            Uri uri = Uri.parse(path);
            // A content URI counts as secondary when it belongs to the provider and its id does
            // not start with primary, checked in both encoded and raw form.
            return isExternalStorageDocument(uri) && !path.contains("/primary%3A") && !path.contains("/primary:");
        }
        String secondary = getSecondaryStoragePath(context);
        // A plain path counts by its prefix; with no removable volume this is false.
        return !secondary.isEmpty() && path.startsWith(secondary);
    }

    /** Room on the primary external volume. */
    public static boolean hasEnoughExternalSpace() {
        // 50 MiB is 52,428,800 bytes.
        return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }

    /** Room on the removable volume; false when there is none. */
    public static boolean hasEnoughSecondarySpace(Context context) {
        String secondary = getSecondaryStoragePath(context);
        // With no removable volume this is always false.
        return !secondary.isEmpty() && new File(secondary).getUsableSpace() >= MIN_FREE_BYTES;
    }
}

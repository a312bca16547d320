/*
 * A process-wide helper that opens a granted document tree from its URI string and creates files
 * in it. Both calls turn failure into an IOException instead of returning null.
 */
package com.cysavan.android.gpulumera.ui.storage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.IOException;

/**
 * Storage Access Framework access to a granted document tree.
 */
public class DocumentFileHelper {
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static DocumentFileHelper instance;
    private final Context context;

    private DocumentFileHelper(Context context) {
        // Keeps the application context, so the instance holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so two threads calling first at the same moment cannot both create an instance.
     * Later calls ignore their context argument.
     */
    public static synchronized DocumentFileHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DocumentFileHelper(context);
        }
        return instance;
    }

    public DocumentFile getDocumentFile(String treeUri) throws IOException {
        DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        // A tree that cannot be opened, or whose grant no longer allows writing, throws so callers
        // need no null check.
        if (file == null || !file.canWrite()) {
            throw new IOException("no writable document tree " + treeUri);
        }
        return file;
    }

    public DocumentFile createFile(DocumentFile parent, String displayName, String mimeType) throws IOException {
        // DocumentFile.createFile takes the MIME type before the display name.
        DocumentFile file = parent.createFile(mimeType, displayName);
        if (file == null) {
            throw new IOException("cannot create " + displayName);
        }
        return file;
    }
}

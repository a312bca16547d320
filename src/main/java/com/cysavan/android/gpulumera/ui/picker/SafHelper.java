/*
 * Wraps Storage Access Framework calls for one activity. openDocumentTree starts the system tree
 * picker, and the activity passes its onActivityResult values to onResult. onResult turns the
 * returned tree URI into the document URI of the tree's root. getDocumentFile reopens a stored
 * tree URI, and createFile makes files inside it.
 */
package com.cysavan.android.gpulumera.ui.picker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

/**
 * Storage Access Framework calls for the save folder: the system folder (tree) picker and files
 * made inside a picked tree.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SafHelper {
    private final Activity activity;

    private SafHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new helper on every call; instances share nothing.
     */
    public static SafHelper getInstance(Activity activity) {
        return new SafHelper(activity);
    }

    /** The answer comes back to the activity's onActivityResult under requestCode. */
    public void openDocumentTree(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read, write and persistable grants are requested so the chosen tree can be written and
        // its grant made persistable.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** path is a tree URI string, as stored for a folder off the primary volume. */
    public DocumentFile getDocumentFile(String path) {
        return DocumentFile.fromTreeUri(activity, Uri.parse(path));
    }

    public DocumentFile createFile(DocumentFile dir, String name, String mime) {
        // DocumentFile.createFile takes the MIME type first and the display name second, so the
        // order is swapped from this method's parameters. The result is null when the provider
        // cannot make the file.
        return dir.createFile(mime, name);
    }

    /**
     * The picked folder as the document URI of the tree's root, or null when nothing was picked.
     */
    public Uri onResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, a missing intent or a missing URI all give null, so callers test for
        // null only.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri treeUri = data.getData();
        // getTreeDocumentId extracts the root document's id from the tree URI.
        // buildDocumentUriUsingTree then makes a URI that names that document while keeping the
        // tree grant.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
    }
}

/*
 * Takes an image handed over by another app and opens it in an EditFragment. handleIntent accepts
 * only the SEND, SENDB and EDIT actions, and parseIntentUri copies the image location into the
 * static AppConfig.shareUri and AppConfig.editImagePath fields and checks the file extension.
 * Parsing sets the hasSharedImage and validImage flags, and both storage-permission paths must
 * pass them before openSharedImage gives the URI to the fragment. onNewIntent ignores an intent
 * for the path already being edited; any other intent is parsed again and permissions are
 * requested again. A back press goes to the fragment first, and the activity finishes when the
 * fragment does not consume it.
 */
package com.cysavan.android.gpulumera.extern;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.cysavan.android.gpulumera.editor.EditFragment;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ActivityHost;
import com.elvaren.base.util.EditHandler;
import com.elvaren.base.util.log.Logger;

import java.util.ArrayList;

/**
 * Receives SEND, SENDB and EDIT intents, stores the shared image in AppConfig.shareUri and opens
 * it in an EditFragment once storage access is granted. Any other action finishes the activity.
 */
public class OtherEditActivity extends BaseExternActivity {
    /**
     * Created on the first showEditFragment call and reused for every later intent, so setImageUri
     * goes to the same fragment each time.
     */
    protected EditFragment editFragment = null;
    /**
     * Set by showEditFragment and cleared only when a back press finishes the activity.
     * isEditFragmentShown also accepts this flag, so the fragment counts as shown right after its
     * commit, before isVisible() turns true.
     */
    private boolean editFragmentVisible = false;
    /**
     * Set false only by parseIntentUri, for a path whose extension is not jpg, jpeg or png. Both
     * loading paths skip openSharedImage while it is false.
     */
    private boolean validImage = true;
    /**
     * Set true by handleIntent for an accepted action. It is cleared when the intent carries
     * neither data nor extras, or when the fragment rejects the URI.
     */
    private boolean hasSharedImage = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        // Sets hasSharedImage and validImage, which the permission callbacks read before
        // loading the image.
        handleIntent();
    }

    @Override
    protected void onPermissionsDenied(int requestCode, ArrayList<String> deniedPermissions, ArrayList<String> neverAskPermissions, boolean isPermanentDenied) {
        super.onPermissionsDenied(requestCode, deniedPermissions, neverAskPermissions, isPermanentDenied);
        // Request code 13 is the storage request from requestStoragePermissions. This callback
        // finishes the activity for it whatever the lists hold.
        switch (requestCode) {
            case 13: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 13: {
                if (validImage) {
                    openSharedImage();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void requestStoragePermissions() {
        super.requestStoragePermissions();
        String permissions[] = new String[] {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        // If both permissions are already held, the image loads now. Otherwise it loads from
        // onPermissionsGranted(13).
        if(checkPermissions(permissions, 13) == ActivityHost.PermissionResult.ALL_GRANTED) {
            if (validImage) {
                openSharedImage();
            }

        }
    }

    /**
     * Does nothing unless hasSharedImage is set. If the fragment rejects AppConfig.shareUri, the
     * flag is cleared and the activity finishes.
     */
    private void openSharedImage() {
        if (hasSharedImage) {
            // This call makes editFragment non-null, which the two calls after it depend on.
            showEditFragment("frag_edit", false);
            editFragment.setMainEditor(false);
            if (editFragment.setImageUri(AppConfig.shareUri)) {
                Logger.e("success");
            } else {
                Logger.e("fail");
                hasSharedImage = false;
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Ignore a repeated intent for the image that is already being edited.
        if (AppConfig.editImagePath != null
                && intent != null
                && intent.getExtras() != null
                && intent.getAction() != null
                && ("android.intent.action.SEND".equals(intent.getAction()) || "android.intent.action.SENDB".equals(intent.getAction()))
                && this.getIntent().hasExtra(Intent.EXTRA_STREAM)
                && AppConfig.editImagePath
                .equals(Util.getRealPathFromURI(this,
                        (Uri) intent.getExtras().getParcelable(
                                Intent.EXTRA_STREAM)))) {
            return;
        } else if (AppConfig.editImagePath != null
                && intent != null
                && intent.getData() != null
                && intent.getAction() != null
                && "android.intent.action.EDIT".equals(intent.getAction())
                && AppConfig.editImagePath.equals(Util.getRealPathFromURI(this, intent.getData()))) {
            return;
        }

        // handleIntent and parseIntentUri read getIntent(), so the new intent must be installed
        // first; otherwise the old intent would be parsed again.
        this.setIntent(intent);
        handleIntent();
        requestStoragePermissions();
    }

    private void handleIntent() {
        String action = getIntent().getAction();
        if (action != null && ("android.intent.action.SEND".equals(action) || "android.intent.action.SENDB".equals(action) || "android.intent.action.EDIT".equals(action))) {
            hasSharedImage = true;

            parseIntentUri();
        } else {
            finish();
        }
        Logger.e("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void parseIntentUri() {
        if (getIntent() == null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();

        if (hasSharedImage) {
            // With neither data nor extras there is no image, and clearing the flag keeps
            // openSharedImage from loading.
            if (bundle == null && getIntent().getData() == null) {
                hasSharedImage = false;
            } else {
                if (getIntent().getData() != null) {
                    AppConfig.shareUri = getIntent().getData();
                } else {
                    AppConfig.shareUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                }
                Logger.e("C.mSaveUri pre : " + AppConfig.shareUri);

                // Content URIs are resolved to a file path and turned into a file URI.
                if (AppConfig.shareUri != null
                        && !AppConfig.shareUri.toString().contains("file://")
                        && !AppConfig.shareUri.toString().contains("file:///")) {
                    try {
                        AppConfig.editImagePath = Util.getRealPathFromURI(this, AppConfig.shareUri);
                        AppConfig.shareUri = Uri.parse("file://" + AppConfig.editImagePath);
                    } catch (Exception e) {
                        // If path resolution throws, shareUri keeps the original content URI, and
                        // photoUri gets the same URI.
                        AppConfig.photoUri = AppConfig.shareUri;
                        Logger.e("robin exception : " + e.toString());
                    }
                } else if (AppConfig.shareUri != null) {
                    // A file URI keeps its own path as the edit path, with no resolution step.
                    AppConfig.editImagePath = AppConfig.shareUri.getPath();
                }

                Logger.e("C.mSaveUri post: " + AppConfig.shareUri);
            }
        }

        // Checks whatever AppConfig.shareUri holds at this point, which is a static field.
        if (AppConfig.shareUri != null) {
            // Takes the text after the last '.'. "/x/photo.PNG" gives "PNG", which passes because
            // the comparison ignores case. "/x/clip.mp4" gives "mp4", which fails. A path with no
            // dot gives the whole path, because lastIndexOf returns -1 and adding 1 makes the
            // start index 0.
            String extension = AppConfig.shareUri.getPath().substring(AppConfig.shareUri.getPath().lastIndexOf(".") + 1);
            if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png")) {
                validImage = false;
                try {
                    Toast.makeText(OtherEditActivity.this, "" + extension + " " + getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Logger.e("fail - extension : " + extension);
                // Finishing is delayed 2000 ms so the toast can be seen. Until then, validImage
                // already keeps both loading paths from opening the file.
                new EditHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Acts only for the "frag_edit" tag. The first call builds the fragment with a "navFunction"
     * argument and puts it into ly_edit; later calls only show it again if it is hidden.
     * commitAllowingStateLoss lets this run from a permission callback or onNewIntent after state
     * may already be saved.
     */
    private void showEditFragment(String tag, boolean animate) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        switch (tag) {
            case "frag_edit":
                if (editFragment == null) {
                    editFragment = new EditFragment();
                    Bundle args = new Bundle();
                    args.putString("navFunction", getNavFunction());
                    editFragment.setArguments(args);

                    ft.replace(R.id.ly_edit, editFragment, tag);
                    ft.commitAllowingStateLoss();
                } else {
                    if(editFragment.isHidden()) {
                        ft.show(editFragment);
                        ft.commitAllowingStateLoss();
                    }
                }
                editFragmentVisible = true;
                break;
        }
    }

    private boolean isEditFragmentShown() {
        return (editFragment != null && (editFragment.isVisible() || editFragmentVisible));
    }
    /**
     * The fragment decides first. When it does not handle the back press, or editFragment is null
     * once handleBack returns, the flag is cleared and the activity finishes. The fragment's
     * answer is returned either way.
     */
    @Override
    public boolean handleBackPressed() {
        if (isEditFragmentShown()) {
            boolean isHandled = editFragment.handleBack();

            if (editFragment != null) {
                if (!isHandled) {
                    editFragmentVisible = false;
                    finish();
                }
            } else {
                editFragmentVisible = false;
                finish();
            }
            return isHandled;
        }
        else {
            return super.handleBackPressed();
        }
    }

    /**
     * Goes into the fragment's "navFunction" argument. It is null here, and subclasses may
     * override it.
     */
    protected String getNavFunction() {
        return null;
    }
}

/*
 * Gives camera activities a shared base that loads app preferences, fetches remote configuration
 * and keeps the image save folder usable. onCreate opens the preferences and starts a
 * remote-config fetch. Its completion handler reads each key, may offer an update popup, writes
 * the values back to the preferences and then calls the onConfigLoaded hook. Each onResume
 * registers a media-removal receiver and checks free space on the volume that holds the saved
 * folder, showing at most one warning dialog, gated by storageCheckRunning. Folder choices from
 * the document-tree chooser or the picker fragment update "imageSavePath" and
 * AppConfig.pictailDirectoryPath, then reach subclasses through onSavePathChanged.
 */
package com.cysavan.android.gpulumera.base;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cysavan.android.gpulumera.camera.setting.SettingFragment;
import com.cysavan.android.gpulumera.core.AppInitializer;
import com.cysavan.android.gpulumera.core.StorageUtils;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.ui.MessageDialog;
import com.cysavan.android.gpulumera.ui.picker.PickerConfig;
import com.cysavan.android.gpulumera.ui.picker.SafHelper;
import com.cysavan.android.gpulumera.ui.picker.StoragePickerFragment;
import com.elvaren.android.engine.config.PrefsConstants;
import com.elvaren.android.engine.filter.FilterFactory;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.ActivityHost;
import com.elvaren.base.anim.builder.AnimationBuilder;
import com.elvaren.base.anim.builder.AnimationType;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.theme.FirebaseTracker;
import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.UiEventListener;
import com.elvaren.base.util.BaseFonts;
import com.elvaren.base.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Base activity with shared storage, remote config and toast handling
 */
public class StorageAwareActivity extends ActivityHost implements View.OnClickListener, StoragePickerFragment.OnFolderPickListener
        , UiEventListener {

    /**
     * Opened in onCreate and used for the save-path keys, the update-popup keys and the remote
     * values; the null checks elsewhere skip work when a method runs before onCreate.
     */
    protected SharedPreferences prefs;
    /**
     * One editor shared by every write in this class; some paths commit synchronously and others
     * apply asynchronously, all on the same pending edit set.
     */
    protected SharedPreferences.Editor prefsEditor;
    /**
     * The storage warning currently shown, replaced by each show*Dialog method and dismissed when
     * a new check begins.
     */
    private MessageDialog storageDialog;
    /**
     * Set only on the pre-Lollipop path; the picker listener callbacks dismiss it.
     */
    private StoragePickerFragment folderPicker;
    /**
     * True from the start of a check that has a stored path until either no warning is needed or
     * the warning dialog is dismissed; while true, checkSavePathStorage returns at once, so
     * repeated resumes don't stack dialogs.
     */
    private boolean storageCheckRunning = false;
    /**
     * Looked up in setContentView; stays null when the layout has no tv_toast, and then both toast
     * methods return without doing anything.
     */
    protected TextView toastView;
    /**
     * Set after applyRemoteConfig has stored its values, whether or not the fetch itself
     * succeeded.
     */
    protected boolean remoteConfigLoaded = false;
    /**
     * Stays -1 until a remote value is read; kept as a field because the update dialog's negative
     * button stores it as the opted-out version.
     */
    private int promoteUpdateVersion = -1;
    /**
     * Toggled by the checkbox in the update dialog and read only when that dialog's negative
     * button is pressed.
     */
    private boolean dontShowAgain = false;
    /**
     * Created anew on each registration, so it is paired with receiverRegistered to keep
     * unregisterReceiver from running twice.
     */
    private BroadcastReceiver storageReceiver = null;
    private boolean receiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference name must be set before getSharedPreferences on the next line, and
        // restoreSettings reads from the prefs opened here, so these steps keep this order.
        super.onCreate(savedInstanceState);
        AppConfig.prefName = "pictail_pref";
        prefs = getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // When the stored flag is true, user-property tracking below is skipped.
        AppConfig.isPolicyWithdrawn = prefs.getBoolean("isPolicyWithdraw", false);
        SettingFragment.restoreSettings(prefs);
        // Runs before fetchRemoteConfig, which takes its instance from the same AppInitializer.
        AppInitializer.getInstance(getApplicationContext()).initRemoteConfig();
        fetchRemoteConfig();
        if (!AppConfig.isPolicyWithdrawn) {
            FirebaseTracker.getInstance(getApplicationContext()).initUserProperties();
        }

        // Both static flags are cleared on every creation, so state left by an earlier activity
        // does not carry over.
        PrefsConstants.renderPending = false;
        PrefsConstants.capturePending = false;

        Logger.setDebugMode(AppConfig.isDebugMode);
        Fonts.loadFonts(this);
        setFullscreenMode(false);
        FilterFactory.getInstance().init(this);
        // Passes dimension and drawable resource ids for the bottom menu layout; the helper is
        // obtained per context through getInstance.
        LayoutHelper.getInstance(this).layoutBottomMenu(R.dimen.bottom_top, R.dimen.bottom_minimum_padding, R.drawable.camera_btn_shutter, R.dimen.di_btn_camera_circle_size);

        // Registers the two layouts that the base host uses for its permission dialog and for each
        // item in it.
        setPermissionDialogLayouts(R.layout.dialog_permission, R.layout.dialog_permission_item);

    }

    @Override
    public void setContentView(int layoutResID) {
        // The toast view is looked up here rather than in onCreate, so it binds to whichever
        // layout a subclass sets; styling runs only when the helper reports that a resize is
        // needed.
        super.setContentView(layoutResID);

        toastView = (TextView) findViewById(R.id.tv_toast);
        if (toastView != null) {
            toastView.setTypeface(Fonts.filterFont);
            if (LayoutHelper.getInstance(this).needsResize()) {
                LayoutHelper.getInstance(this).applyToastStyle(toastView);
            }
        }

    }

    @Override
    protected void onResume() {
        // The storage watch runs on every resume, so a space or card change that happened while
        // the activity was away is picked up on return.
        super.onResume();
        Logger.e("remember " + this.getLocalClassName());


        startStorageWatch();
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so the receiver is live only
        // while the activity is resumed.
        Logger.e("remember " + this.getLocalClassName());

        unregisterMediaReceiver();

        super.onPause();
    }

    @Override
    public void finish() {
        Logger.e("button false finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The picker is dismissed only while it is still attached, then the reference is dropped.
        if (folderPicker != null && !folderPicker.isDetached()) {
            folderPicker.dismiss();
            folderPicker = null;
        }
        super.onDestroy();
    }

    /**
     * fetch(1800) lets Firebase reuse values cached less than 1800 seconds ago without a network
     * call; the listener is tied to this activity, and applyRemoteConfig runs even on failure, so
     * earlier activated values or defaults are read then.
     */
    protected void fetchRemoteConfig() {
        Logger.e("serverdata request!!!");
        final FirebaseRemoteConfig remoteConfig = AppInitializer.getInstance(this).getRemoteConfig();
        remoteConfig.fetch(1800)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean firebaseActive = false;
                        if (task.isSuccessful()) {
                            // activateFetched makes the fetched values visible to getLong and
                            // getBoolean; a false result only means nothing new was activated, and
                            // the reads below still run.
                            firebaseActive = remoteConfig.activateFetched();

                        }
                        Logger.e("serverdata start " + task.isSuccessful() + " " + firebaseActive);
                        applyRemoteConfig(remoteConfig);
                    }
                });
    }

    private void applyRemoteConfig(FirebaseRemoteConfig remoteConfig) {

        // Each key is read in its own try block so one bad key leaves the others readable. If
        // picQuality fails, AppConfig.remotePicQuality keeps its previous value, and that value is
        // what gets stored below.
        try {
            // getLong is narrowed to int by the cast, so a remote value beyond the int range
            // wraps.
            AppConfig.remotePicQuality = (int) remoteConfig.getLong("picQuality");
        } catch (Exception e) {
        }

        try {
            // On failure the field keeps its previous value, -1 on the first run, which keeps the
            // update check below from passing.
            promoteUpdateVersion = (int) remoteConfig.getLong("promoteUpdateVer");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        // A value that can't be read is stored as -1, so readers of the preference can tell it was
        // unavailable.
        int forceUpdateVer = -1;
        try {
            forceUpdateVer = (int) remoteConfig.getLong("forceUpdateVer");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        int curVersionCode = -1;
        //2. 팝업을 띄우는지 계산한다.
        try {
            // The installed versionCode is compared against the promoted version; an exception
            // here skips the update popup only, and the reads below still run.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            curVersionCode = pInfo.versionCode;

            //업데이트 팝업을 보여야 하는 기준(작으면 보여준다.)
            //과거에 '다시보지않기'를 눌렀으면 "isShowRecommandUpdate" = false임.
            //그리고 '다시보지않기'를 선택한 버전을 "isLastMinimumVersion"에 저장해 놓음.

            if (curVersionCode < promoteUpdateVersion && !AppConfig.isDebugMode) {
                // Prefs is null only before onCreate, in which case the popup is skipped.
                if (prefs != null) {
                    boolean isNeedShowUpdate = prefs.getBoolean("isShowRecommandUpdate", true);

                    // Shows the popup if the user never opted out, or if the opt-out was for an
                    // older promoted version. Example: opted out at 40, remote now 42, installed
                    // 41: 41 < 42 and 40 < 42, so it shows; with remote still 40 and installed 39,
                    // 40 < 40 fails and it stays hidden.
                    if (isNeedShowUpdate == true ||
                            (isNeedShowUpdate == false && prefs.getInt("isLastMinimumVersion", 0) < promoteUpdateVersion)) {
                        showUpdateDialog();
                    }
                }
            }

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }


        // These four integers and the two booleans below are passed straight through to
        // preferences; each defaults to -1 or false when its key can't be read.
        int seriesVersion = -1;
        try {
            seriesVersion = (int) remoteConfig.getLong("seriesVersion");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        int squareVignette = -1;
        try {
            squareVignette = (int) remoteConfig.getLong("squareVignette");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        int normalVignette = -1;
        try {
            normalVignette = (int) remoteConfig.getLong("normalVignette");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        int squareLight = -1;
        try {
            squareLight = (int) remoteConfig.getLong("squareLight");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }

        int normalLight = -1;
        try {
            normalLight = (int) remoteConfig.getLong("normalLight");

        } catch (Exception e) {
            // TODO 예외처리
            e.printStackTrace();
        }
        boolean interstitialAd = false;
        try {
            interstitialAd = remoteConfig.getBoolean("isInterstitialAd");
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean interstitialAdKr = false;
        try {
            interstitialAdKr = remoteConfig.getBoolean("isInterstitialAdKr");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 9. 그동안 가져온 값들을 저장한다.
        if (prefsEditor != null) {
            // All values go out in one synchronous commit before onConfigLoaded runs, so the hook
            // and later readers see them.
            prefsEditor.putInt("forceUpdateVer", forceUpdateVer);
            prefsEditor.putInt("isPicQualityFromFirebase", AppConfig.remotePicQuality);
            prefsEditor.putInt("seriesVersion", seriesVersion);
            prefsEditor.putInt("squareVignette", squareVignette);
            prefsEditor.putInt("normalVignette", normalVignette);
            prefsEditor.putInt("squareLight", squareLight);
            prefsEditor.putInt("normalLight", normalLight);
            prefsEditor.putBoolean("isInterstitialAd", interstitialAd);
            prefsEditor.putBoolean("isInterstitialAdKr", interstitialAdKr);
            prefsEditor.commit();
        }

        Logger.e("serverdata end ");
        // The flag is set before the hook runs, so a subclass checking it from onConfigLoaded sees
        // true.
        remoteConfigLoaded = true;
        onConfigLoaded();

    }

    /**
     * Empty hook for subclasses, called each time a fetch completes and its values have been
     * stored.
     */
    protected void onConfigLoaded() {
    }

    /**
     * Builds an anonymous MessageDialog subclass that swaps in the custom update layout, wires a
     * "don't show again" checkbox in initViews and sizes the dialog in applyStyle.
     */
    private void showUpdateDialog() {

        MessageDialog dialog = new MessageDialog(StorageAwareActivity.this, getString(R.string.plz_update), new BaseDialog.OnButtonListener() {
            @Override
            public void onPositive(BaseDialog dialog) {
                dialog.dismiss();
                // Opens the store page for this package; when no activity can handle the intent,
                // the exception is logged and the dialog is already gone.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + StorageAwareActivity.this.getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegative(BaseDialog dialog) {
                // The opt-out is saved only when the checkbox is ticked, and the promoted version
                // is stored with it so that a later, higher promoted version shows the popup
                // again.
                if (prefsEditor != null) {
                    if (dontShowAgain) {
                        prefsEditor.putBoolean("isShowRecommandUpdate", false);
                        prefsEditor.putInt("isLastMinimumVersion", promoteUpdateVersion);
                        prefsEditor.apply();
                    }
                }
                dialog.dismiss();
            }
        }) {
            @Override
            protected void initViews() {
                super.initViews();

                // Both fields are set from the custom layout chosen by setLayout below, so the ids
                // here must exist in that layout.
                rootView = (ConstraintLayout) findViewById(R.id.ly_dialog_root);
                dialogLayout = (ConstraintLayout) findViewById(R.id.ly_dialog);

                // Sets the spacer's height to the navigation bar height.
                DimensionHelper.setViewHeight(AppConfig.navigationBarHeight, rootView.findViewById(R.id.dummy_softkey));

                View btnDontShowAgain = dialogLayout.findViewById(R.id.btn_dont_show_again);

                final ImageView iv_dont_show_again = (ImageView) dialogLayout.findViewById(R.id.iv_dont_show_again);
                // The checkbox state is tracked by comparing the ImageView's drawable against
                // these two instances by identity, so the same instances must be the ones set on
                // the view.
                final Drawable cb = getResources().getDrawable(R.drawable.pic_ic_cb);
                final Drawable cb_sel = getResources().getDrawable(R.drawable.pic_ic_cb_sel);

                // Only the selected drawable is tinted; the unselected one keeps its own colors.
                cb_sel.setColorFilter(0xff9ee4e6, PorterDuff.Mode.SRC_ATOP);
                iv_dont_show_again.setImageDrawable(cb);

                btnDontShowAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (iv_dont_show_again != null) {
                            // Each tap swaps the drawable and keeps dontShowAgain in step with
                            // what is shown.
                            if (iv_dont_show_again.getDrawable() == cb) {
                                iv_dont_show_again.setImageDrawable(cb_sel);

                                dontShowAgain = true;
                            } else if (iv_dont_show_again.getDrawable() == cb_sel) {
                                iv_dont_show_again.setImageDrawable(cb);
                                dontShowAgain = false;
                            }
                        }
                    }
                });


                if (titleView != null) {
                    // Applies the filter font and dialog-title size to the title only when the
                    // base dialog created a title view.
                    LayoutHelper.getInstance(getContext()).applyFont(Fonts.filterFont, R.dimen.custom_dialog_user_input_title_text_size, titleView);
                }
            }

            @Override
            protected void applyStyle() {
                // Sets the checkbox label's font and a 5 dp left margin when a scaler is
                // available, then fixes the dialog height.
                TextView tv_dont_show_again = (TextView) rootView.findViewById(R.id.tv_dont_show_again);

                if (scaler != null) {
                    scaler.applyFont(BaseFonts.textFont, R.dimen.custom_dialog_rate_btn_again_text_size, tv_dont_show_again);
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) tv_dont_show_again.getLayoutParams();
                    margins.leftMargin = scaler.dpToPx(5);
                    tv_dont_show_again.setLayoutParams(margins);
                }

                if (dialogLayout != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) dialogLayout.getLayoutParams();
                    // The dialog height is a quarter of the screen height; for a 1920 px screen
                    // that is 480 px.
                    params.height = (int) (AppConfig.screenSize.y / 4f);
                    dialogLayout.setLayoutParams(params);
                }
            }
        };
        // The custom type and layout must be set before show, since initViews reads views from
        // this layout.
        dialog.setType(BaseDialog.DialogType.CUSTOM).setTag(MessageDialog.DialogType.CUSTOM.toString())
                .setLayout(R.layout.custom_dialog_update);

        dialog.show();
    }

    private void startStorageWatch() {
        // The flag keeps a second receiver from being registered, while the space check runs on
        // every call.
        if (!receiverRegistered) {
            registerMediaReceiver();
        }
        checkSavePathStorage();
    }

    /**
     * 폴더 선택자를 띄우는 메서드
     */
    public void openFolderPicker() {
        // Lollipop and later use the document-tree chooser with request code 2488, which
        // onActivityResult handles; older versions use the picker fragment, whose result comes
        // back through onFolderSelected, onPickCancelled or onPickClosed. On KitKat the method
        // returns without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SafHelper.getInstance(this).openDocumentTree(2488);
        } else {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                return;

            // The picker offers to create a folder with this name, disallows renaming it and also
            // lists read-only locations.
            PickerConfig config = PickerConfig.builder().newFolderName("Pictail").allowFolderRename(false)
                    .allowReadOnly(true)
                    .build();

            folderPicker = StoragePickerFragment.newInstance(config, this);
            folderPicker.show(getSupportFragmentManager(), null);
        }
    }

    @SuppressLint("NewApi")
    private void checkSavePathStorage() {
        // Returns while a check is running or its dialog is open; the flag is cleared by the
        // no-warning branches below or by a dialog's dismiss listener.
        if (storageCheckRunning)
            return;

        // With no stored path nothing is checked and the flag stays false.
        String restorePath = "";
        if (prefs != null) {
            restorePath = prefs.getString("imageSavePath", "");
        }

        // An old dialog left from an earlier check is dismissed first; its dismiss listener clears
        // the running flag, which the next lines set again.
        if (storageDialog != null && storageDialog.isShowing()) {
            storageDialog.dismiss();
            storageDialog = null;
        }

        if (!restorePath.isEmpty()) {
            Uri saveUri = Uri.parse(restorePath);

            // Set before any dialog is shown, so an onResume that arrives while the dialog is open
            // doesn't start a second check.
            storageCheckRunning = true;

            Logger.e("alex check storage " + saveUri);
            // Both free-space results are computed up front; the branches below use them
            // differently depending on which volume holds the path.
            boolean externalStorage = StorageUtils.hasEnoughExternalSpace();
            boolean secondaryStorage = StorageUtils.hasEnoughSecondarySpace(this);
            Logger.e("alex check storage2 " + externalStorage + " " + secondaryStorage + " " + StorageUtils.isExternalStorageDocument(saveUri));
            // For a document-tree URI, the text before the first colon of the document id names
            // the volume, and only "primary" counts as the main volume.
            if (StorageUtils.isExternalStorageDocument(saveUri)) {
                final String docId = DocumentsContract.getDocumentId(saveUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                Logger.e("alex check storage3 " + type);
                // On the primary volume only externalStorage decides whether to warn.
                // secondaryStorage only picks between asking for a new path and asking to free
                // space.
                if ("primary".equalsIgnoreCase(type)) {
                    if (!externalStorage) {
                        if (secondaryStorage) {
                            Logger.e("alex check storage4 ");
                            showNoSpaceDialog();
                        } else {
                            Logger.e("alex check storage4-1 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                } else {
                    // On any other volume the roles are swapped: secondaryStorage decides whether
                    // to warn, and externalStorage picks between moving back and freeing space.
                    if (!secondaryStorage) {
                        if (externalStorage) {
                            Logger.e("alex check storage5 ");
                            showMoveToExternalDialog();
                        } else {
                            Logger.e("alex check storage6 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                }
            } else {
                // For a plain file path, the volume is found by substring: a stored path
                // containing the secondary storage path follows the secondary rules, and any other
                // path follows the primary rules.
                String secondaryPath = StorageUtils.getSecondaryStoragePath(this);
                // The null and empty checks matter because contains("") is true for every path,
                // which would send every path down the secondary branch.
                if (secondaryPath != null && !secondaryPath.isEmpty() && restorePath.contains(secondaryPath)) {
                    if (!secondaryStorage) {
                        if (externalStorage) {
                            Logger.e("alex check storage7 ");
                            showMoveToExternalDialog();
                        } else {
                            Logger.e("alex check storage8 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                } else {
                    if (!externalStorage) {
                        if (secondaryStorage) {
                            Logger.e("alex check storage9 ");
                            showNoSpaceDialog();
                        } else {
                            Logger.e("alex check storage10 ");
                            showClearStorageDialog();
                        }
                    } else {
                        storageCheckRunning = false;
                    }
                }
            }
        }
    }

    /**
     * Asks the user to pick a new folder; the positive button starts the same chooser logic as
     * openFolderPicker, and the result arrives in onActivityResult or the picker callbacks.
     */
    private void showNoSpaceDialog() {
        storageDialog = new MessageDialog(
                this,
                "",
                "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.",
                new BaseDialog.OnButtonListener() {
                    @Override
                    public void onPositive(BaseDialog dialog) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            SafHelper.getInstance(StorageAwareActivity.this).openDocumentTree(2488);
                        } else {
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                                return;

                            PickerConfig config = PickerConfig.builder().newFolderName("Pictail")
                                    .allowFolderRename(false)
                                    .allowReadOnly(true)
                                    .build();

                            folderPicker = StoragePickerFragment.newInstance(config, StorageAwareActivity.this);
                            folderPicker.show(getSupportFragmentManager(), null);
                        }
                    }

                    @Override
                    public void onNegative(BaseDialog dialog) {
                        // Dismissing fires the listener below, which ends the running check.
                        storageDialog.dismiss();
                    }
                }
        );

        // This listener is the only place the running flag clears once a dialog has been shown, so
        // every way of closing the dialog has to go through dismiss.
        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Offers to go back to the last save path that was not on secondary storage, as recorded by
     * onActivityResult, falling back to the default directory when none was recorded.
     */
    private void showMoveToExternalDialog() {
        storageDialog = new MessageDialog(
                this,
                "",
                getString(R.string.move_to_external_alert),
                new BaseDialog.OnButtonListener() {
                    @Override
                    public void onPositive(BaseDialog dialog) {
                        if (prefs != null) {
                            // Updates the in-memory path, commits it as "imageSavePath" and then
                            // notifies subclasses, so the hook sees the stored value.
                            AppConfig.pictailDirectoryPath = prefs.getString("recentSavePath", AppConfig.pictailDirectory);
                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", AppConfig.pictailDirectoryPath);
                                prefsEditor.commit();
                            }
                            onSavePathChanged(AppConfig.pictailDirectoryPath);
                        }
                        storageDialog.dismiss();
                    }

                    @Override
                    public void onNegative(BaseDialog dialog) {
                        storageDialog.dismiss();
                    }
                }
        );

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Only informs the user; both buttons dismiss the dialog and change no path.
     */
    private void showClearStorageDialog() {
        storageDialog = new MessageDialog(
                this,
                "",
                getString(R.string.clear_storage_alert),
                new BaseDialog.OnButtonListener() {
                    @Override
                    public void onPositive(BaseDialog dialog) {
                        storageDialog.dismiss();
                    }

                    @Override
                    public void onNegative(BaseDialog dialog) {
                        storageDialog.dismiss();
                    }
                }
        );

        storageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                storageCheckRunning = false;
            }
        });
        storageDialog.show();
    }

    /**
     * Tests write access by creating a probe file and deleting it; any exception on the way
     * returns false, and reaching the end returns true.
     */
    private boolean isWritablePath(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content URIs go through the Storage Access Framework helper, and other strings are
            // treated as file system directories.
            if (path.contains("content://")) {
                try {
                    DocumentFile docFile = SafHelper.getInstance(this).getDocumentFile(path);
                    DocumentFile file = SafHelper.getInstance(this).createFile(docFile, ".check", "text/plain");
                    file.delete();
                } catch (Exception e) {
                    Logger.e("SAFileWriter e: " + e.getLocalizedMessage());
                    return false;
                }

            } else {
                try {
                    // The probe is ".check.txt" in the target directory, closed at once and then
                    // deleted.
                    File file = new File(path, ".check" + ".txt");
                    new FileOutputStream(file).close();
                    file.delete();
                } catch (Exception e) {
                    Logger.e("robin path exception : " + e.toString());
                    return false;
                }

            }
        } else {
            // On KitKat the directory is reported as not writable without being probed.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                return false;

            OutputStream outputStream = null;
            try {
                File file = new File(path, ".check");
                outputStream = new FileOutputStream(file);
                file.delete(); //내부에 쓰기권한이 있는지 없는지 확인하기 위한 테스트 파일입니다. 바로 삭제합니다.
            } catch (Exception e) {
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return true;
    }


    private void registerMediaReceiver() {
        // On removal, bad removal or eject, a stored path that isn't the default directory is
        // switched back to the default, both in memory and in preferences, and subclasses are told
        // through onStoragePathReset.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL) ||
                        action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                    if (prefs != null) {
                        String restorePath = prefs.getString("imageSavePath", "");
                        // The default directory counts as already reset, so no write or callback
                        // happens for it.
                        if (!restorePath.isEmpty() && !restorePath.equalsIgnoreCase(AppConfig.pictailDirectory)) {
                            AppConfig.pictailDirectoryPath = AppConfig.pictailDirectory;
                            if (prefsEditor != null) {
                                prefsEditor.putString("imageSavePath", AppConfig.pictailDirectory);
                                prefsEditor.apply();
                            }
                            onStoragePathReset();
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as data, and a filter without a data scheme would not
        // match them.
        filter.addDataScheme("file");

        registerReceiver(storageReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        // The flag prevents unregisterReceiver from running for a receiver that isn't registered,
        // which would throw IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(storageReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Empty hook called after a media removal has reset the save path to the default.
     */
    protected void onStoragePathReset() {

    }

    /**
     * Empty hook for subclasses; the argument is null when the picker is cancelled or closed, and
     * after a tree choice it is the file path even when a content URI is what was stored.
     */
    public void onSavePathChanged(String path) {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2488 is the request code that openFolderPicker and the no-space dialog pass to the tree
        // chooser.
        if (requestCode == 2488) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.e("alex 1");
                        //Persist URI permissions
                        try {
                            Uri treeUri = data.getData();
                            // The masking keeps only the read and write grant bits from the
                            // result's flags, the ones takePersistableUriPermission accepts; a
                            // failure is logged and processing goes on.
                            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            int takeFlags = data.getFlags();
                            takeFlags &= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                            // Persist access permissions.
                            getContentResolver()
                                    .takePersistableUriPermission(treeUri, takeFlags);
                        } catch (Exception e) {
                            Logger.e("robin e : " + e.getLocalizedMessage());
                        }

                    // The helper turns the result into the chosen tree URI; on null nothing else
                    // happens.
                    Uri savedUri = SafHelper.getInstance(this).onResult(requestCode, resultCode, data);
                    if (savedUri != null) {
                        if (StorageUtils.isExternalStorageDocument(savedUri)) {
                            final String docId = DocumentsContract.getDocumentId(savedUri);
                            final String[] split = docId.split(":");
                            final String type = split[0];
                            String curPath = StorageUtils.getPathFromUri(this, savedUri);
                            String saveablePath = savedUri.toString();
                            if ("primary".equalsIgnoreCase(type)) {
                                saveablePath = curPath;
                            }
                            if (isWritablePath(saveablePath)) {
                                Logger.e("alex 8 " + curPath + " / " + saveablePath);
                                AppConfig.pictailDirectoryPath = saveablePath;
                                if (prefsEditor != null) {
                                    prefsEditor.putString("imageSavePath", saveablePath);
                                    prefsEditor.commit();
                                }
                                // Only paths off secondary storage are remembered as
                                // "recentSavePath", which the move-back dialog restores.
                                if (!StorageUtils.isPathOnSecondaryStorage(this, saveablePath)) {
                                    if (prefsEditor != null) {
                                        prefsEditor.putString("recentSavePath", saveablePath);
                                        prefsEditor.commit();
                                    }
                                }
                                onSavePathChanged(curPath);
                            } else {
                                // Shown for 700 ms when the probe write fails; the stored path is
                                // left unchanged.
                                showToast(getString(R.string.setting_unsupported_path), 700, false);
                            }
                            // Re-checks space for whatever path is now stored, whether or not the
                            // new choice was accepted.
                            checkSavePathStorage();
                        } else {
                            showToast(getString(R.string.setting_unsupported_path), 700, false);
                        }
                    }
                }
            } else {
                // On cancel, the in-memory path is reset to the default only when no custom path
                // is stored; a stored custom path is left as it is, and subclasses are notified
                // either way.
                boolean isDefaultPath = true;
                if (prefs != null) {
                    String restorePath = prefs.getString("imageSavePath", "");
                    if (!restorePath.isEmpty() && !restorePath.equalsIgnoreCase(AppConfig.pictailDirectory)) {
                        isDefaultPath = false;
                    }
                }
                if (isDefaultPath) {
                    AppConfig.pictailDirectoryPath = AppConfig.pictailDirectory;
                }
                onSavePathChanged(AppConfig.pictailDirectoryPath);
            }
        }
    }

    /******************** implementation StoragePickerFragment.OnFolderPickListener ********************/
    @Override
    public void onFolderSelected(@NonNull String path) {
        // Returns at once on a null path, leaving the picker open and the stored path as it was.
        if (path == null)
            return;

        // The picker must still be set here, since it is dismissed without a null check.
        AppConfig.pictailDirectoryPath = path;

        folderPicker.dismiss();
        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePath", path);
            // Stored with apply, so the write finishes in the background after onSavePathChanged
            // runs.
            prefsEditor.apply();
        }
        onSavePathChanged(AppConfig.pictailDirectoryPath);
    }

    @Override
    public void onPickCancelled() {
        // Both cancel and close dismiss the picker and notify with null, so subclasses can't tell
        // them apart.
        folderPicker.dismiss();
        onSavePathChanged(null);
    }

    @Override
    public void onPickClosed() {
        folderPicker.dismiss();
        onSavePathChanged(null);
    }

    @Override
    public void onUiEvent() {

    }

    @Override
    protected Typeface getDefaultTypeface() {
        // Subclasses and the base host get the filter font as the default typeface.
        return Fonts.filterFont;
    }

    /**
     * Chooses one of two fixed background colors by isListView and forwards to showToastWithColor,
     * swallowing any exception; a null toast view makes it a no-op.
     */
    public void showToast(String text, int duration, boolean isListView) {
        if (toastView == null) {
            return;
        }

        int bgColor = -855694814;
        if (isListView) {
            bgColor = -862001946;
        }

        if (bgColor != -1) {
            try {
                showToastWithColor(text, duration, bgColor);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * When the toast is already visible, only its text and color change, with no new fade-in or
     * timer. Otherwise it fades in over 400 ms, waits duration ms and fades out over 500 ms; with
     * duration 700 the toast is gone after about 1600 ms. A negative duration leaves it visible.
     */
    public void showToastWithColor(String text, final int duration, @ColorInt int bgColor) {
        if (toastView == null) {
            return;
        }
        try {
            toastView.setText(text);
            toastView.setBackgroundColor(bgColor);
            if (toastView.getVisibility() != View.VISIBLE) {
                AnimationBuilder.with(AnimationType.FadeIn).duration(400).listener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Made visible at the start of the fade-in so the fade is seen, since the
                        // toast was hidden before.
                        toastView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The fade-out is started from the fade-in's end, so its delay counts from
                        // when the toast is fully shown.
                        if (duration >= 0) {
                            AnimationBuilder.with(AnimationType.FadeOut).duration(500).delay(duration).listener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (toastView != null) {
                                        // Set to GONE after the fade-out ends, so the next call
                                        // sees it hidden and runs the fade-in again.
                                        toastView.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            }).playOn(toastView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(toastView);
            }
        } catch (Exception e) {
            // ignore
        }
    }

}

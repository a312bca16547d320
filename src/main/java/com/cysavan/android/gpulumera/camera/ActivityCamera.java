/*
 * Routes each launch one of three ways. If the intent carries a "market" extra, it opens that
 * package or its store page and finishes. Otherwise, if the stored forceUpdateVer is above the
 * installed versionCode, it shows an update dialog, and any dismissal finishes the activity.
 * Otherwise, on the first run or on a retry, it makes sure a sample image exists under internal
 * files/drawable and hosts an EditFragment in filter-experience mode on it; the fragment's cancel
 * action moves on. On any other launch it goes straight to ActivityCameraInternal. While that
 * fragment is visible it gets back presses.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.BaseDialog;
import com.cysavan.android.gpulumera.base.StorageAwareActivity;
import com.cysavan.android.gpulumera.editor.EditFragment;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.ui.MessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityCamera extends StorageAwareActivity {

    private EditFragment editFragment;
    private boolean isFilterExRetry = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String marketId = null;
        if (getIntent() != null) {
            marketId = getIntent().getStringExtra("market");
        }

        // Both values start at -1 so that a failed package or preference lookup skips the update
        // check below. A preference that was never written reads as 0, which never exceeds a real
        // versionCode.
        int minVer = -1;
        int verCode = -1;
        try {
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            prefs = getSharedPreferences(AppConfig.prefName, Context.MODE_PRIVATE);
            minVer = prefs.getInt("forceUpdateVer", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The market redirect is checked first, so an intent with this extra never reaches the
        // update check or the filter experience.
        if (marketId != null) {
            if (isPackageInstalled(marketId, getPackageManager())) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(marketId);
                // A package with no launcher activity has nothing to launch.
                if (intent != null) {
                    startActivity(intent);
                }
                // Finishes whether or not a launch intent was found, so this activity is never
                // left open behind the other app.
                finish();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + marketId));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                finish();
            }
        } else if (verCode != -1 && minVer != -1 && minVer > verCode) {
            MessageDialog dialog = new MessageDialog(this, getString(R.string.plz_update),
                    new BaseDialog.OnButtonListener() {
                        @Override
                        public void onPositive(BaseDialog dialog) {
                            dialog.dismiss();
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=" + getPackageName()));
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }

                        @Override
                        public void onNegative(BaseDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }) {
                @Override
                protected void initViews() {
                    super.initViews();
                    rootView = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                    dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);

                    // Makes the dummy_softkey spacer as tall as the navigation bar, which keeps
                    // the dialog content above it.
                    DimensionHelper.setViewHeight(AppConfig.navigationBarHeight,
                            rootView.findViewById(R.id.dummy_softkey));
                }

                @Override
                protected void applyStyle() {
                    super.applyStyle();
                    if (titleView != null) {
                        LayoutHelper.getInstance(getContext()).applyFont(Fonts.filterFont, R.dimen.custom_dialog_user_input_title_text_size,
                                new TextView[]{titleView});
                    }
                    if (dialogLayout != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();

                        // The dialog box is a quarter of the screen height; a 1920 px screen gives
                        // 480.
                        lp.height = (int) (AppConfig.screenSize.y / 4.0f);

                        dialogLayout.setLayoutParams(lp);
                    }
                }
            };
            // Every dismissal, including the one inside onPositive and onNegative, finishes the
            // activity, so the user can't stay behind the dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            // The type, tag and layout are set before show() so the custom layout is in place when
            // initViews looks up its views.
            dialog.setType(BaseDialog.DialogType.CUSTOM)
                    .setTag(MessageDialog.DialogType.CUSTOM.toString())
                    .setLayout(R.layout.custom_dialog_normal);
            dialog.show();
        } else {
            if (getIntent() != null) {
                isFilterExRetry = getIntent().getBooleanExtra("isFilterExRetry", false);
            }

            // Defaults to true, so the very first launch shows the filter experience.
            boolean isCameraFirst = prefs.getBoolean("isCameraFirst", true);
            if (isCameraFirst || isFilterExRetry) {
                // The sample image lives in internal storage under files/drawable; mkdirs creates
                // the folder on first use.
                File root = new File(getFilesDir().getAbsolutePath() + "/drawable");
                if (!root.exists()) {
                    root.mkdirs();
                }
                File cache = new File(root.getPath(), "sample.jpeg");

                if (cache.exists()) {
                    if ("sub3".equals("sub2") || "sub3".equals("sub4")) {
                        boolean isFilterExCache = prefs.getBoolean("isFilterExCache", true);
                        if (isFilterExCache) {
                            prefsEditor.putBoolean("isFilterExCache", false).apply();
                            cache.delete();
                            Logger.e("casey cache : " + cache.exists());
                        }
                    }
                }

                // Rebuilds the sample from the bundled drawable whenever the file is missing. The
                // result of saveBitmap is not checked, so the fragment still gets the URI even if
                // the write failed.
                if (!cache.exists()) {
                    Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_experience);
                    saveBitmap(root, "sample.jpeg", defaultBitmap, Bitmap.CompressFormat.PNG, 100);
                }

                setContentView(R.layout.layout_filter_experience);

                editFragment = new EditFragment();

                Bundle bundle = new Bundle();
                bundle.putString("navFunction", "filter_experience");
                bundle.putBoolean("isFirstUse", true);

                editFragment.setArguments(bundle);

                // The global share and photo URIs both point at the sample file, the same URI the
                // editor is given next.
                AppConfig.shareUri = Uri.fromFile(cache);
                AppConfig.photoUri = AppConfig.shareUri;

                editFragment.setImageUri(AppConfig.shareUri);

                // Releases and closes the fragment, then clears the field so handleBackPressed
                // stops passing backs to it. A normal first run then opens the in-app camera. A
                // retry instead returns result code 1989 to the caller. Both paths finish this
                // activity.
                editFragment.setCancelAction(new Runnable() {
                    @Override
                    public void run() {
                        if (editFragment != null) {
                            editFragment.release();
                            editFragment.close();

                            editFragment = null;
                        }

                        if (!isFilterExRetry) {
                            Intent intent = new Intent(ActivityCamera.this, ActivityCameraInternal.class);
                            startActivity(intent);
                        } else {
                            setResult(1989);
                        }

                        finish();
                    }
                });

                RelativeLayout containerLayout = (RelativeLayout) findViewById(R.id.ly_fragment);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
                // A bottom margin equal to the navigation bar height keeps the fragment out from
                // under the bar.
                layoutParams.setMargins(0, 0, 0, DimensionHelper.getInstance(this).getNavigationBarHeight());

                findViewById(R.id.ly_fragment).setLayoutParams(layoutParams);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.ly_fragment, editFragment, "fragment_edit");
                // commitAllowingStateLoss does not throw if the activity state was already saved,
                // but the transaction may then be lost on restore.
                ft.commitAllowingStateLoss();

                // Clearing the flag after the fragment is committed makes later launches skip
                // straight to the camera. Retries still come back here through the intent extra.
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("isCameraFirst", false).apply();
                }
            } else {
                Intent intent = new Intent(this, ActivityCameraInternal.class);
                startActivity(intent);

                finish();
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (this.editFragment != null && this.editFragment.isVisible()) {
            return this.editFragment.handleBack();
        }
        return super.handleBackPressed();
    }

    /**
     * Writes the bitmap to path/fileName, replacing any file already there. It returns true when
     * no IOException was thrown. On an error it still closes the stream when one was opened, then
     * returns false.
     */
    public boolean saveBitmap(File path, String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File imgFile = new File(path, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imgFile);
            bitmap.compress(format, quality, out);
            out.close();
            return true;
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed, and that
     * turns into false. A null name or manager is also treated as not installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        if (packageManager != null && packagename != null) {
            try {
                packageManager.getPackageInfo(packagename, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}

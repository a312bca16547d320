/*
 * Shows one inflated row per permission string, each labelled through the package manager. The
 * constructor takes layouts and a typeface from an ActivityHost and routes BaseDialog's button
 * callback to the two listeners. initViews runs from BaseDialog.onCreate and fills the list after
 * the base class has found the title and buttons.
 */
package com.elvaren.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.base.ui.BaseDialog;

/**
 * Lists permissions the app needs, one row each, with an OK and a cancel button. In an
 * ActivityHost it uses the layouts and typeface the activity set.
 */
public class PermissionDialog extends BaseDialog {
    private final String[] permissions;
    private int itemLayout = R.layout.dialog_permission_item;
    private Typeface typeface;

    public PermissionDialog(Activity activity, String[] permissions, final View.OnClickListener onOk, final View.OnClickListener onCancel) {
        super(activity);
        this.permissions = permissions;
        if (activity instanceof ActivityHost) {
            ActivityHost host = (ActivityHost) activity;
            // setLayout only records the layout; BaseDialog.onCreate picks it only when the dialog
            // type is CUSTOM.
            if (host.permissionDialogLayout != 0) setLayout(host.permissionDialogLayout);
            if (host.permissionItemLayout != 0) itemLayout = host.permissionItemLayout;
            typeface = host.getDefaultTypeface();
        }
        // Once this callback is set, BaseDialog no longer dismisses on a button press, so onOk and
        // onCancel decide whether the dialog closes.
        setCallback(new OnButtonListener() {
            @Override
            public void onPositive(BaseDialog dialog) {
                onOk.onClick(positiveButton);
            }

            @Override
            public void onNegative(BaseDialog dialog) {
                onCancel.onClick(negativeButton);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_permission;
    }

    @Override
    protected void initViews() {
        // This must come first, because it finds titleView, which the typeface step at the end
        // uses.
        super.initViews();
        ViewGroup list = (ViewGroup) findViewById(R.id.ly_permission_list);
        if (list != null && permissions != null) {
            LayoutInflater inflater = getLayoutInflater();
            for (String permission : permissions) {
                // With attachToRoot false the row gets the list's layout params without being
                // added; a row without tv_permission_name is still added, blank.
                View row = inflater.inflate(itemLayout, list, false);
                TextView name = (TextView) row.findViewById(R.id.tv_permission_name);
                if (name != null) {
                    name.setText(label(permission));
                    if (typeface != null) name.setTypeface(typeface);
                }
                list.addView(row);
            }
        }
        if (titleView != null && typeface != null) titleView.setTypeface(typeface);
    }

    /**
     * The system's label of the permission, or its constant's name in words.
     */
    private CharSequence label(String permission) {
        PackageManager pm = getContext().getPackageManager();
        try {
            return pm.getPermissionInfo(permission, 0).loadLabel(pm);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Falls back to the last dot-separated segment: "android.permission.READ_CONTACTS"
            // gives "READ CONTACTS". A string with no dot is used whole, since lastIndexOf returns
            // -1.
            String name = permission.substring(permission.lastIndexOf('.') + 1);
            return name.replace('_', ' ');
        }
    }
}

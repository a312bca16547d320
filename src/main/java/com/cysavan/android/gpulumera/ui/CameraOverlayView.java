/*
 * Overlay view that forwards two events to its hosting activity when that activity is a
 * BaseCameraActivity. Opening settings asks it to configure camera parameters, and an error
 * message goes to its onCameraFailed; otherwise both do nothing.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.cysavan.android.gpulumera.camera.BaseCameraActivity;
import com.elvaren.android.engine.view.BaseOverlayView;
import com.elvaren.android.engine.view.GLTextureAll;
import com.elvaren.base.util.log.Logger;

public class CameraOverlayView extends BaseOverlayView {
	public CameraOverlayView(Context context, GLTextureAll glRender, int type) {
		super(context, glRender, type);
	}

	@Override
	public void openSettings() {
		// Logs only whether an activity is attached, before the type check decides whether
		// anything is forwarded.
		Logger.log("onActivitySetting " + (activity != null));
		if (activity != null && activity instanceof BaseCameraActivity) {
			((BaseCameraActivity) activity).configureCameraParameters();
		}
	}

	@Override
	public void onError(String msg) {
		if (activity != null && activity instanceof BaseCameraActivity) {
			((BaseCameraActivity) activity).onCameraFailed(msg);
		}
	}
}

// Stand-in for the engine's overlay over the camera preview: the view the camera engine reports to when a camera has opened (openSettings) or failed (onError).
package com.elvaren.android.engine.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class BaseOverlayView extends View {
    protected Activity activity;
    protected GLTextureAll glRender;
    protected int type;

    public BaseOverlayView(Context context, GLTextureAll glRender, int type) {
        super(context);
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.glRender = glRender;
        this.type = type;
        glRender.setOverlayView(this);
    }

    /**
     * Called when a camera has been opened, before its preview starts: the time to set it up.
     */
    public void openSettings() {
    }

    public void onError(String msg) {
    }
}

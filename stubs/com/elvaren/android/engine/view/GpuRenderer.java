// Stand-in for the engine's GL image renderer interface: what a view that draws a filtered image offers.
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;
import android.os.Handler;

import com.elvaren.android.engine.base.render.RenderMode;
import com.elvaren.android.engine.filter.FilterShader;

public interface GpuRenderer {

    void setImage(Bitmap bitmap, Handler handler, FilterShader shader, RenderMode mode, boolean flipHorizontal, boolean flipVertical);

    void updateImage(Bitmap bitmap, FilterShader shader);

    void setShader(FilterShader shader);

    FilterShader getShader();

    void requestRender();

    void pauseRender();

    void releaseImage();
}

/*
 * An ImageView that clips every draw to a rounded rectangle the size of the view, with the corner
 * radius read from a dimension resource.
 */
package com.elvaren.android.filter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.android.filter.R;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView
{
	private float cornerRadius = 12;

	public RoundCornerImageView(Context context)
	{
		super(context);
		init();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// Below API 18, clipPath is not supported on hardware-accelerated canvases, so the view
		// draws in software there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try
		{
			cornerRadius = getResources().getDimension(R.dimen.filter_down_dialog_radius);
		} catch (Exception e)
		{
			// Falls back to 12 pixels when the dimension cannot be read.
			cornerRadius = 12;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The path is rebuilt on each draw from the current width and height, so a resize is
		// picked up at once. The clip must be in place before the image draws.
		Path round = new Path();
		RectF rect = new RectF(0, 0, getWidth(), getHeight());

		round.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

		canvas.clipPath(round);

		super.onDraw(canvas);
	}
}

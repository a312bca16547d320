/*
 * Draws a shutter button for video capture as a stack of centred drawables (line, hole, dot, pause
 * icon, resume icon) and animates between four modes. applyMode looks up the current mode and the
 * requested one and, for each supported pair, builds an AnimatorSet. That set's update listeners
 * change drawable alpha and bounds and call invalidate, and onDraw reads those bounds to centre
 * each layer. The shared animating flag blocks new mode changes and new presses while a
 * non-instant set runs. onTouchEvent debounces presses and fires the click listeners itself when
 * an accepted press is released.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.util.log.Logger;

/**
 * Image view whose own drawing is layered on top of the superclass drawing; every layer's bounds
 * start at the origin and are shifted to the content centre when drawn.
 */
public class VideoShutterView extends AppCompatImageView {

	/**
	 * Visual states of the button; only the pairs handled in applyMode animate, and any other pair
	 * only records the new mode.
	 */
	public enum ShutterMode {
		NORMAL, PAUSE, RESUME, SHOW
	}

	/**
	 * Holds the requested mode, not the displayed one: applyMode stores it right after starting an
	 * animation, so it can name the target of a set that is still running.
	 */
	private ShutterMode mode;
	/**
	 * May stay null; a null listener leaves the shutter always enabled in onTouchEvent.
	 */
	private ShutterListener listener;

	private Drawable lineDrawable;
	private int lineWidth;
	private int lineHeight;
	/**
	 * Current drawn size of the line, rewritten by the scale animators and read by onDraw to
	 * centre the layer; the intrinsic lineWidth and lineHeight stay fixed as the base.
	 */
	private int lineBoundsWidth;
	private int lineBoundsHeight;
	private int lineMaxSize;

	private Drawable holeDrawable;
	private int holeWidth;
	private int holeHeight;
	/**
	 * Current drawn size of the hole, kept in step with the hole's bounds by the hole animators so
	 * onDraw can centre it.
	 */
	private int holeBoundsWidth;
	private int holeBoundsHeight;

	private Drawable dotDrawable;
	private int dotWidth;
	private int dotHeight;
	private int dotBoundsWidth;
	private int dotBoundsHeight;

	private Drawable ringDrawable;
	private int ringWidth;
	private int ringHeight;
	private int ringBoundsWidth;
	private int ringBoundsHeight;

	private Drawable bigHoleDrawable;
	private int bigHoleWidth;
	private int bigHoleHeight;

	private Drawable pauseDrawable;
	private Drawable resumeDrawable;

	/**
	 * Zero means no press has been accepted yet, which lets the first press skip the 300 ms gap
	 * check.
	 */
	private long lastTouchTime = 0;

	/**
	 * True only while a set started with instant false is running; it is set in onAnimationStart
	 * and cleared on end or cancel.
	 */
	private boolean animating;

	/**
	 * Records whether the current ACTION_DOWN passed every gate, so ACTION_UP only clicks for a
	 * press that was accepted.
	 */
	private boolean pressAccepted;

	/**
	 * Polled on each ACTION_DOWN; returning false swallows the press without a click.
	 */
	public interface ShutterListener {
		boolean isShutterEnabled();
	}

	public boolean isAnimating() {
		return animating;
	}

	public VideoShutterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mode = ShutterMode.NORMAL;

		// Each drawable gets bounds at (0,0) with its intrinsic size, so the translations in
		// onDraw alone decide where it appears.
		lineDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_line);
		lineWidth = lineDrawable.getIntrinsicWidth();
		lineHeight = lineDrawable.getIntrinsicHeight();
		lineBoundsWidth = lineWidth;
		lineBoundsHeight = lineHeight;
		lineDrawable.setBounds(0, 0, lineWidth, lineHeight);
		lineMaxSize = Math.max(lineBoundsHeight, lineBoundsWidth);

		holeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_hole);
		holeWidth = holeDrawable.getIntrinsicWidth();
		holeHeight = holeDrawable.getIntrinsicHeight();
		holeBoundsWidth = holeWidth;
		holeBoundsHeight = holeHeight;
		holeDrawable.setBounds(0, 0, holeWidth, holeHeight);

		dotDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_dot);
		dotWidth = dotDrawable.getIntrinsicWidth();
		dotHeight = dotDrawable.getIntrinsicHeight();
		dotBoundsWidth = dotWidth;
		dotBoundsHeight = dotHeight;
		dotDrawable.setBounds(0, 0, dotWidth, dotHeight);

		ringDrawable = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole);
		ringWidth = ringDrawable.getIntrinsicWidth();
		ringHeight = ringDrawable.getIntrinsicHeight();
		ringBoundsWidth = ringWidth;
		ringBoundsHeight = ringHeight;
		ringDrawable.setBounds(0, 0, ringWidth, ringHeight);

		bigHoleDrawable = context.getResources().getDrawable(R.drawable.btn_video_shutter_hole_big);
		bigHoleWidth = bigHoleDrawable.getIntrinsicWidth();
		bigHoleHeight = bigHoleDrawable.getIntrinsicHeight();

		pauseDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_pause);
		pauseDrawable.setBounds(0, 0, pauseDrawable.getIntrinsicWidth(), pauseDrawable.getIntrinsicHeight());
		// The pause icon starts fully transparent and only becomes visible through a transition
		// into PAUSE.
		pauseDrawable.setAlpha(0);

		resumeDrawable = context.getResources().getDrawable(R.drawable.video_btn_shutter_resume);
		resumeDrawable.setBounds(0, 0, resumeDrawable.getIntrinsicWidth(), resumeDrawable.getIntrinsicHeight());
		// The resume icon also starts transparent, so a fresh view in NORMAL mode shows only the
		// line, hole and dot layers.
		resumeDrawable.setAlpha(0);
	}

	/**
	 * Animated mode change; a call made while another animated change runs is dropped, not queued.
	 */
	public void setMode(ShutterMode newMode) {
		applyMode(newMode, false);
	}

	/**
	 * When instant is true the set still runs for its full duration but leaves animating false, so
	 * another call can start a second set on the same drawables at once.
	 */
	public void applyMode(final ShutterMode newMode, final boolean instant) {
		Logger.e("drawablek semod " + mode + " " + newMode);
		// The requested mode is dropped and mode is not updated, so the caller must retry after
		// the running set ends.
		if (animating) {
			return;
		}

		// PAUSE to SHOW switches icons in one step at the start: the pause icon goes transparent
		// and the dot goes fully opaque.
		if (getMode() == ShutterMode.PAUSE && newMode == ShutterMode.SHOW) {
			final ShutterMode fromMode = mode;
			// A scale from 1.0 to 1.0 keeps the hole at its intrinsic size; each frame just resets
			// its bounds and redraws.
			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.setDuration(300);
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
					if (pauseDrawable != null && fromMode == ShutterMode.PAUSE) {
						pauseDrawable.setAlpha(0);
					}
					if (dotDrawable != null) {
						dotDrawable.setAlpha(255);
					}
				}
			});
			fillSet.play(holeAnimator);
			fillSet.start();
		}else if (getMode() == ShutterMode.SHOW && newMode == ShutterMode.PAUSE) {
			if (pauseDrawable != null) {
				// The alpha is reset before start so the fade begins from nothing even if an
				// earlier transition left the icon partly visible.
				pauseDrawable.setAlpha(0);
			}

			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float alpha = ((float) valueAnimator.getAnimatedValue());
					if (pauseDrawable != null) {
						pauseDrawable.setAlpha((int) (alpha * 255.0f));
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.setDuration(300);
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
					if (dotDrawable != null) {
						dotDrawable.setAlpha(0);
					}
				}
			});
			fillSet.play(alphaAnimator).with(holeAnimator);
			fillSet.start();
		} else if (getMode() == ShutterMode.PAUSE && newMode == ShutterMode.RESUME) {
			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float alpha = ((float) valueAnimator.getAnimatedValue());
					if (pauseDrawable != null) {
						pauseDrawable.setAlpha((int) (255 - alpha * 255.0f));
					}
					if (resumeDrawable != null) {
						resumeDrawable.setAlpha((int) (alpha * 255.0f));
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
				}
			});
			fillSet.setDuration(300);
			fillSet.play(alphaAnimator).with(holeAnimator);
			fillSet.start();

		} else if (getMode() == ShutterMode.RESUME && newMode == ShutterMode.PAUSE) {
			if (pauseDrawable != null) {
				pauseDrawable.setAlpha(0);
			}

			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float alpha = ((float) valueAnimator.getAnimatedValue());
					if (resumeDrawable != null) {
						resumeDrawable.setAlpha((int) (255 - alpha * 255.0f));
					}
					if (pauseDrawable != null) {
						pauseDrawable.setAlpha((int) (alpha * 255.0f));
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
				}
			});
			fillSet.setDuration(300);
			fillSet.play(alphaAnimator).with(holeAnimator);
			fillSet.start();
		} else if (getMode() == ShutterMode.RESUME && newMode == ShutterMode.SHOW) {
			if (dotDrawable != null) {
				dotDrawable.setAlpha(0);
			}

			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float alpha = ((float) valueAnimator.getAnimatedValue());
					if (resumeDrawable != null) {
						resumeDrawable.setAlpha((int) (255 - alpha * 255.0f));
					}
					if (dotDrawable != null) {
						dotDrawable.setAlpha((int) (alpha * 255.0f));
					}
					invalidate();
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
				}
			});
			fillSet.setDuration(300);
			fillSet.play(alphaAnimator);
			fillSet.start();
		} else if (getMode() == ShutterMode.NORMAL && newMode == ShutterMode.SHOW) {
			// line, hole
			ValueAnimator lineAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
			lineAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (lineDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						lineBoundsWidth = (int) (lineWidth * scale);
						lineBoundsHeight = (int) (lineHeight * scale);
						lineDrawable.setBounds(0, 0, lineBoundsWidth, lineBoundsHeight);
						// Maps scale 0.8 to 1.0 onto alpha 0 to 255 through (v - 0.8) * 1275; for
						// example v = 0.9 gives 127. The min caps float rounding at the top end.
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						lineDrawable.setAlpha(alpha);
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						holeDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			// dot
			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (dotDrawable != null) {
						int alpha = (int) (((float) valueAnimator.getAnimatedValue()) * 255.0f);
						dotDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			// setDuration on a set applies to each child, so the two sequential steps take 250 ms
			// each, about 500 ms in total.
			fillSet.setDuration(250);
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
					// The view is made visible at the start so the growing layers can be seen even
					// if a previous hide left it INVISIBLE.
					if (getVisibility() != VISIBLE) {
						setVisibility(VISIBLE);
					}
					if (dotDrawable != null) {
						// Keeps the dot hidden while the line and hole grow, because its fade-in
						// only runs after they finish.
						dotDrawable.setAlpha(0);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					animating = false;
				}
			});
			// The line and hole run together, and the dot animator starts only when they have
			// ended.
			fillSet.play(lineAnimator).with(holeAnimator).before(alphaAnimator);
			fillSet.start();
		} else if (getMode() == ShutterMode.SHOW && newMode == ShutterMode.NORMAL) {
			// line, hole
			ValueAnimator lineAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
			lineAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (lineDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						lineBoundsWidth = (int) (lineWidth * scale);
						lineBoundsHeight = (int) (lineHeight * scale);
						lineDrawable.setBounds(0, 0, lineBoundsWidth, lineBoundsHeight);
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						lineDrawable.setAlpha(alpha);
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						holeDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			// dot
			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (dotDrawable != null) {
						int alpha = (int) (((float) valueAnimator.getAnimatedValue()) * 255.0f);
						dotDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.setDuration(250);
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
					if (dotDrawable != null) {
						// Forces the dot fully opaque so the fade-out starts from 255 whatever its
						// alpha was.
						dotDrawable.setAlpha(255);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Hides the view only on normal end; a cancelled set leaves it visible with
					// whatever alpha the layers reached.
					if (getVisibility() == VISIBLE) {
						setVisibility(INVISIBLE);
					}
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			// after(alphaAnimator) delays the line and hole until the dot fade has finished.
			fillSet.play(lineAnimator).with(holeAnimator).after(alphaAnimator);
			fillSet.start();
		} else if (getMode() == ShutterMode.PAUSE && newMode == ShutterMode.NORMAL) {
			// line, hole
			ValueAnimator lineAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
			lineAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (lineDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						lineBoundsWidth = (int) (lineWidth * scale);
						lineBoundsHeight = (int) (lineHeight * scale);
						lineDrawable.setBounds(0, 0, lineBoundsWidth, lineBoundsHeight);
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						lineDrawable.setAlpha(alpha);
					}
					invalidate();
				}
			});

			ValueAnimator holeAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
			holeAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (holeDrawable != null) {
						float scale = ((float) valueAnimator.getAnimatedValue());
						holeBoundsWidth = (int) (holeWidth * scale);
						holeBoundsHeight = (int) (holeHeight * scale);
						holeDrawable.setBounds(0, 0, holeBoundsWidth, holeBoundsHeight);
						int alpha = (int) ((((float) valueAnimator.getAnimatedValue()) - 0.8f) * (255.0f / 0.2f));
						alpha = Math.min(alpha, 255);
						holeDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			// pause icon
			ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
			alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					if (pauseDrawable != null) {
						int alpha = (int) (((float) valueAnimator.getAnimatedValue()) * 255.0f);
						pauseDrawable.setAlpha(alpha);
						invalidate();
					}
				}
			});

			AnimatorSet fillSet = new AnimatorSet();
			fillSet.setDuration(250);
			fillSet.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!instant) {
						animating = true;
					}
					if (pauseDrawable != null) {
						// Sets the pause icon to full opacity so its 250 ms fade to 0 starts from
						// a known value.
						pauseDrawable.setAlpha(255);
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (getVisibility() == VISIBLE) {
						setVisibility(INVISIBLE);
					}
					animating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
					animating = false;
				}
			});
			fillSet.play(lineAnimator).with(holeAnimator).after(alphaAnimator);
			fillSet.start();
		}

		// Runs for every pair that was not rejected above, including pairs with no animation, so
		// the stored mode always follows the request.
		mode = newMode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Returns before any layer is drawn if the view has not been laid out yet.
		if (getWidth() == 0) {
			return;
		}

		// paddings
		int pl = getPaddingLeft();
		int pt = getPaddingTop();
		int pr = getPaddingRight();
		int pb = getPaddingBottom();

		// bounds
		int w = getWidth() - pl - pr;
		int h = getHeight() - pt - pb;

		// scales
		float scale = 1.0f;
		// Shrinks all layers uniformly only when the line's intrinsic size exceeds the content
		// area. For example, a 200x200 line in a 150x180 area gives min(0.75, 0.9) = 0.75. Because
		// this uses the intrinsic size, the animated shrink to 80% does not change the scale.
		if (lineWidth > w || lineHeight > h) {
			float scaleX = (float) w / (float) lineWidth;
			float scaleY = (float) h / (float) lineHeight;
			scale = Math.min(scaleX, scaleY);
		}

		// position
		float px = pl + w / 2;
		float py = pt + h / 2;
		canvas.scale(scale, scale, px, py);

		// Each layer is drawn under its own save and restore so its centring translation does not
		// carry over to the next layer. Later layers paint over earlier ones, so the icons sit on
		// top.
		if (lineDrawable != null) {
			canvas.save();
			canvas.translate(px, py);
			// Uses the animated bounds, not the intrinsic size, so a shrinking line stays centred
			// instead of collapsing toward the top-left.
			canvas.translate(-lineBoundsWidth / 2, -lineBoundsHeight / 2);
			lineDrawable.draw(canvas);
			canvas.restore();
		}

		if (holeDrawable != null) {
			canvas.save();
			canvas.translate(px, py);
			canvas.translate(-holeBoundsWidth / 2, -holeBoundsHeight / 2);
			holeDrawable.draw(canvas);
			canvas.restore();
		}

		if (dotDrawable != null) {
			canvas.save();
			canvas.translate(px, py);
			canvas.translate(-dotBoundsWidth / 2, -dotBoundsHeight / 2);
			dotDrawable.draw(canvas);
			canvas.restore();
		}

		if (pauseDrawable != null) {
			canvas.save();
			canvas.translate(px, py);
			// The pause and resume bounds are never animated and stay at their intrinsic sizes, so
			// those sizes centre them.
			canvas.translate(-pauseDrawable.getIntrinsicWidth() / 2, -pauseDrawable.getIntrinsicHeight() / 2);
			pauseDrawable.draw(canvas);
			canvas.restore();
		}

		if (resumeDrawable != null) {
			canvas.save();
			canvas.translate(px, py);
			canvas.translate(-resumeDrawable.getIntrinsicWidth() / 2, -resumeDrawable.getIntrinsicHeight() / 2);
			resumeDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pivot is set to the centre on every event, so any scale applied to the view grows and
		// shrinks from its middle.
		setPivotX(getWidth() / 2);
		setPivotY(getHeight() / 2);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pressAccepted = false;
			// A disabled shutter still consumes the press, so no other view handles it, but
			// pressAccepted stays false and no click follows.
			if ((listener != null) && !listener.isShutterEnabled()) {
				return true;
			}

			// Presses during an animated mode change are swallowed the same way, so a click cannot
			// start a new change mid-animation.
			if (animating) {
				return true;
			}

			boolean forced = false;

			// The first press ever is forced through, which also makes its diff below zero.
			if (lastTouchTime == 0) {
				lastTouchTime = System.currentTimeMillis();
				forced = true;
			}

			// ignore touches that come too quickly after the previous one
			long diff = System.currentTimeMillis() - lastTouchTime;
			// A rejected press does not update lastTouchTime, so the gap is measured from the last
			// accepted press. For example, after an accept at t = 1000, a press at 1200 is
			// rejected (diff 200) and one at 1310 is accepted (diff 310).
			if (!forced && diff < 300) {
				Logger.debug("button touchdown ignore ");
				return true;
			}

			Logger.debug("button touchdown " + diff);
			lastTouchTime = System.currentTimeMillis();
			pressAccepted = true;
			Logger.e("drawablek down");
			break;
		case MotionEvent.ACTION_UP:
			// Every event is consumed here and the superclass never sees it, so click listeners
			// run only through this call, on the release of an accepted press.
			if (pressAccepted) {
				callOnClick();
			}
			Logger.e("drawablek up");
			break;
		}
		// Returning true for every action, including a swallowed ACTION_DOWN, keeps the rest of
		// the gesture coming to this view.
		return true;
	}

	/**
	 * Gives the mode last requested through applyMode, which may still be animating in.
	 */
	public ShutterMode getMode() {
		return mode;
	}

	/**
	 * Replaces any previous listener; passing null turns off the enabled check.
	 */
	public void setOnVideoShutterListener(final ShutterListener listener) {
		this.listener = listener;
	}

	public void setTouchAnimation(final boolean anim) {
	}
}

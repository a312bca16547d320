/*
 * A dim view and then the sheet are added over the content, and the sheet moves only through
 * translationY. At 0 it is fully open; at its height it is hidden below the bottom edge;
 * getPeekedTranslation lies between. A single ObjectAnimator drives every slide. Drags use the
 * touch fields set on the down event, and settle picks the final place on release. dismissSheet
 * slides the sheet out, then removeSheet takes both views away before the listeners are called.
 */
package com.elvaren.base.ui.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A layout that holds the screen's content and can slide a sheet up over it from the bottom.
 * The sheet opens peeked (only its top part shows), is dragged up to open fully and dragged
 * down, or tapped outside, to close. Listeners hear when it has closed.
 */
public class BottomSheetLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 250;
    private static final int DIM_COLOR = Color.argb(0x80, 0, 0, 0);

    /**
     * Copy-on-write, so a listener can add another during the notification loop without a
     * ConcurrentModificationException.
     */
    private final List<OnSheetDismissedListener> dismissListeners = new CopyOnWriteArrayList<OnSheetDismissedListener>();
    /**
     * The distance in pixels a finger must move before the gesture counts as a drag rather than a
     * tap.
     */
    private final int touchSlop;
    private boolean interceptContentTouch = true;
    private float peekSheetTranslation = 0f;

    private View dimView;
    private View sheetView;
    /**
     * True from dismissSheet until the sheet is removed. While it is set, touches and the layout
     * callback leave the sheet alone.
     */
    private boolean dismissing = false;
    private ObjectAnimator animator;

    private float downY;
    private float downTranslation;
    private boolean dragging = false;
    /**
     * Records whether the gesture began on the sheet. Only then can onTouchEvent start a drag, and
     * only when it is false can a tap close the sheet.
     */
    private boolean downInSheet = false;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * When true, a touch on the content while the sheet is open does not reach the content; a
     * tap there closes the sheet.
     */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    /**
     * How many pixels of the sheet show when it is peeked. 0 shows half the layout's height.
     */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        // Re-animates only a sheet that is laid out and at rest; otherwise the new value takes
        // effect at the next slide.
        if (sheetView != null && !dismissing && !dragging && sheetView.getHeight() > 0) {
            animateTo(getPeekedTranslation(), null);
        }
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissListeners.add(listener);
    }

    public View getSheetView() {
        return sheetView;
    }

    public boolean isSheetShowing() {
        return sheetView != null && !dismissing;
    }

    /**
     * Opens the given view as the sheet, peeked. A sheet already open is replaced at once.
     */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            // Here removeSheet does not call the dismiss listeners, so replacing a sheet is not
            // reported as a close.
            removeSheet();
        }
        dismissing = false;
        dimView = new View(getContext());
        // Added before the sheet, so it sits under the sheet and over the content.
        dimView.setBackgroundColor(DIM_COLOR);
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        sheetView = view;
        // A view can have only one parent, and addView would throw if it still had one.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Starts below the bottom edge and slides up once its height is known.
        view.setVisibility(INVISIBLE);
        view.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs once. The checks skip a sheet that was replaced or dismissed before its
                // first layout.
                v.removeOnLayoutChangeListener(this);
                if (v != sheetView || dismissing) return;
                v.setTranslationY(v.getHeight());
                v.setVisibility(VISIBLE);
                animateTo(getPeekedTranslation(), null);
            }
        });
    }

    /**
     * Slides the sheet out; when it is gone, the listeners are told.
     */
    public void dismissSheet() {
        if (sheetView == null || dismissing) return;
        dismissing = true;
        // Ending at the sheet's height puts it just below the bottom edge.
        animateTo(sheetView.getHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeSheet();
                for (OnSheetDismissedListener listener : dismissListeners) {
                    listener.onDismissed(BottomSheetLayout.this);
                }
            }
        });
    }

    private void removeSheet() {
        if (animator != null) {
            // The listeners are removed first because cancel calls onAnimationEnd. Otherwise a
            // running dismiss animation's listener would call removeSheet again and notify the
            // listeners.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
        dragging = false;
    }

    private float getPeekedTranslation() {
        int height = sheetView.getHeight();
        // Example: an 800 px sheet in a 1000 px layout with peek 0 shows 500 px, so the
        // translation is 300. A sheet shorter than the peek gets 0 and shows fully.
        float peek = peekSheetTranslation > 0 ? peekSheetTranslation : getHeight() / 2f;
        return Math.max(0f, height - peek);
    }

    private void animateTo(float translation, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ObjectAnimator.ofFloat(sheetView, View.TRANSLATION_Y, translation);
        animator.setDuration(ANIMATION_DURATION);
        if (listener != null) animator.addListener(listener);
        animator.start();
    }

    private boolean isInSheet(MotionEvent event) {
        return event.getY() >= sheetView.getTop() + sheetView.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With no sheet, or while the sheet slides out, touches go to the content as usual.
        if (sheetView == null || dismissing) return super.onInterceptTouchEvent(event);
        if (!isInSheet(event)) {
            // Intercepting sends the whole gesture to onTouchEvent, where a tap outside the sheet
            // closes it and the content receives nothing.
            return interceptContentTouch;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downTranslation = sheetView.getTranslationY();
                downInSheet = true;
                // Down returns false, so children in the sheet still get the press; whether it is
                // a drag is decided on the moves that follow.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (Math.abs(dy) > touchSlop) {
                    // Up: the sheet opens until it is fully out. Down: the sheet follows unless
                    // its content can still scroll up.
                    boolean opening = dy < 0 && sheetView.getTranslationY() > 0;
                    boolean closing = dy > 0 && !canScrollUp(sheetView, event.getX(), event.getY() - sheetView.getTop() - sheetView.getTranslationY());
                    if (opening || closing) {
                        dragging = true;
                        // Resetting the start point to the current one keeps the sheet from
                        // jumping by the slop distance when the drag begins.
                        downY = event.getY();
                        downTranslation = sheetView.getTranslationY();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetView == null || dismissing) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downTranslation = sheetView.getTranslationY();
                downInSheet = isInSheet(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // This path starts a drag for gestures onInterceptTouchEvent did not take, such as
                // a down on a part of the sheet with no touchable child.
                if (!dragging && downInSheet && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    downY = event.getY();
                }
                if (dragging) {
                    // Clamped between 0 (fully open) and the sheet's height (hidden). With
                    // downTranslation 300 and an upward move of 400 px, the sheet stops at 0.
                    float t = Math.min(sheetView.getHeight(), Math.max(0f, downTranslation + event.getY() - downY));
                    sheetView.setTranslationY(t);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    settle();
                } else if (!downInSheet && !isInSheet(event)) {
                    // Both down and up must be outside the sheet, so a drag that ends outside does
                    // not close it.
                    dismissSheet();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                return true;
        }
        return true;
    }

    /**
     * After a drag: below the peeked place by more than half the peek, the sheet closes; above
     * the middle between peeked and fully open, it opens fully; otherwise it goes back to peeked.
     */
    private void settle() {
        float t = sheetView.getTranslationY();
        float peeked = getPeekedTranslation();
        float peek = sheetView.getHeight() - peeked;
        // Example with an 800 px sheet and peeked 300 (peek 500): above 550 it closes, below 150
        // it opens fully, and in between it returns to 300.
        if (t > peeked + peek / 2f) {
            dismissSheet();
        } else if (t < peeked / 2f) {
            animateTo(0f, null);
        } else {
            animateTo(peeked, null);
        }
    }

    private boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tested from last to first, so those drawn on top are tested first, with
            // the point moved into each child's coordinates.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
                        && canScrollUp(child, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}

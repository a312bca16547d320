/*
 * Fragment that shows one hint text, chosen by GuideType, over the screen beneath. The type and
 * the active state can be set before the view exists, and onCreateView applies both once the views
 * are found. A tap while active reports onGuideFinished(true) but leaves the fragment in place.
 * dismiss() hides the guide, reports false and removes it through release().
 */
package com.cysavan.android.gpulumera.filter.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;

/**
 * A one-screen hint over the camera, editor or album. A tap on it finishes the guide as
 * confirmed; dismiss() closes it unconfirmed.
 */
public class GuideFragment extends Fragment {

    public enum GuideType {
        NONE, CAMERA_SWITCH_FILTER, CAMERA_SHOW_FILTER, CAMERA_CHANGE_CAMERA, ALBUM_CHOOSE_DIRECTORY
    }

    public interface OnGuideListener {
        void onGuideFinished(boolean confirmed);
    }

    /**
     * Defaults to NONE, which shows empty text.
     */
    private GuideType guideType = GuideType.NONE;
    private OnGuideListener listener;
    /**
     * Starts true, so a new guide is visible and takes taps.
     */
    private boolean active = true;
    private View rootView;
    private TextView guideText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        guideText = (TextView) rootView.findViewById(R.id.tv_guide);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap neither hides nor removes the guide, so it can fire again until
                // setActive(false), dismiss or release.
                if (active && listener != null) {
                    listener.onGuideFinished(true);
                }
            }
        });
        // Applies the values stored by setters that ran before the view existed.
        setGuideType(guideType);
        setActive(active);
        return rootView;
    }

    public void setOnGuideListener(OnGuideListener listener) {
        this.listener = listener;
    }

    public GuideType getGuideType() {
        return guideType;
    }

    public void setGuideType(GuideType type) {
        this.guideType = type;
        // Before onCreateView only the type is stored; onCreateView applies it to the text.
        if (guideText == null) {
            return;
        }
        switch (type) {
            case CAMERA_SWITCH_FILTER:
                guideText.setText(R.string.guide_camera_switch_filter);
                break;
            case CAMERA_SHOW_FILTER:
                guideText.setText(R.string.guide_camera_show_filter);
                break;
            case CAMERA_CHANGE_CAMERA:
                guideText.setText(R.string.guide_camera_change_camera);
                break;
            case ALBUM_CHOOSE_DIRECTORY:
                guideText.setText(R.string.guide_album_choose_directory);
                break;
            // NONE lands here and clears the text.
            default:
                guideText.setText("");
                break;
        }
    }

    /**
     * An inactive guide is hidden and ignores taps.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (rootView != null) {
            rootView.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Closes an active guide without confirming it. Returns false when it was not showing.
     */
    public boolean dismiss() {
        // Returns false, without calling the listener, for a guide that is inactive or not
        // attached.
        if (!active || !isAdded()) {
            return false;
        }
        setActive(false);
        if (listener != null) {
            listener.onGuideFinished(false);
        }
        // release clears the listener only after it has been told, so each dismiss calls the
        // listener at most once.
        release();
        return true;
    }

    /**
     * Removes the guide without telling the listener.
     */
    public void release() {
        // The listener is cleared first, so no later tap reaches it even if the removal is
        // skipped.
        listener = null;
        if (isAdded() && getFragmentManager() != null) {
            // commitAllowingStateLoss lets the removal proceed after the host's state was saved.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}

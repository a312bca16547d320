/*
 * Abstract fragment that shows a consent panel. onCreateView inflates the layout, binds the views
 * and wires the two buttons in bindViews, appends two fixed title and body pairs, then lets the
 * subclass add its own content in initContent. A one-shot layout listener fades the panel in on
 * the first layout pass. close fades the panel out and removes the fragment once the animation
 * ends. The agree action is handed in through setAgreeListener, and the learn-more button opens
 * the privacy policy page in an external viewer.
 */
package com.elvaren.base.consent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.fragment.BaseFragment;
import com.elvaren.base.display.DimensionHelper;

public abstract class ConsentFragment extends BaseFragment {

	protected View rootView;
	protected View mainBackground;
	protected ImageView cautionIcon;
	protected LinearLayout contentLayout;
	protected TextView titleView;
	protected TextView agreeButton;
	protected TextView learnMoreButton;
	protected DimensionHelper dimensions;
	private int backgroundColor = Integer.MAX_VALUE;
	/**
	 * Applied to the bg view in bindViews; a clickable view consumes taps, so they do not reach
	 * views behind it.
	 */
	private boolean backgroundClickable = true;
	private String privacyPolicyUrl = "https://app.example/candy/privacy-policy";

	private View backgroundView;
	/**
	 * May be null or set after the view exists, because the agree button looks it up at click time
	 * rather than at bind time.
	 */
	private View.OnClickListener agreeListener;

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(getLayoutId(), container, false);

		// The listener removes itself on its first callback, so the fade-in runs once and not on
		// every later relayout.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener exists from API 16; older devices only have the
				// differently named method.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				fadeIn();
			}
		});

		// bindViews must run first because addTitle and addHint read dimensions and contentLayout.
		// Views that initContent adds are appended after these four text views.
		bindViews();
		addTitle(getString(R.string.eu_1_title));
		addHint(getString(R.string.eu_1_content));
		addTitle(getString(R.string.eu_2_title));
		addHint(getString(R.string.eu_2_content));
		initContent();

		return rootView;
	}

	private void fadeIn(){

		// Alpha is forced to 0 before animating, so the panel starts fully hidden even if it was
		// already drawn once.
		rootView.setAlpha(0.0f);
		ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.0f, 1.0f);
		fadeInAnim.setDuration(300);
		fadeInAnim.start();

	}

	/**
	 * Subclasses overriding this must still run it, or dimensions stays null and addTitle and
	 * addHint fail.
	 */
	protected void bindViews(){

		backgroundView = rootView.findViewById(R.id.bg);
		backgroundView.setBackgroundColor(backgroundColor);
		backgroundView.setClickable(backgroundClickable);

		mainBackground = rootView.findViewById(R.id.view_main_background);
		cautionIcon = (ImageView) rootView.findViewById(R.id.iv_caution);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_content);
		titleView = (TextView) rootView.findViewById(R.id.tv_title);
		agreeButton = (TextView) rootView.findViewById(R.id.btn_agree);
		learnMoreButton = (TextView) rootView.findViewById(R.id.tv_learn_more);

		dimensions = DimensionHelper.getInstance(getActivity());
		titleView.setText(getTitle());

		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (agreeListener != null){
					agreeListener.onClick(v);
				}
			}
		});

		learnMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getActivity is null once the fragment is detached, so a late tap does nothing
				// instead of throwing.
				if (getActivity() != null){
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl)));
				}
			}
		});
	}

	/**
	 * An override must point to a layout that contains every id looked up in bindViews.
	 */
	protected int getLayoutId(){
		return R.layout.euro_consent_fragment;
	}

	/**
	 * Appends a wrap-content title with a 6 dp top margin. If contentLayout is missing, the view
	 * is built and then dropped.
	 */
	protected void addTitle(String text){

		TextView title = new TextView(getActivity(), null, R.style.Alert_Title);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.topMargin = dimensions.dpToPx(6);
		title.setLayoutParams(titleParams);
		// setTextAppearance(int) was added in API 23; older releases need the overload that takes
		// a Context.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			title.setTextAppearance(R.style.Alert_Title);
		} else
		{
			title.setTextAppearance(getActivity(), R.style.Alert_Title);
		}
		title.setText(text);
		if (contentLayout != null){
			contentLayout.addView(title);
		}
	}

	/**
	 * Same as addTitle but with the hint style, so each body text follows its title with the same
	 * 6 dp gap.
	 */
	protected void addHint(String text){

		TextView hint = new TextView(getActivity(), null, R.style.Alert_Hint);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hintParams.topMargin = dimensions.dpToPx(6);
		hint.setLayoutParams(hintParams);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			hint.setTextAppearance(R.style.Alert_Hint);
		} else
		{
			hint.setTextAppearance(getActivity(), R.style.Alert_Hint);
		}
		hint.setText(text);
		if (contentLayout != null){
			contentLayout.addView(hint);
		}
	}

	/**
	 * Called at the end of onCreateView, after the fixed text has been added.
	 */
	protected abstract void initContent();
	/**
	 * Read once in bindViews to fill titleView.
	 */
	protected abstract String getTitle();

	public void setAgreeListener(View.OnClickListener listener){
		this.agreeListener = listener;
	}

	/**
	 * commitAllowingStateLoss lets the removal go through even after the activity state was saved.
	 * A null activity or a fragment manager failure is caught and only printed.
	 */
	@Override
	public void close(){
		fadeOut(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				try{
					getActivity().getSupportFragmentManager().beginTransaction().remove(ConsentFragment.this).commitAllowingStateLoss();
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs a 300 ms alpha animation, and the listener gets the end callback.
	 */
	private void fadeOut(AnimatorListenerAdapter listener){

		rootView.setAlpha(0.0f);
		ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1.0f, 0.0f);
		fadeOutAnim.setDuration(300);
		fadeOutAnim.addListener(listener);
		fadeOutAnim.start();

	}

}

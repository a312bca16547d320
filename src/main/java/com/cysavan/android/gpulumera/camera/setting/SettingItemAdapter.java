/*
 * Wraps one SettingFragment.SettingItem as a row in a flexible adapter list and draws it with one
 * of three holders: a row with a checkbox or switch, a row with an optional consent withdraw
 * button, or an app banner with an image and an icon. The adapter inflates the row through
 * getLayoutRes and createViewHolder. bindViewHolder then copies the item's texts, icon and
 * disabled state into the holder and stores the item there. Each holder's click listener calls
 * back into that stored item with runAction, and for toggles also applyValue or applyToggle, so
 * taps flow back to the setting model. The withdraw button also flips the static
 * AppConfig.isPolicyWithdrawn flag.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.camera.setting.SettingFragment.SettingItem;
import com.cysavan.android.gpulumera.filter.AppConfig;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.android.filter.ui.RoundCornerImageView;
import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.consent.EeaConsent;
import com.elvaren.base.util.log.Logger;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.display.DimensionHelper;

import java.util.List;

/**
 * One settings row. Its type picks both the layout in getLayoutRes() and the holder class in
 * createViewHolder. The two switches must stay in step, because each holder looks up view ids in
 * the layout it is given.
 */
public class SettingItemAdapter extends AbstractFlexibleItem implements ISectionable {

    /**
     * Every bind reads this item without a null check, so it must be non-null by the time the row
     * is bound. getLayoutRes() and createViewHolder do accept null.
     */
    private SettingItem item;
    /**
     * Null until setHeader is called.
     */
    private IHeader header;
    /**
     * Taken from the bound view on each bind and used only by the banner branch to resolve
     * resources, so it stays null until a holder with a content view has been bound.
     */
    private Context context = null;

    // Forwards the adapter's untyped callbacks to the typed versions below
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    public SettingItemAdapter(SettingItem item) {
        this.item = item;
    }

    public SettingItem getItem() {
        return item;
    }

    @Override
    public int getLayoutRes() {
        if (item != null) {
            switch (item.getType()) {
                // Types 1 and 2 share the plain layout. bindViewHolder shows a checkbox for type 1
                // and a switch for type 2.
                case 1:
                    return R.layout.line_setting_item;
                case 2:
                    return R.layout.line_setting_item;
                case 3:
                    return R.layout.line_setting_item_button;
                case 4:
                    return R.layout.line_setting_banner;
                default:
                    return R.layout.line_setting_item;
            }
        } else {
            return R.layout.line_setting_item;
        }
    }

    /**
     * Unknown types and a null item fall back to SwitchViewHolder, which matches the plain layout
     * that getLayoutRes() returns for them.
     */
    @Override
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        if (item != null) {
            switch (item.getType()) {
                case 1:
                    // Each case inflates getLayoutRes(), which switches on the same type, so the
                    // layout and the holder that reads its view ids always match.
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 2:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 3:
                    return new PrivacyViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                case 4:
                    return new BannerViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
                default:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
            }

        }
        return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder h, int position, List<Object> payloads) {
        // Refreshed on every bind, so the banner branch below resolves resources with the context
        // of the view it draws into.
        if (h != null && h.getContentView() != null) {
            context = h.getContentView().getContext();
        }

        if (h instanceof SwitchViewHolder) {
            SwitchViewHolder holder = (SwitchViewHolder) h;

            // The holder keeps the item so that its click listener acts on the row it was last
            // bound to, since RecyclerView reuses holders across rows.
            holder.item = item;

            // Texts
            holder.titleView.setText(item.getTitle());

            // A null summary hides the hint line with GONE, so it takes no space. The icon below
            // follows the same rule.
            if (item.getSummary() != null) {
                holder.hintView.setText(item.getSummary());
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }

            // Icons
            if (item.getIcon() != null) {
                holder.hintIcon.setImageDrawable(item.getIcon());
                holder.hintIcon.setVisibility(View.VISIBLE);
            } else {
                // The drawable is cleared as well, so a reused holder does not keep the previous
                // row's icon.
                holder.hintIcon.setImageDrawable(null);
                holder.hintIcon.setVisibility(View.GONE);
            }

            // Rows disabled by another setting stay visible at 20% opacity but take no clicks.
            if (item.isDisabledByOtherSetting()) {
                holder.itemLayout.setAlpha(0.2f);
                holder.itemLayout.setEnabled(false);
                holder.titleView.setEnabled(false);
            } else {
                holder.itemLayout.setAlpha(1.0f);
                holder.itemLayout.setEnabled(true);
                holder.titleView.setEnabled(true);
            }

            switch (item.getType()) {
                case 1:
                    // Type 1 shows the checkbox, hides the switch and takes the checked state from
                    // isSelectedOption().
                    holder.checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.switchButton.setVisibility(View.GONE);
                    holder.checkBox.setChecked(item.isSelectedOption());
                    break;
                case 2:
                    holder.checkBox.setVisibility(View.GONE);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    // Type 2 sets the switch, without animation, to the negation of
                    // getCurrentValue(), so a rebind snaps it into place.
                    holder.switchButton.setCheckedNotAnimation(!item.getCurrentValue());
                    holder.switchButton.setSwitchDrawables(R.drawable.setting_switch_frame, R.drawable.setting_switch_state_normal, R.drawable.setting_switch_state_mask, R.drawable.setting_selector_switch_slider);
                    break;
                default:
                    // Other types show neither control, and a click on the row still runs the
                    // item's action.
                    holder.checkBox.setVisibility(View.GONE);
                    holder.switchButton.setVisibility(View.GONE);
            }
        } else if (h instanceof PrivacyViewHolder) {
            PrivacyViewHolder holder = (PrivacyViewHolder) h;
            holder.item = item;
            holder.titleView.setText(item.getTitle());

            if (item.getSummary() != null) {
                holder.hintView.setText(item.getSummary());
                holder.hintView.setVisibility(View.VISIBLE);
            } else {
                holder.hintView.setVisibility(View.GONE);
            }

            if (item.getIcon() != null) {
                holder.hintIcon.setImageDrawable(item.getIcon());
                holder.hintIcon.setVisibility(View.VISIBLE);
            } else {
                holder.hintIcon.setImageDrawable(null);
                holder.hintIcon.setVisibility(View.GONE);
            }
            if (item.isDisabledByOtherSetting()) {
                holder.itemLayout.setAlpha(0.2f);
                holder.itemLayout.setEnabled(false);
                holder.titleView.setEnabled(false);
            } else {
                holder.itemLayout.setAlpha(1.0f);
                holder.itemLayout.setEnabled(true);
                holder.titleView.setEnabled(true);
            }

            // The withdraw button appears only when EeaConsent.isEea() is true and the item's key
            // is "privacy", ignoring case, so getKey() must be non-null for these rows whenever
            // isEea() is true.
            if (EeaConsent.isEea() && item.getKey().equalsIgnoreCase("privacy")) {
                holder.withdrawButton.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, and the other branch clears it, so a
                // recycled holder never keeps a handler from a row it no longer shows.
                holder.withdrawButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is flipped before updateWithdrawButton reads it, so the button
                        // already shows the new state when applyPolicy runs.
                        AppConfig.isPolicyWithdrawn = !AppConfig.isPolicyWithdrawn;
                        holder.updateWithdrawButton();
                        item.applyPolicy();
                    }
                });
            } else {
                holder.withdrawButton.setVisibility(View.GONE);
                holder.withdrawButton.setOnClickListener(null);
            }
        } else if (h instanceof BannerViewHolder) {
            BannerViewHolder holder = (BannerViewHolder) h;
            holder.item = item;
            // Banner rows need a non-null title and key, and a non-null context from the bind
            // above.
            holder.appNameView.setText(item.getTitle().toUpperCase());

            // Both drawables are looked up by name from the key: for key "x" they are
            // setting_banner_x and app_icon_x. getIdentifier returns 0 when no such drawable
            // exists, so every banner key needs both drawables.
            String resName = "setting_banner_" + item.getKey();
            int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            float paddingX = context.getResources().getDimension(R.dimen.main_page_navigation_padding_lr);
            float marginX = context.getResources().getDimension(R.dimen.setting_header_margin);
            // The available width is the screen width minus padding and margin on both sides: with
            // a 1080 screen, 24 padding and 16 margin it is 1080 - 48 - 32 = 1000.
            float maxSizeWidth = AppConfig.screenSize.x - (2 * paddingX) - (2 * marginX);

            // This drawable is used only for its intrinsic size; Glide loads the image again from
            // the resource id.
            Drawable d = ContextCompat.getDrawable(context, resId);
            // The ratio divides the larger width by the smaller one, so for positive widths it is
            // always at least 1. For example, a 480x200 drawable with 960 available gives a ratio
            // of 2 and a height of 400; with 240 available the height is divided instead, to 100.
            float largerWidth = Math.max(d.getIntrinsicWidth(), maxSizeWidth);
            float smallerWidth = Math.min(d.getIntrinsicWidth(), maxSizeWidth);
            float widthRatio = largerWidth / smallerWidth;

            // Either branch scales the height by the same factor as the width, so the aspect ratio
            // holds: 480x200 into 1000 gives 200 * (1000 / 480), truncated to 416.
            int bannerHeight = (int) (d.getIntrinsicWidth() > maxSizeWidth ? d.getIntrinsicHeight() / widthRatio : d.getIntrinsicHeight() * widthRatio);
            // Glide resizes the banner to exactly the available width and this height. The view is
            // then given the same height directly, so the row's size does not depend on when the
            // image arrives.
            RequestOptions optionsBanner = new RequestOptions()
                    .override((int) maxSizeWidth, bannerHeight);
            Glide.with(context)
                    .load(resId)
                    .apply(optionsBanner)
                    .into(holder.bannerImage);
            DimensionHelper.setViewHeight(bannerHeight, holder.bannerImage);

            String iconResName = "app_icon_" + item.getKey();
            int iconResId = context.getResources().getIdentifier(iconResName, "drawable", context.getPackageName());
            Drawable app = ContextCompat.getDrawable(context, iconResId);
            // The app icon is loaded at 70% of its intrinsic size, so a 100x80 icon loads at
            // 70x56.
            int iconWidth = (int)(app.getIntrinsicWidth() * 0.7f);
            int iconHeight = (int)(app.getIntrinsicHeight() * 0.7f);
            RequestOptions iconOptions = new RequestOptions()
                    .override(iconWidth, iconHeight);

            Glide.with(context)
                    .load(iconResId)
                    .apply(iconOptions)
                    .into(holder.appIcon);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SettingItemAdapter) {
            SettingItemAdapter inItem = (SettingItemAdapter) o;
            // Wrappers are equal only when they hold the very same SettingItem instance, not
            // merely an equal one. Two wrappers with null items also compare equal.
            return inItem.item == this.item;
        }
        return false;
    }

    @Override
    public IHeader getHeader() {
        return header;
    }

    /**
     * Stores the header this row sits under. getHeader() returns it.
     */
    @Override
    public void setHeader(IHeader h) {
        header = h;
    }

    public class SwitchViewHolder extends FlexibleViewHolder {


        RelativeLayout rootLayout;
        /**
         * Runs the item's action first, then updates whichever control is visible. The checkbox
         * passes its current state to applyValue and shows whatever that call returns.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.e("Robin onClick");
                if (item != null) {
                    item.runAction();
                }

                if (checkBox != null && checkBox.getVisibility() == View.VISIBLE) {
                    if (item != null) {
                        checkBox.setChecked(item.applyValue(checkBox.isChecked()));
                    }

                }

                if (switchButton != null && switchButton.getVisibility() == View.VISIBLE) {
                    boolean isChecked = switchButton.isChecked();

                    if (item != null) {
                        // The switch flips only when applyToggle returns true. With no item bound,
                        // it flips unconditionally.
                        if (item.applyToggle(isChecked)) {
                            switchButton.setChecked(!isChecked);
                        }
                    } else {
                        switchButton.setChecked(!isChecked);
                    }
                }
            }
        };
        private RelativeLayout itemLayout;
        private RelativeLayout functionalLayout;
        private TextView titleView;
        private TextView hintView;
        /**
         * Set by bindViewHolder and null before the first bind, which is why the listener checks
         * it.
         */
        private SettingItem item = null;
        private ImageView hintIcon;
        private SwitchButton switchButton;
        private CheckBox checkBox;

        public SwitchViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            rootLayout = view.findViewById(R.id.ly_root);
            itemLayout = view.findViewById(R.id.btn_item);
            titleView = view.findViewById(R.id.tv_setting_item_title);
            hintView = view.findViewById(R.id.tv_setting_item_hint);
            functionalLayout = view.findViewById(R.id.ly_btn_setting_functional);
            hintIcon = view.findViewById(R.id.iv_setting_hint);
            switchButton = view.findViewById(R.id.btn_setting_switch);
            checkBox = view.findViewById(R.id.btn_setting_check);

            titleView.setTypeface(Fonts.filterFont);
            hintView.setTypeface(Fonts.filterFont);

            // Both controls are disabled. The click listener sits on the whole row and is the only
            // code here that changes their checked state.
            switchButton.setEnabled(false);
            checkBox.setEnabled(false);

            itemLayout.setOnClickListener(clickListener);

            LayoutHelper helper = LayoutHelper.getInstance(view.getContext());
            helper.applyFont(Fonts.filterFont, R.dimen.main_page_setting_element_header_font_size, titleView);
            helper.applyFont(Fonts.filterFont, R.dimen.main_page_setting_element_hint_font_size, hintView);

            // Dimension overrides apply only when LayoutHelper asks for a resize. Each setPadding
            // call keeps the other sides as they were.
            if (helper.needsResize()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                layoutParams.height = (int) helper.getDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(layoutParams);

                hintIcon.setPadding(hintIcon.getPaddingLeft(), (int) helper.getDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintIcon.getPaddingRight(), hintIcon.getPaddingBottom());

                itemLayout.setPadding(
                        (int) helper.getDimension(R.dimen.main_page_navigation_content_lpadding)
                        , itemLayout.getPaddingTop()
                        , itemLayout.getPaddingRight()
                        , itemLayout.getPaddingBottom());

                functionalLayout.setPadding(
                        (int) helper.getDimension(R.dimen.main_page_navigation_content_rpadding)
                        , functionalLayout.getPaddingTop()
                        , (int) helper.getDimension(R.dimen.main_page_setting_element_functional_btn_padding_right)
                        , functionalLayout.getPaddingBottom());

                checkBox.setPadding(checkBox.getPaddingLeft(), checkBox.getPaddingTop(), (int) helper.getDimension(R.dimen.main_page_setting_element_padding_right), checkBox.getPaddingBottom());
            }
        }
    }

    public class PrivacyViewHolder extends FlexibleViewHolder {


        RelativeLayout rootLayout;
        /**
         * Only runs the item's action; the withdraw button gets its own listener in
         * bindViewHolder.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.runAction();
                }
            }
        };
        private RelativeLayout itemLayout;
        private TextView titleView;
        private TextView hintView;
        private SettingItem item = null;
        private ImageView hintIcon;
        private ScaleTextView withdrawButton;

        public PrivacyViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            rootLayout = view.findViewById(R.id.ly_root);
            itemLayout = view.findViewById(R.id.btn_item);
            titleView = view.findViewById(R.id.tv_setting_item_title);
            hintView = view.findViewById(R.id.tv_setting_item_hint);
            hintIcon = view.findViewById(R.id.iv_setting_hint);
            withdrawButton = view.findViewById(R.id.btn_withdraw);

            withdrawButton.setTypeface(Fonts.filterFont);
            // Called here so that a new holder shows the current flag before any bind or click.
            updateWithdrawButton();

            titleView.setTypeface(Fonts.filterFont);
            hintView.setTypeface(Fonts.filterFont);

            itemLayout.setOnClickListener(clickListener);

            LayoutHelper helper = LayoutHelper.getInstance(view.getContext());
            helper.applyFont(Fonts.filterFont, R.dimen.main_page_setting_element_header_font_size, titleView);
            helper.applyFont(Fonts.filterFont, R.dimen.main_page_setting_element_hint_font_size, hintView);

            if (helper.needsResize()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams();
                layoutParams.height = (int) helper.getDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(layoutParams);

                hintIcon.setPadding(hintIcon.getPaddingLeft(), (int) helper.getDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top), hintIcon.getPaddingRight(), hintIcon.getPaddingBottom());

                itemLayout.setPadding(
                        (int) helper.getDimension(R.dimen.main_page_navigation_content_lpadding)
                        , itemLayout.getPaddingTop()
                        , itemLayout.getPaddingRight()
                        , itemLayout.getPaddingBottom());
            }
        }

        /**
         * Text, colour and opacity all follow AppConfig.isPolicyWithdrawn. True shows the accept text at
         * full opacity; false shows the withdraw text at 30%.
         */
        private void updateWithdrawButton() {
            withdrawButton.setText(AppConfig.isPolicyWithdrawn ? R.string.eugdpr_accept : R.string.eugdpr_withdraw);
            withdrawButton.setTextColor(AppConfig.isPolicyWithdrawn ? 0xFF9EE4E6 : Color.parseColor("#757575"));
            withdrawButton.setAlpha(AppConfig.isPolicyWithdrawn ? 1.0f : 0.3f);
        }
    }

    public class BannerViewHolder extends FlexibleViewHolder {


        /**
         * The whole banner view is clickable and runs the item's action.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.runAction();
                }
            }
        };
        private View itemView;
        private LetterSpacingTextView projectNameView;
        private LetterSpacingTextView appNameView;
        private RoundCornerImageView bannerImage;
        private SettingItem item = null;
        private ImageView appIcon;

        public BannerViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.itemView = view;

            // Layout items
            bannerImage = itemView.findViewById(R.id.img_banner);
            appIcon = itemView.findViewById(R.id.img_app_icon);
            projectNameView = itemView.findViewById(R.id.tv_project_name);
            appNameView = itemView.findViewById(R.id.tv_app_name);
            itemView.setOnClickListener(clickListener);

            LayoutHelper helper = LayoutHelper.getInstance(view.getContext());
            // Both text views get the banner font size in a single call.
            helper.applyFont(Fonts.filterFont, R.dimen.banner_font_size, projectNameView, appNameView);

            projectNameView.setCustomLetterSpacing(0.2f);
            appNameView.setCustomLetterSpacing(0.2f);

            helper.needsResize();
        }

    }
}

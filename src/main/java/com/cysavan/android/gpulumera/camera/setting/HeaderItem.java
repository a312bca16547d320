/*
 * A non-interactive section title row for a flexible adapter list. The adapter gets the header
 * layout from getLayoutRes and a holder from createViewHolder. The holder finds the title view,
 * applies the filter font and, on screens that need resizing, a height and top margin.
 * bindViewHolder then only copies the stored title into that view. Equality and the hash code both
 * come from the title alone.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;
import com.cysavan.android.gpulumera.filter.Fonts;
import com.cysavan.android.gpulumera.filter.LayoutHelper;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

public class HeaderItem extends AbstractFlexibleItem implements IHeader {
    private String title = null;

    /**
     * A header is never enabled, selectable or draggable, and the titled constructor goes through
     * this one so it keeps those flags.
     */
    public HeaderItem() {
        super();

        setEnabled(false);
        setSelectable(false);
        setDraggable(false);
    }

    public HeaderItem(String title) {
        this();
        // Stays null when the no-argument constructor is used, and binding then shows an empty
        // title.
        this.title = title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.line_setting_header;
    }

    // Forwards the adapter's untyped callbacks to the typed versions below
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolder(adapter, (HeaderViewHolder) holder, position, payloads);
    }

    @Override
    public HeaderViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated with the parent's context and not attached, because RecyclerView
        // attaches row views itself.
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
    }

    public void bindViewHolder(FlexibleAdapter adapter, HeaderViewHolder holder, int position, List<Object> payloads) {
        holder.titleView.setText(title);
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            if (o instanceof HeaderItem) {
                HeaderItem inItem = (HeaderItem) o;
                // Equal only when the other header's title is non-null and matches this one, so
                // headers without a title never compare equal.
                if (inItem.title != null) {
                    return inItem.title.equals(title);
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }

    public class HeaderViewHolder extends FlexibleViewHolder {
        protected TextView titleView;

        public HeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.ly_navigation_header);
            titleView = (TextView) headerLayout.findViewById(R.id.tv_navi_head_title);

            LayoutHelper helper = LayoutHelper.getInstance(view.getContext());
            helper.applyFont(Fonts.filterFont, R.dimen.main_page_setting_header_font_size, titleView);
            titleView.setTypeface(Fonts.filterFont);

            // The dimension resources are applied only when LayoutHelper asks for a resize;
            // otherwise the sizes in the layout file stand.
            if (helper.needsResize()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                layoutParams.height = (int) helper.getDimension(R.dimen.main_page_setting_header_height);
                layoutParams.topMargin = (int) helper.getDimension(R.dimen.main_page_navigation_header_margin_top);
                titleView.setLayoutParams(layoutParams);
            }
        }

    }
}

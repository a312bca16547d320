/*
 * A process-wide singleton DimensionHelper that works out the bottom control area's sizes once and
 * stores them in static config fields, which other views such as FilterItemViewHolder read for
 * their sizing. layoutBottomMenu must run before those fields are used. applyToastStyle styles
 * toast text with the filter font and dimension resources.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.widget.TextView;

import com.elvaren.android.pictail.sub3.R;
import com.elvaren.base.config.BaseConfig;
import com.elvaren.base.display.DimensionHelper;
import com.elvaren.base.util.log.Logger;

public class LayoutHelper extends DimensionHelper {

    /**
     * Bottom Menu의 Font Size를 지정한다.
     */
    private float bottomMenuFontSize = 0;

    protected LayoutHelper(Context context) {
        super(context);
        bottomMenuFontSize = super.getDimension(R.dimen.bottom_menu_default_font_size);
    }

    public static LayoutHelper getInstance(Context context) {
        synchronized (lock) {
            // The singleton is built on the application context, so it does not keep a reference
            // to an activity.
            if (instance == null)
                instance = new LayoutHelper(context.getApplicationContext());
            return (LayoutHelper) instance;
        }
    }

    /**
     * 하단 컨트롤 영역을 레이아웃 한다.
     *
     * @param menuHeightId   하단 메뉴 높이의 기준이 되는 dimen 리소스 ID
     * @param menuPadding    메뉴 아이콘 상하 padding dimen 리소스 ID
     * @param drawableMenuId 메뉴에서 참조할 Drawable ID
     * @param menuSpacing    메뉴 사이 간격 dimen 리소스 ID
     */
    public void layoutBottomMenu(int menuHeightId, int menuPadding, int drawableMenuId, int menuSpacing) {

        if (AppConfig.bottomAreaHeight > 0) return; // 이미 계산이 완료되어 있다.

        if (BaseConfig.screenSize == null)
            BaseConfig.screenSize = getScreenSize();

        AppConfig.navigationBarHeight = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? instance.getNavigationBarHeight() : 0);

        // The aspect ratio is height over width: 1.9 or more marks a tall screen whose menu height
        // is scaled up, and 1.4 or less marks a small screen.
        float ratio = displaySize.y / (float) displaySize.x;
        AppConfig.needResizeBottom = false;
        if (ratio >= 1.9f) {
            AppConfig.needResizeBottom = true;
            Logger.e("robin is need resize bottomTop height");
        } else if (ratio <= 1.4f) {
            AppConfig.isSmallScreen = true;
        }

        // The largest bottom area allowed: the gap a 19:10 screen leaves below a 4:3 photo. For a
        // 1080 px wide display this is 2052 − 1440 = 612 px.
        int maxBottomTop = (int) ((float) displaySize.x * (19f / 10f)) - (int) ((float) displaySize.x * 1.33333333333333);

        // Each size is filled in only while it is still 0, so earlier results are kept.
        if (BaseConfig.bottomMenuHeight == 0) {
            float baseMenuHeight = getDimension(menuHeightId);
            if (AppConfig.needResizeBottom) {
                final float PHOTO_HEIGHT = (float) (displaySize.x * 1.33333333333333);
                // On tall screens the menu grows by the ratio of free height to photo height. For
                // example, 1080×2280 leaves 840 px below a 1440 px photo, a ratio of about 0.58,
                // so a 100 px base becomes 158 px.
                float bottomRatio = (displaySize.y - PHOTO_HEIGHT) / PHOTO_HEIGHT;
                int menuHeight = (int) (baseMenuHeight * (1 + bottomRatio));
                if (menuHeight >= baseMenuHeight) {
                    BaseConfig.bottomMenuHeight = menuHeight;
                } else {
                    BaseConfig.bottomMenuHeight = Math.round(baseMenuHeight);
                }
                Logger.e("robin : " + PHOTO_HEIGHT + " / " + (displaySize.y - PHOTO_HEIGHT) + " / " + bottomRatio);
            } else {
                BaseConfig.bottomMenuHeight = Math.round(baseMenuHeight);
            }
        }

        if (BaseConfig.bottomAreaHeight == 0) {
            int photoHeight = (int) (displaySize.x * 1.33333333333333);    // 4:3 사진 영역의 높이

            // The icon height is the menu drawable's intrinsic height plus the padding above and
            // below it.
            int iconHeight = Math.round(ResourcesCompat.getDrawable(context.getResources(), drawableMenuId, null).getIntrinsicHeight()
                    + (getDimension(menuPadding) * 2));
            int belowPhotoHeight = displaySize.y - photoHeight;

            // On small screens the icon row is stacked over the menu; other screens take the space
            // under the photo, capped at maxBottomTop (612 px in the 1080×2280 example).
            if (AppConfig.isSmallScreen) {
                BaseConfig.bottomAreaHeight = iconHeight + BaseConfig.bottomMenuHeight;
            } else {
                BaseConfig.bottomAreaHeight = Math.min(belowPhotoHeight, maxBottomTop);
            }
        }
        if (BaseConfig.menuSpacing == 0) {
            BaseConfig.menuSpacing = Math.round(getDimension(menuSpacing));
        }
    }

    /**
     * Toast 텍스트의 스타일을 설정한다.
     *
     * @param view 텍스트를 보여주는 View
     */
    public void applyToastStyle(TextView view) {
        if (view == null) return;

        int horizontalPadding = (int) super.getDimension(R.dimen.toast_padding);
        int verticalPadding = (int) super.getDimension(R.dimen.di_30);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        view.setTypeface(Fonts.filterFont);
        if (isTablet)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, super.getDimension(R.dimen.toast_text_size));
        float spacingMultPlier = 1.f;
        // getLineSpacingMultiplier exists from Jelly Bean on; earlier versions keep a multiplier
        // of 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spacingMultPlier = view.getLineSpacingMultiplier();
        }
        view.setLineSpacing(super.getDimension(R.dimen.toast_line_spacing_extra), spacingMultPlier);
    }
}

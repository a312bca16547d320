/*
 * Loads the app's two shared typefaces: lightFont from Campton Light, and filterFont from Campton
 * Book, or from NanumBarunGothic when the default locale's language is Korean.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.graphics.Typeface;

import com.elvaren.base.util.BaseFonts;

import java.util.Locale;

public class Fonts extends BaseFonts {
    private static boolean isKorean = false;

    public static Typeface filterFont;
    public static Typeface lightFont;

    public static void loadFonts(Context context) {
        // 영문은 Campton, 한국어 로케일에서는 나눔바른고딕을 사용한다.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ko"))
            isKorean = true;
        BaseFonts.init(context);

        // Each font is created only while it is still null, and falls back to Typeface.DEFAULT if
        // createFromAsset throws.
        if (lightFont == null) {
            try {
                lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/campton_light.otf");
            } catch (RuntimeException e) {
                lightFont = Typeface.DEFAULT;
            }
        }

        if (filterFont == null) {
            try {
                filterFont = isKorean ? Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.otf") : Typeface.createFromAsset(context.getAssets(), "fonts/campton_book.otf");
            } catch (RuntimeException e) {
                filterFont = Typeface.DEFAULT;
            }
        }
    }
}

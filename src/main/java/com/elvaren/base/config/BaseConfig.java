/*
 * Static, mutable fields: the three heights start at 0 and screenSize at null until assigned.
 */
package com.elvaren.base.config;

import android.graphics.Point;

/**
 * Layout values shared by the whole app, computed once from the display.
 */
public class BaseConfig {
    public static Point screenSize;
    public static int bottomMenuHeight = 0;
    public static int bottomAreaHeight = 0;
    public static int menuSpacing = 0;
}

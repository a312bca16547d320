/*
 * Enum with the single size group SETTING.
 */
package com.elvaren.base.util;

/**
 * The group a text belongs to when its size is applied from a dimen.
 */
public enum TextSizeType {
    SETTING
}

/*
 * A SettingFragment subclass that adds and overrides nothing, so it behaves exactly like its
 * parent.
 */
package com.cysavan.android.gpulumera.camera.setting;

public class DefaultSettingFragment extends SettingFragment {
}

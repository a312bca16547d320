package com.elvaren.base.util;

/**
 * Main-thread handler of the camera screen.
 */
public class UiHandler extends BaseHandler {
}

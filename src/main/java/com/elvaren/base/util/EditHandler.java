package com.elvaren.base.util;

/**
 * Main-thread handler of the edit screens.
 */
public class EditHandler extends BaseHandler {
}

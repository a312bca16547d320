/*
 * A single callback with no arguments; the event itself carries no data.
 */
package com.elvaren.base.ui;

public interface UiEventListener {
    void onUiEvent();
}

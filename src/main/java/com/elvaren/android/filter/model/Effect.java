/*
 * Base of items saved as a type name plus JSON text; getData simply returns toJson.
 */
package com.elvaren.android.filter.model;

/**
 * An item that can be stored as text: its type names the kind of item and its data is the JSON
 * that fromJson of that kind reads back.
 */
public abstract class Effect {

    public abstract String getType();

    public abstract String toJson();

    public String getData() {
        return toJson();
    }
}

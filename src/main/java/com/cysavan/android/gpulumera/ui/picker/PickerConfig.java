/*
 * Options for StoragePickerFragment, set through a fluent Builder and read directly by the picker
 * from the package-private fields.
 */
package com.cysavan.android.gpulumera.ui.picker;

/**
 * Options of the in-app folder picker.
 */
public class PickerConfig {
    /** Name offered for a new folder. */
    String newFolderName = "";
    /** Whether a folder's name may be edited before it is made. */
    boolean allowFolderRename = true;
    /** Whether folders that cannot be written are listed too. */
    boolean allowReadOnly = false;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder writes straight into one instance. build therefore returns the same object
         * every time, and setter calls after build still change it.
         */
        private final PickerConfig config = new PickerConfig();

        public Builder newFolderName(String name) {
            // A null or blank name makes StoragePickerFragment.makeFolder refuse to create the
            // folder, and the empty default is blank.
            config.newFolderName = name;
            return this;
        }

        public Builder allowFolderRename(boolean allow) {
            config.allowFolderRename = allow;
            return this;
        }

        public Builder allowReadOnly(boolean allow) {
            config.allowReadOnly = allow;
            return this;
        }

        public PickerConfig build() {
            return config;
        }
    }
}

/*
 * Keeps a manager's effects and file references in a private SharedPreferences file named
 * local_content, under keys built from the manager's storage name. It also exposes raw get and put
 * of preference strings. The constructor restores both maps at once, turning stored type and data
 * pairs back into effects through the manager's createItem. save writes both maps back as JSON
 * arrays of single-key objects. File entries store only names, which are resolved inside a
 * local_data directory in the app's files dir.
 */
package com.elvaren.android.filter.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.elvaren.android.filter.model.Effect;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalContentStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private File dir;
    private LinkedHashMap<String, Effect> effects;
    private ConcurrentHashMap<String, File> files;
    private CategoryManager manager;

    /**
     * If the directory cannot be created, dir becomes null and fileFor returns null for every
     * name, so no file entries are restored.
     */
    public LocalContentStore(CategoryManager manager) {
        Context context = manager.getContext();
        this.manager = manager;
        this.effects = new LinkedHashMap<>();
        this.files = new ConcurrentHashMap<>();
        this.prefs = context.getSharedPreferences("local_content", Context.MODE_PRIVATE);
        // One editor is kept and reused; each write calls apply, which commits asynchronously.
        this.editor = prefs.edit();
        this.dir = new File(context.getFilesDir(), "local_data/");
        if (this.dir != null) {
            if (!this.dir.exists()) {
                if (!this.dir.mkdir()) {
                    this.dir = null;
                }
            }
        }

        restore();
    }

    private void restore() {
        restoreEffects();
        restoreFiles();
    }

    public void save() {
        saveEffects();
        saveFiles();
    }

    /**
     * Each element is an object whose first key maps to a file name, and only files that exist and
     * are non-empty are kept. A JSON error ends the loop silently, keeping the entries read before
     * it.
     */
    private void restoreFiles() {
        try {
            JSONArray array = new JSONArray(prefs.getString(filesKey(), "[]"));
            if (array != null) {
                if (array.length() > 0) {
                    JSONObject object;
                    String key;
                    File item;
                    for (int i = 0; i < array.length(); i++) {
                        object = (JSONObject)array.get(i);
                        key = String.valueOf(object.keys().next());
                        item = fileFor(object.getString(key));
                        if (isValidFile(item)) {
                            files.put(key, item);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Each wrapper's first key maps to a JSON string holding type and data, and entries lacking
     * either field are skipped. The result of createItem is stored even if it is null.
     */
    private void restoreEffects() {
        try {
            JSONArray array = new JSONArray(prefs.getString(effectsKey(), "[]"));
            if (array != null) {
                if (array.length() > 0) {
                    JSONObject object, wrapper;
                    String key, data;
                    Effect item;
                    for (int i = 0; i < array.length(); i++) {
                        wrapper = (JSONObject)array.get(i);
                        key = String.valueOf(wrapper.keys().next());
                        data = wrapper.getString(key);
                        object = new JSONObject(data);
                        if (object.has("type") && object.has("data")) {
                            item = manager.createItem(object.getString("type"), object.getString("data"));
                            effects.put(key, item);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Nothing is written when the map is empty, so a previously stored array stays in the
     * preferences.
     */
    private void saveFiles() {
        if (files != null) {
            if (files.size() > 0) {
                JSONArray array = new JSONArray();
                JSONObject object;
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    try {
                        object = new JSONObject();
                        object.put(entry.getKey(), entry.getValue().getName());
                        array.put(object);
                    } catch (JSONException ex) {
                    }
                }
                editor.putString(filesKey(), array.toString());
                editor.apply();
            }
        }
    }

    private void saveEffects() {
        if (effects != null) {
            if (effects.size() > 0) {
                JSONArray array = new JSONArray();
                JSONObject object, typeAndData;
                for (Map.Entry<String, Effect> entry : effects.entrySet()) {
                    if (entry != null) {
                        if (entry.getValue() != null) {
                            object = new JSONObject();
                            try {
                                typeAndData = new JSONObject();
                                typeAndData.put("type", entry.getValue().getType());
                                typeAndData.put("data", entry.getValue().getData());
                                object.put(entry.getKey(), typeAndData);
                                array.put(object);
                            } catch (JSONException ex) {
                            }
                        }
                    }
                }
                editor.putString(effectsKey(), array.toString());
                editor.apply();
            }
        }
    }

    /**
     * Returns null both when the key is absent and when no preferences are open; loadOptions
     * treats either case as never saved.
     */
    public String getPref(String key) {
        return prefs != null ? prefs.getString(key, null) : null;
    }

    /**
     * Null or empty keys are ignored. Passing a null value to the editor's putString removes the
     * key.
     */
    public void putPref(String key, String value) {
        if (key != null && !key.isEmpty()) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * The storage name keeps managers sharing this preferences file apart; e.g. a storage name of
     * filters gives filters_content.
     */
    private String effectsKey() {
        return manager != null ? manager.getStorageName() + "_content" : null;
    }

    private String filesKey() {
        return manager != null ? manager.getStorageName() + "_file" : null;
    }

    /**
     * Zero-length files count as invalid, as do missing ones.
     */
    public boolean isValidFile(File file) {
        return file != null && file.exists() && file.length() > 0;
    }

    @Nullable
    public File fileFor(String filename) {
        File result = null;
        if (dir != null) {
            if (filename != null) {
                if (!filename.isEmpty()) {
                    result = new File(dir, filename);
                }
            }
        }
        return result;
    }
}

/*
 * Carries an opaque JSON string under the type tag simple_syncable_vo. toJson returns the stored
 * string unchanged; for the no-argument constructor that is null until setJson runs. fromJson
 * wraps its input in a new instance instead of changing this one.
 */
package com.elvaren.android.filter.model;

public class SimpleSyncableVo extends Effect {

    public static boolean isSimpleSyncableType(String type)
    {
        return "simple_syncable_vo".equals(type);
    }

    @Override
    public String getType()
    {
        return "simple_syncable_vo";
    }

    private String json;

    public SimpleSyncableVo(String json)
    {
        setJson(json);
    }

    public SimpleSyncableVo()
    {

    }

    public void setJson(String json)
    {
        this.json = json;
    }

    @Override
    public String toJson()
    {
        return json;
    }

    public Effect fromJson(String json)
    {
        return new SimpleSyncableVo(json);
    }

}

/*
 * Describes one filter entry: its thumbnail, strength, color, category prefix, and either inline
 * shader source or a shader resource name. It turns itself into a JSON string and back. toJson
 * writes the id, name, category, strength, skip count, sync flag, one of the two shader fields and
 * the color. The thumbnail data and the liked, active and featured flags are not written. fromJson
 * fills this same object from such a string.
 */
package com.elvaren.android.filter.model;

import com.elvaren.base.util.log.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterVo extends SortableFilterItem {
    private int thumbResId;

    private String thumbnailPath;

    /**
     * Defaults to 100 and is written and read as is, with no range check.
     */
    private int strength = 100;

    private int color;

    private boolean featured = false;

    public static boolean isFilterVoType(String type)
    {
        return "filter_vo".equals(type);
    }

    @Override
    public String getType()
    {
        return "filter_vo";
    }

    /**
     * Starts at -1; fromJson keeps the current value when skipcount is missing or JSON null.
     */
    private int skipCount = -1;

    private String categoryPrefix;


    /**
     * shader and shaderRes each start as an empty string, and each setter nulls the other. toJson
     * therefore writes the shaderRes key unless setShader was the last call: after setShader("x")
     * the JSON has "shader":"x" and no shaderRes key, while a fresh object writes the shaderRes
     * key.
     */
    private String shader = "";

    private String shaderRes = "";

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getThumbResId() {
        return thumbResId;
    }

    public void setThumbResId(int thumbResId) {
        this.thumbResId = thumbResId;
    }



    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

	private boolean active = true;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

	public void setThumbnailPath(final String path)
	{
		this.thumbnailPath = path;
	}

    private boolean sync = false;

	/**
	 * Set to true only after fromJson has read every field without error.
	 */
	private boolean parsed = false;

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setShader(String source)
    {
		shaderRes = null;
        shader = source;
    }

    public void setShaderRes(String res)
    {
        shader = null;
        shaderRes = res;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    /**
     * Category also picks categoryPrefix: 2 gives "u_", 0 gives "c_", 3 gives "p_", and any other
     * value gives "".
     */
    @Override
    public void setCategory(int category)
    {
		super.setCategory(category);
		if (category == 2)	{
			categoryPrefix = "u_";
		}
		else if (category == 0)	{
            categoryPrefix = "c_";
		} else if (category == 3) {
			categoryPrefix = "p_";
        } else {
			categoryPrefix = "";
		}
    }

	/**
	 * Logs and returns null instead of a string when any put throws JSONException.
	 */
	@Override
	public String toJson()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("id", getId());
			json.put("name", getName());
			json.put("category", getCategory());
			json.put("strength", getStrength());
			json.put("skipcount", getSkipCount());
			json.put("sync", isSync());
			if(shaderRes != null)
			{
				json.put("shaderRes",shaderRes);
			}
			else
			{
				json.put("shader", shader);
			}
			json.put("color", getColor());
		} catch (JSONException e) {
			Logger.error("HJ", "Exception : " + e.toString());
			e.printStackTrace();
			json = null;
		}
		return json != null ? json.toString() : null;
	}

	/**
	 * Mutates and returns this object. On a JSONException, such as a missing required key, it logs
	 * and returns null, but any fields set before the failure keep their new values. Only name and
	 * skipcount may be absent; a missing or unreadable name falls back to the id.
	 */
	public FilterVo fromJson(String json)
	{
		try {
			JSONObject jObj = new JSONObject(json);
			setId(jObj.getString("id"));

			try
			{
				if(jObj.has("name"))
					setName(jObj.getString("name"));
				else
					setName(getId());
			}
			catch (Exception e)
			{
				setName(getId());
			}

			// Going through setCategory also refreshes categoryPrefix.
			setCategory(jObj.getInt("category"));
			setStrength(jObj.getInt("strength"));
			if(!jObj.isNull("skipcount"))
				setSkipCount(jObj.getInt("skipcount"));
			setSync(jObj.getBoolean("sync"));

			// Whether the shaderRes key is present decides which of the two shader setters runs,
			// mirroring toJson.
			if(jObj.has("shaderRes"))
				setShaderRes(jObj.getString("shaderRes"));
			else
				setShader(jObj.getString("shader"));
			setColor(jObj.getInt("color"));
			parsed = true;
			return this;
		} catch (JSONException e) {
			Logger.error("HJ", "Exception : " + e.toString());
			e.printStackTrace();
		}
		return null;
	}

}

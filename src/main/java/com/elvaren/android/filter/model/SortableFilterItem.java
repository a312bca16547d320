/*
 * Base class for sortable filter entries, holding id, name, liked, enabled, locked and category
 * values plus an integer rank that alone decides their order.
 */
package com.elvaren.android.filter.model;

public abstract class SortableFilterItem extends Effect implements Comparable
{
	/**
	 * Sorts in ascending rank order: ranks 3 and 5 compare as -1, and equal ranks compare as 0.
	 * The cast throws ClassCastException for an argument of another class, and a null argument
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareRank(( (SortableFilterItem) o)); //ascending order
	}

	private String id;

	private String name;

	private boolean liked = false;

	private boolean enabled = true;

	private boolean locked = false;

	public boolean isLocked()
	{
		return locked;
	}

	private int category;
    
	private int rank = 0;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

	public boolean isLiked()
	{
		return liked;
	}

	public void setLiked(boolean liked)
	{
		this.liked = liked;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public int getRank()
	{
		return rank;
	}


    /**
     * Compares with > and < rather than subtracting, so extreme rank values cannot overflow the
     * result.
     */
    public int compareRank(SortableFilterItem other)
    {
        if (getRank() > other.getRank())
            return 1;
        else if (getRank() < other.getRank())
            return -1;

        return 0;
    }
}

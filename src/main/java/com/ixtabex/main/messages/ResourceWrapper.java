/*
 * Holds an Android string resource id so a message's text can be looked up through Resources when
 * it is shown.
 */
package com.ixtabex.main.messages;

import android.content.res.Resources;

public class ResourceWrapper 
{
	public ResourceWrapper(int key)
	{
		this.mKey = key;
	}
	
	public int getKey() {
		return mKey;
	}
	
	public String getResourceValue(Resources resources){
		return resources.getString(mKey);
	}

	private final int mKey;
}

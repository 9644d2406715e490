/*
 * Keeps the ordered history of messages a processor received and looks up neighbours in it.
 */
package com.ixtabex.main.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageSequence 
{
	public MessageSequence()
	{
		mMessages = new ArrayList<IBACMessage>(25);
	}
	
	public void addMessage(IBACMessage message)
	{
		mMessages.add(message);
	}
	
	public IBACMessage getPreviousMessage(IBACMessage current)
	{
		IBACMessage ret = null;
		// indexOf calls current.equals, so wildcard patterns match too and the first match wins; a
		// message that is absent or first yields null.
		int index = mMessages.indexOf(current)-1;
		if(index >= 0 && index < mMessages.size())
			ret = mMessages.get(index);
		return ret;
	}
	
	public IBACMessage getLastMessage()
	{
		IBACMessage ret = null;
		int size = mMessages.size();
		if(size > 0)
			ret = mMessages.get(size-1);
		return ret;
	}
	
	private final List<IBACMessage> mMessages;
}

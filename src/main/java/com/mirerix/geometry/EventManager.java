/*
 * Keeps a list of listeners and notifies each one, in registration order, when fireMyEvent is
 * called; MainActivity registers here and XmlAsyncLoader fires after a successful load.
 */
package com.mirerix.geometry;

import java.util.ArrayList;
import java.util.Iterator;

public class EventManager
{
	protected ArrayList<MyEventListener> listenerList =
		      new ArrayList<MyEventListener>();
	public void addMyEventListener(MyEventListener listener)
	{
		listenerList.add(listener);
	}
	public void removeMyEventListener(MyEventListener listener)
	{
		listenerList.remove(listener);
	}
	void fireMyEvent(MyEvent evt)
	{
		   MyEvent event = new MyEvent(this);
		   Iterator<MyEventListener> i = listenerList.iterator();
		   while(i.hasNext()) {
		      i.next().myEventOccurred(event);
		   }
	}

}

/*
 * Callback contract for objects notified when EventManager fires an event.
 */
package com.mirerix.geometry;

import java.util.EventListener;

interface MyEventClassListener extends EventListener
{
	public void myEventOccurred(MyEvent evt);
   
}

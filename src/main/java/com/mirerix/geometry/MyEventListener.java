/*
 * Empty base listener; MainActivity subclasses it and overrides myEventOccurred.
 */
package com.mirerix.geometry;

class   MyEventListener implements MyEventClassListener
{
	public void myEventOccurred(MyEvent evt)
	   {
	}

}

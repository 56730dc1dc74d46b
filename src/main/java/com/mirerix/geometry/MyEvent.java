/*
 * Event object carrying only its source, passed to registered listeners.
 */
package com.mirerix.geometry;

import java.util.EventObject;

	class MyEvent extends EventObject
	{
	   
		private static final long serialVersionUID = 1L;

		public MyEvent(Object source)
		{
			super(source);
		}
	   
	}

/*
 * Reads the bundled menu XML resource on a background thread into two parallel arrays of level
 * codes and titles, showing a progress dialog meanwhile. On success, onPostExecute fires the
 * EventManager event, whose listener then reads the arrays through the getters. On failure, it
 * shows a toast instead.
 */
package com.mirerix.geometry;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlAsyncLoader extends AsyncTask<String, Void, Boolean> {
	/**
	 * Fixed capacity: a resource with more than 79 entries throws in doInBackground, which is
	 * caught and reported as a failed load.
	 */
	public int MENU_LENGTH = 79;
	private String[] menuLevel = new String[MENU_LENGTH];
	private String[] menuTitle = new String[MENU_LENGTH];
	private Boolean isLoadedB = false;
	private Context context;
	private ProgressDialog dialog;
	EventManager mEventManager;
	
	public XmlAsyncLoader(Activity activity,EventManager tEventManager) {
		// The application context serves resources and the toast, while the ProgressDialog needs
		// the activity itself.
		context = activity.getApplicationContext();
		dialog = new ProgressDialog(activity);
		mEventManager=tEventManager;
		
	}

	protected void onPreExecute() {
		dialog.setMessage("Progress start");
		dialog.show();
	}

	public Boolean isLoaded() {
		return isLoadedB;
	}

	public String[] getTitleArray() {
		return menuTitle;
	}

	public String[] getLevelArray() {
		return menuLevel;
	}

	protected void onPostExecute(final Boolean success) {
		try {
			isLoadedB = true;
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Log.e("onPostExecute exception", e.getMessage() + "error");
		}

		if (success) {
			mEventManager.fireMyEvent(new MyEvent(""));
		} else {
			Toast.makeText(context, "Ошибка при загрузке.", Toast.LENGTH_LONG)
					.show();
		}
	}

	protected Boolean doInBackground(String... args) {
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			int currentIndex = 0;
			XmlPullParser xpp = context.getResources().getXml(R.xml.menudata);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Each word tag's first attribute becomes the code at the current index, and the
				// following text becomes its title and advances the index, pairing them by
				// position.
				if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("word")) {
						menuLevel[currentIndex] = xpp.getAttributeValue(0);
					}
				} else if (eventType == XmlPullParser.TEXT) {
					menuTitle[currentIndex] = xpp.getText();
					currentIndex++;
				}
				eventType = xpp.next();
			}
			return true;

		} catch (Exception e) {
			Log.e("tag", "error", e);
			return false;
		}
	}
}

/*
 * Shows a three-level geometry menu as a list and, at its leaves, a picture in a WebView. onCreate
 * starts XmlAsyncLoader and registers a listener so that mInit runs once loading succeeds; mInit
 * takes the loaded level codes and titles and builds the views. Each level code is a
 * dash-separated string. levelDepth, prevLevel1 and prevLevel2 record the current path, and
 * getMenuData filters the codes by that path to fill the adapter's lists. Back first closes the
 * image, then climbs a level, and at the root may offer a rate dialog.
 */
package com.mirerix.geometry;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private ListView mListView;
	/**
	 * Level codes and titles share indexes: menuLevel[i] is the code of menuTitle[i], and both
	 * arrays come from the loader in mInit.
	 */
	private String[] menuLevel;
	private String[] menuTitle;
	/**
	 * Current menu depth, which stays in 0..2 between events; prevLevel1 and prevLevel2 hold the
	 * first and second code parts of the chosen branch, or -1 when unset.
	 */
	private int levelDepth = 0;
	private int prevLevel1 = -1;
	private int prevLevel2 = -1;
	private RelativeLayout mainLayout;
	private Boolean imageShow = false;
	private Boolean _rated;
	public final static String PREFS_NAME = "GeometryRus";
	private WebView mWebView;
	private XmlAsyncLoader mLoader;


	/** Get app information **/
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Backing lists for the adapter, refilled in place by getMenuData so the adapter keeps the
	 * same list objects; cLevelList[i] is the code of row i.
	 */
	private ArrayList<String> cTitleList = new ArrayList<String>();
	private ArrayList<String> cLevelList = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private EventManager mEventManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mEventManager = new EventManager();
		 mEventManager.addMyEventListener(new MyEventListener() {
	            public void myEventOccurred(MyEvent evt)
	            {
	            	mInit();
	            }
	     });
		 // The listener is registered before execute, so the success event that onPostExecute
		 // fires on the UI thread reaches mInit.
		 mLoader = (XmlAsyncLoader) new XmlAsyncLoader(MainActivity.this,mEventManager).execute();
		
	}
private 	void mInit(){
	 Log.v("mInit","call");
		mainLayout = (RelativeLayout) findViewById(R.id.relLayoutMain);
		/** Web image viewer **/
		mWebView = new WebView(this);
		// The WebView is added over the list and kept invisible until an image is chosen.
		mainLayout.addView(mWebView);

		menuLevel=mLoader.getLevelArray();
		menuTitle=mLoader.getTitleArray();
		/** List menu viewer **/
		mListView = (ListView) findViewById(R.id.listViewMain);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// The clicked row's code, for example "3-2-1-1", supplies the path parts used
				// below.
				String[] titleLevel = cLevelList.get(position).split("-");

				// Depth is at most 2 when a click arrives, so this descends one level; reaching 3
				// means the click came from the deepest list.
				if (levelDepth < 3) {
					levelDepth++;
				}

				if (levelDepth < 3) {
					if (levelDepth > 1) {
						prevLevel2 = Integer.valueOf(titleLevel[1]);
					}
					prevLevel1 = Integer.valueOf(titleLevel[0]);
					// If the chosen entry has no children, the descent is undone and its picture
					// is shown instead.
					if (!getMenuDataEmpty()) {
						listViewUpdate();
					} else {
						backPressedUpdate();
						imageShow = true;
						setImageContent(titleLevel);
					}
					setTitle(getActivityTitle());
					
				} else {
					// There is no list below depth 2, so step back to depth 2 and show the clicked
					// entry's image.
					backPressedUpdate();
					imageShow = true;
					setImageContent(titleLevel);
				}
			}
		});

		// Fills the lists before the adapter is built, so the first layout shows the root entries.
		getMenuData();

		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cTitleList);
		mListView.setAdapter(mAdapter);
		listViewUpdate();
		setTitle("Меню");

		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(webViewParams);
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setBuiltInZoomControls(true);

		/** Get app information **/
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The flag is stored as a string, matching what the rate button writes.
		_rated = Boolean.parseBoolean(settings.getString("rated", "false"));
		mContext = this;

		
}
	/**
	 * Updates the image
	 * 
	 * @param indexArray
	 */
	private void setImageContent(String[] indexArray) {
		mWebView.setVisibility(View.VISIBLE);
		// A code such as "3-2-4-1" loads _3x2x4x1.png from the app's drawable resources; the code
		// needs at least four parts.
		String data = "<body><img src=\"_" + indexArray[0] + "x"
				+ indexArray[1] + "x" + indexArray[2] + "x" + indexArray[3]
				+ ".png\"/></body>";

		mWebView.loadDataWithBaseURL("file:///android_res/drawable/", data,
				"text/html", "utf-8", null);
	}

	/**
	 * Updates the menu list
	 */
	private void listViewUpdate() {
		getMenuData();
		mAdapter.notifyDataSetChanged();
	}

	public void onBackPressed() {
		// Hiding the image leaves the list and depth as they are, because the depth was already
		// restored when the image was opened.
		if (imageShow) {
			imageShow = false;
			mWebView.loadUrl("about:blank");
			mWebView.setVisibility(View.INVISIBLE);
		} else if (levelDepth > 0) {
			backPressedUpdate();
			listViewUpdate();
		} else if (_rated != null && !_rated) {
			// The rate prompt only appears once mInit has read the flag, and only when online,
			// since it opens the store page.
			if (checkConn(mContext)) {
				startFinishDialog();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Updates level values when back pressed
	 * */
	private void backPressedUpdate() {
		// Resets the path part of the level being left: leaving depth 1 clears both parts, leaving
		// depth 2 clears prevLevel2, and leaving depth 3 keeps both.
		if (levelDepth == 1) {
			prevLevel1 = -1;
			prevLevel2 = -1;
		} else if (levelDepth == 2) {
			prevLevel2 = -1;
		}
		levelDepth--;

		Log.v("backPressedUpdate()",
				String.valueOf(prevLevel1)+"."+String.valueOf(prevLevel1)+" level: "+(String.valueOf(levelDepth)));
		setTitle(getActivityTitle());
	}

	/**
	 * Returns a string for Activity title
	 * 
	 * */
	private String getActivityTitle() {
		// A section's heading is its own entry with 1 in the next part. At depth 1 with prevLevel1
		// 3, it is the code starting 3-1; at depth 2 with path 3-2, it is the code starting 3-2-1.
		// Without a match, the root title is used.
		if (levelDepth != 0) {
			for (int i = 0; i < menuTitle.length; i++) {
				String[] titleLevel = menuLevel[i].split("-");
				if (levelDepth == 1) {
					if (prevLevel1 == Integer.valueOf(titleLevel[0])) {
						if (Integer.valueOf(titleLevel[1]) == 1) {
							return menuTitle[i];
						}
					}
				} else if (levelDepth == 2) {
					if (prevLevel1 == Integer.valueOf(titleLevel[0])) {
						if (prevLevel2 == Integer.valueOf(titleLevel[1])) {
							if (Integer.valueOf(titleLevel[2]) == 1) {
								return menuTitle[i];
							}
						}
					}
				}
			}
			return "Меню";

		} else {
			return "Меню";
		}
	}

	/**
	 * Updates menu list strings
	 **/
	private void getMenuData() {
		// An entry is listed when its part at levelDepth+1 is "1" and it matches the chosen path.
		// Once a path is set, its part at levelDepth must also not be "1", which drops the
		// section's own heading. Example at depth 1 with prevLevel1 3: "3-2-1-1" is listed, but
		// "3-1-1-1" (the heading) and "4-2-1-1" are not.
		cLevelList.clear();
		cTitleList.clear();
		Boolean tReturn = true;
		for (int i = 0; i < menuTitle.length; i++) {
			tReturn = true;
			String[] titleLevel = menuLevel[i].split("-");

			if (titleLevel[levelDepth + 1].equals("1")) {
				if (prevLevel1 != -1) {
					if (prevLevel1 != Integer.valueOf(titleLevel[0])) {
						tReturn = false;
					}
					if (titleLevel[levelDepth].equals("1")) {
						tReturn = false;
					}
				}

				if ((prevLevel2 != -1)) {
					if (prevLevel2 != Integer.valueOf(titleLevel[1])) {
						tReturn = false;
					}
				}
				if (tReturn) {
					cTitleList.add(menuTitle[i]);
					cLevelList.add(menuLevel[i]);
				}
			}

		}
	}

	/**
	 * Static; set in mInit and read by onBackPressed for the connectivity check.
	 */
	private static Context mContext;

	/**
	 * Check internet connection
	 * 
	 * @param cContext
	 * @return
	 */
	public static boolean checkConn(Context cContext) {
		// Online only when there is an active network that is both connected and available; no
		// active network gives false.
		ConnectivityManager conMgr = (ConnectivityManager) cContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		if (!i.isConnected())
			return false;
		if (!i.isAvailable())
			return false;
		return true;
	}

	public void startFinishDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.rate_dialog);

		// The rate button
		Button rateButton = (Button) dialog.findViewById(R.id.alertButton2);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.mirerix.geometry")));
				} catch (ActivityNotFoundException e) {
					// No app can open the store page, so the app is not marked as rated.
					dialog.dismiss();
					return;
				}
				// The app is marked rated only after the store page opened; mInit parses this
				// string form on the next start.
				_rated = true;
				// Save system preferences
				editor = settings.edit();
				editor.putString("rated", Boolean.toString(_rated));
				// Commit the edits!
				editor.commit();
				dialog.dismiss();
			}
		});

		// The exit button
		Button exitButton = (Button) dialog.findViewById(R.id.alertButton1);
		// Exit closes the activity as well as the dialog.
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close dialog
				_finish();
				dialog.dismiss();
			}
		});

		// Now that the dialog is set up, it's time to show it
		dialog.show();

	}

	public void _finish() {
		super.finish();
	}

	/**
	 * Applies the same filter as getMenuData without touching the lists and returns false at the
	 * first match. The two filters must change together, or a click could open an empty list.
	 */
	private Boolean getMenuDataEmpty() {
		Boolean tReturn = true;
		for (int i = 0; i < menuTitle.length; i++) {
			tReturn = true;
			String[] titleLevel = menuLevel[i].split("-");
			if (titleLevel[levelDepth + 1].equals("1")) {
				if (prevLevel1 != -1) {
					if (prevLevel1 != Integer.valueOf(titleLevel[0])) {
						tReturn = false;
					}
					if (titleLevel[levelDepth].equals("1")) {
						tReturn = false;
					}
				}

				if ((prevLevel2 != -1)) {
					if (prevLevel2 != Integer.valueOf(titleLevel[1])) {
						tReturn = false;
					}
				}
				if (tReturn) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

}

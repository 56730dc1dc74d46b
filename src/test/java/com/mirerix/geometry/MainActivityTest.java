/*
 * Robolectric tests that drive MainActivity through its geometry menu. launch builds the activity,
 * waits for the XmlAsyncLoader stored in its mLoader field, then runs the main looper so the
 * loaded entries reach the list. Helpers read titles from the ListView adapter, tap entries by
 * title, and treat the last child of relLayoutMain as the WebView that shows pictures. Back is
 * checked level by level: it closes a picture, climbs one menu level, and at the top either shows
 * a rating dialog or finishes, depending on the stored "rated" value and the network. The last
 * test gives the loader an array too short for the data, to reach its error path.
 */
package com.mirerix.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	private void launch() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The loader is read by its field name, so renaming mLoader breaks every test that calls
		// launch.
		finishLoading((XmlAsyncLoader) ReflectionHelpers.getField(activity, "mLoader"));
	}

	private static void finishLoading(XmlAsyncLoader loader) throws Exception {
		// get blocks until the background load ends; only then does idling the main looper run the
		// posted completion work. Idling first could find nothing queued yet and leave the list
		// empty.
		loader.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listViewMain);
	}

	private List<String> entries() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			titles.add((String) list().getAdapter().getItem(i));
		}
		return titles;
	}

	private void tap(String title) {
		// A missing title gives -1 here, and the click then goes to position -1, so a mistyped
		// title fails at a later assertion instead of at this line.
		int position = entries().indexOf(title);
		list().performItemClick(null, position, position);
	}

	private WebView webView() {
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.relLayoutMain);
		// Relies on the WebView being the last child added to the layout.
		return (WebView) main.getChildAt(main.getChildCount() - 1);
	}

	private ShadowWebView.LoadDataWithBaseURL picture() {
		return shadowOf(webView()).getLastLoadDataWithBaseURL();
	}

	private void assertPicture(String name) {
		assertEquals(View.VISIBLE, webView().getVisibility());
		assertEquals("file:///android_res/drawable/", picture().baseUrl);
		// The name becomes the image file, e.g. "_8x1x1x1" gives <body><img
		// src="_8x1x1x1.png"/></body> under the drawable base URL.
		assertEquals("<body><img src=\"" + name + ".png\"/></body>", picture().data);
		// A nonzero identifier means a drawable with this name exists, so the page points at a
		// real resource.
		assertNotEquals(0, activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
	}

	private static void storeRated(String value) {
		// commit writes synchronously, so an activity launched next reads this value.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("rated", value).commit();
	}

	@Test
	public void launchLoadsMenuAndShowsOneEntryPerGroup() throws Exception {
		launch();
		// The latest dialog is still the loading ProgressDialog, and it is hidden once loading has
		// finished.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Меню", activity.getTitle().toString());
		List<String> top = entries();
		assertEquals(12, top.size());
		assertEquals("Треугольник", top.get(0));
		assertEquals("Синус, косинус, тангенс", top.get(11));
	}

	@Test
	public void browseOpensGroupThenSubgroup() throws Exception {
		launch();
		tap("Треугольник");
		assertEquals("Треугольник", activity.getTitle().toString());
		assertEquals(5, entries().size());
		assertEquals("Виды треугольников", entries().get(0));
		tap("Виды треугольников");
		assertEquals("Виды треугольников", activity.getTitle().toString());
		assertEquals(3, entries().size());
		assertEquals("Равносторонний треугольник", entries().get(0));
	}

	@Test
	public void entryWithoutEntriesShowsItsPictureAtAnyDepth() throws Exception {
		launch();
		tap("Смежные и вертикальные углы");
		assertPicture("_8x1x1x1");
		// Opening a picture from the top list leaves the title unchanged.
		assertEquals("Меню", activity.getTitle().toString());
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, webView().getVisibility());
		assertEquals(12, entries().size());

		tap("Четырёхугольники");
		tap("Ромб");
		tap("Площадь ромба");
		assertPicture("_2x7x4x1");
		assertEquals("Ромб", activity.getTitle().toString());
		activity.onBackPressed();
		// The first Back closes the picture; the second climbs from Ромб to Четырёхугольники.
		activity.onBackPressed();
		// A group's own entry with nothing below it keeps the group's list under it.
		tap("Вписанный четырёхугольник");
		assertPicture("_2x3x1x1");
		assertEquals("Четырёхугольники", activity.getTitle().toString());
		activity.onBackPressed();
		assertEquals(8, entries().size());
	}

	@Test
	public void backClosesPictureThenClimbsOneLevelAtATime() throws Exception {
		launch();
		tap("Треугольник");
		tap("Линии в треугольнике");
		tap("Медиана");
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, webView().getVisibility());
		// Closing a picture also loads about:blank, clearing the old image from the WebView.
		assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());
		assertEquals("Линии в треугольнике", activity.getTitle().toString());
		assertEquals(5, entries().size());
		activity.onBackPressed();
		assertEquals("Треугольник", activity.getTitle().toString());
		assertEquals(5, entries().size());
		activity.onBackPressed();
		assertEquals("Меню", activity.getTitle().toString());
		assertEquals(12, entries().size());
		// Climbing back to the top list does not exit; only a further Back at the top can.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rateButtonOpensStoreAndStopsThePrompt() throws Exception {
		launch();
		// With nothing stored under "rated", Back at the top shows the dialog instead of
		// finishing.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.alertButton2).performClick();
		assertEquals("market://details?id=com.mirerix.geometry",
				shadowOf(activity).getNextStartedActivity().getData().toString());
		assertEquals("true", activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
				.getString("rated", null));
		assertFalse(dialog.isShowing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// No new dialog is shown once the app is rated, so the latest dialog is the one already
		// closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void exitButtonFinishes() throws Exception {
		launch();
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.alertButton1).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void onlyStoredTrueCountsAsRated() throws Exception {
		// Any stored value other than "true" still counts as not rated.
		storeRated("yes");
		launch();
		activity.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());

		storeRated("true");
		// A second launch builds a new activity, which reads the updated preference.
		launch();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutNetworkBackAtTopExits() throws Exception {
		launch();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The latest dialog is still the ProgressDialog, so no rating dialog was created without a
		// network.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void backBeforeMenuHasLoadedExits() throws Exception {
		// The load is held back, so Back at the top comes before mInit has run.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			// Drops every command, so the load never runs.
			public void execute(Runnable command) {
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuHasSettings() throws Exception {
		launch();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Настройки", menu.findItem(R.id.menu_settings).getTitle().toString());
	}

	@Test
	public void unreadableDataShowsErrorToastAndSetsNothingUp() throws Exception {
		launch();
		final List<MyEvent> events = new ArrayList<MyEvent>();
		EventManager manager = new EventManager();
		manager.addMyEventListener(new MyEventListener() {
			public void myEventOccurred(MyEvent evt) {
				events.add(evt);
			}
		});
		// A separate loader with its own EventManager, so the list collects events from this load
		// only.
		XmlAsyncLoader loader = new XmlAsyncLoader(activity, manager);
		// Too short for the 79 menu entries, as when the data holds more than MENU_LENGTH.
		ReflectionHelpers.setField(loader, "menuLevel", new String[1]);
		// execute runs through the normal executor; finishLoading then waits and delivers the
		// result.
		loader.execute();
		finishLoading(loader);
		assertEquals("Ошибка при загрузке.", ShadowToast.getTextOfLatestToast());
		assertTrue(events.isEmpty());
		// Even after a failed load, the loader reports itself as loaded, while no event reached
		// the listener.
		assertTrue(loader.isLoaded());
	}
}

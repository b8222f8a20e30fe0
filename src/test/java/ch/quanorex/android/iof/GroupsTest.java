/*
 * Exercises GroupsActivity, GroupsGroupActivity, GroupsGalleryActivity and SlidesActivity against
 * the test server. GroupsActivity.groupMaps is static and survives between tests, so tests that
 * count maps or need a fresh load clear it first. Lists fill asynchronously, so each count is
 * awaited with waitFor before rows are read or clicked. Two tests take the server away, once by
 * dropping the active network and once by using a socket that never answers, to show that cached
 * groups still serve the screen.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupsTest extends AppTestBase {

	/**
	 * Extras for a group screen of type milvb whose APPIOFURL points at the test server; an empty
	 * id is used for GroupsActivity itself and an id such as 12 for one group's page.
	 */
	Intent group(String id) {
		return new Intent().putExtra(X + "APPIOFURL", server.url() + "iof.php?lang=de").putExtra(X + "GROUPSTYPE", "milvb")
				.putExtra(X + "GROUPSID", id).putExtra(X + "GROUPSSUBID", "").putExtra(X + "GROUPSNAME", "FS");
	}

	@Test
	public void groupsOpenAGroupsPageItsEntryPagesAndSubGroups() throws Exception {
		GroupsActivity.groupMaps.clear();
		// Launcher section 3 opens the milvb groups, the same mapping MainActivityTest checks.
		GroupsActivity groups = start(open(main(), 3));
		ListView list = groups.findViewById(R.id.groups_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Feldschützen Musterdorf", ((TextView) row.findViewById(R.id.groupName)).getText().toString());
		// The row image arrives after the row text, so it is awaited separately.
		waitFor(() -> ((ImageView) row.findViewById(R.id.groupImage)).getDrawable() != null);
		assertTrue(((ImageView) row.findViewById(R.id.groupImage)).getDrawable() != null);
		list.performItemClick(row, 0, 0);
		GroupsGroupActivity group = follow(groups);
		assertEquals("FS Musterdorf", group.getTitle());
		// The three rows of group 12 are, in order, an entry page, a photo gallery and a
		// sub-group; the clicks at 0 and 2 here, and at 1 in the gallery test, rely on that order.
		waitFor(() -> group.getListAdapter().getCount() == 3);
		click(group.getListView(), 0);
		Intent entry = shadowOf(group).getNextStartedActivity();
		assertEquals(X + "EntryActivity", entry.getComponent().getClassName());
		assertEquals("12", entry.getStringExtra(X + "GROUPSID"));
		assertTrue(entry.getStringExtra(X + "ENTRYCONTENT").startsWith("Obligatorisches Programm"));
		assertTrue(entry.getStringExtra(X + "ENTRYOPTIONS").contains("<file>jahresprogramm.pdf</file>"));
		click(group.getListView(), 2);
		GroupsGroupActivity sub = follow(group);
		waitFor(() -> sub.getListAdapter().getCount() == 1);
		assertEquals("Jungschützen", sub.getTitle());
		assertEquals("Jungschützenkurs", sub.getListAdapter().getItem(0));
	}

	@Test
	public void offlineTheCachedGroupsShowWithTheirToast() throws Exception {
		GroupsActivity.groupMaps.clear();
		Intent intent = group("").putExtra(X + "GROUPSTYPE", "verein");
		GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, intent).setup().get();
		waitFor(() -> GroupsActivity.groupMaps.size() == 1);
		// Dropping the active network sends the reload down the offline path: the map count stays
		// the same and the cached-list toast is shown.
		shadowOf((ConnectivityManager) groups.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(groups).clickMenuItem(R.id.action_reload);
		assertEquals(1, GroupsActivity.groupMaps.size());
		assertEquals("Ohne Netzwerkverbindung wird zwischengespeicherte Liste angezeigt", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void groupsStayWhileAReloadWaitsForTheServer() throws Exception {
		GroupsActivity.groupMaps.clear();
		// A first screen fills the cache from the working server before the silent socket is used.
		Robolectric.buildActivity(GroupsActivity.class, group("")).setup();
		waitFor(() -> GroupsActivity.groupMaps.size() == 2);
		try (ServerSocket silent = silent()) {
			// This screen's address is the silent socket, so its reload sends a request that never
			// gets an answer.
			GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class, group("").putExtra(X + "APPIOFURL", url(silent) + "iof.php?lang=de")).setup().get();
			shadowOf(groups).clickMenuItem(R.id.action_reload);
			// Accepting the request but writing nothing keeps the reload pending while the row is
			// clicked; the first row still yields its group from the cache.
			try (Socket request = silent.accept()) {
				((ListView) groups.findViewById(R.id.groups_list)).performItemClick(null, 0, 0);
				assertEquals("FS Musterdorf", shadowOf(groups).getNextStartedActivity().getStringExtra(X + "GROUPSNAME"));
			}
		}
		// Closing the socket ends the pending request, after which the progress dialog must close.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void galleryOpensSlidesThatSwitchToTheOriginals() throws Exception {
		GroupsGroupActivity group = Robolectric.buildActivity(GroupsGroupActivity.class, group("12")).setup().get();
		waitFor(() -> group.getListAdapter().getCount() == 3);
		click(group.getListView(), 1);
		GroupsGalleryActivity gallery = follow(group);
		assertEquals("Fotos Endschiessen", gallery.getTitle());
		GridView grid = gallery.findViewById(R.id.group_gallery_grid);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 2, 2);
		SlidesActivity slides = follow(gallery);
		ViewPager pager = slides.findViewById(R.id.contentLayout);
		// The pager opens on the clicked photo, index 2.
		assertEquals(2, pager.getCurrentItem());
		// The slides first show an image 64 pixels wide; the original menu item swaps in the
		// 128-pixel one.
		waitFor(() -> width(pager) == 64);
		shadowOf(slides).clickMenuItem(R.id.action_original);
		waitFor(() -> width(pager) == 128);
		assertEquals(128, width(pager));
		// A fresh menu filled by onCreateOptionsMenu shows the items' visibility after the switch.
		Menu menu = new PopupMenu(slides, pager).getMenu();
		slides.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_original).isVisible());
		assertTrue(menu.findItem(R.id.action_original_hide).isVisible());
	}

	/** The width of the image the pager shows on its current page, 0 while none. */
	static int width(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			// The child whose left edge equals the pager's scroll offset is the page in view; a
			// page with no drawable yet is passed over.
			if (page.getLeft() == pager.getScrollX() && page.getDrawable() != null) {
				return page.getDrawable().getIntrinsicWidth();
			}
		}
		return 0;
	}
}

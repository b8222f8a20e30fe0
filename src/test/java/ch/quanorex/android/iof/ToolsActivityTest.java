/*
 * Covers ToolsActivity as opened from the launcher's tools section, and the screens its rows lead
 * to. The helper tools clears the static ToolsActivity.toolEntries and waits for the full list.
 * clickTool finds a row by its title and returns whatever that row started. The later tests take
 * the Schweiz sub-list through a stopped server, a running update and a lost network. They rely on
 * the reload flag and the cache file to keep the rows showing.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import util.AppUtils;

public class ToolsActivityTest extends AppTestBase {

	/** Clicks the row titled title and returns the intent it started, null if none. */
	static Intent clickTool(ToolsActivity tools, String title) {
		// Each row view is built from the adapter; rows with no toolsTitle view are skipped by the
		// null check.
		ListView list = tools.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = row.findViewById(R.id.toolsTitle);
			if (text != null && text.getText().toString().equals(title)) {
				list.performItemClick(row, i, i);
				// Returns null when the click started nothing, as ELTAM does; if no title matches,
				// an AssertionError naming it is thrown.
				return shadowOf(tools).getNextStartedActivity();
			}
		}
		throw new AssertionError(title);
	}

	/** The launcher's Tools section with its 11 entries under 3 headers. */
	ToolsActivity tools() throws Exception {
		// Cleared so the list is fetched anew rather than taken from an earlier test's static
		// cache.
		ToolsActivity.toolEntries.clear();
		ToolsActivity tools = start(open(main(), 7));
		waitFor(() -> tools.getListAdapter().getCount() == 14);
		assertEquals(14, tools.getListAdapter().getCount());
		return tools;
	}

	@Test
	public void eachKindOfToolOpensItsScreen() throws Exception {
		ToolsActivity tools = tools();
		Intent entry = clickTool(tools, "Merkblatt Ausrüstung");
		assertEquals(X + "EntryActivity", entry.getComponent().getClassName());
		assertEquals("merkblatt.pdf", AppUtils.getTagValue(entry.getStringExtra(X + "ENTRYOPTIONS"), "file"));
		Intent player = clickTool(tools, "Tagesbefehl");
		assertEquals(X + "PlayerActivity", player.getComponent().getClassName());
		assertEquals("tagesbefehl.mp3", AppUtils.getTagValue(player.getStringExtra(X + "ENTRYOPTIONS"), "file"));
		Intent web = clickTool(tools, "Webseite");
		assertEquals(X + "WebActivity", web.getComponent().getClassName());
		assertEquals(server.url() + "web/index.html", web.getStringExtra(X + "WEBURL"));
		// The gallery keeps parallel arrays of file names and download URLs; the first of each is
		// checked.
		GroupsGalleryActivity gallery = start(clickTool(tools, "Fotos Übung"));
		assertEquals(3, ((GridView) gallery.findViewById(R.id.group_gallery_grid)).getAdapter().getCount());
		assertEquals("uebung_1.png", gallery.fileNames[0]);
		assertEquals(server.url() + "img/photo_1_o.png", gallery.downloadUrls[0]);
		Intent group = clickTool(tools, "Feldschützen Musterdorf");
		assertEquals(X + "GroupsGroupActivity", group.getComponent().getClassName());
		assertEquals("12", group.getStringExtra(X + "GROUPSID"));
		assertEquals("FS Musterdorf", group.getStringExtra(X + "GROUPSNAME"));
		// ADT only has to start without failing.
		start(clickTool(tools, "ADT"));
		// ELTAM starts nothing and shows an alert instead.
		assertNull(clickTool(tools, "ELTAM"));
		assertEquals("Diese Funktion ist noch nicht verfügbar.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ToolsToolActivity tool = start(clickTool(tools, "Abzeichen"));
		assertEquals(2, tool.getListAdapter().getCount());
	}

	@Test
	public void suissePlaysMusicAndAcronymsOpenTheirGlossary() throws Exception {
		ToolsActivity tools = tools();
		// Both rows are clicked on the same list before either screen is started.
		Intent suisseIntent = clickTool(tools, "Schweiz");
		Intent acronymsIntent = clickTool(tools, "Abkürzungen");
		ToolsActivity suisse = start(suisseIntent);
		waitFor(() -> suisse.getListAdapter().getCount() == 2);
		Menu menu = new PopupMenu(suisse, suisse.getListView()).getMenu();
		suisse.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_music).isVisible());
		// Every media source reports a 200 ms duration, so the player can prepare under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf(suisse).clickMenuItem(R.id.menu_music);
		// Picks the second choice in the music dialog, which must start playback.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(suisse.mediaPlayer.isPlaying());
		ToolsActivity acronyms = start(acronymsIntent);
		shadowOf(acronyms).clickMenuItem(R.id.menu_organisations);
		// The organisations item opens a PDF from a raw resource, passed as PDF_RES.
		assertEquals(R.raw.acronyms, shadowOf(acronyms).getNextStartedActivity().getIntExtra(X + "PDF_RES", 0));
	}

	@Test
	public void aFailedReloadKeepsTheCacheAndTheRowsStayReadableWhileAnUpdateRuns() throws Exception {
		Intent suisse = clickTool(tools(), "Schweiz");
		ToolsActivity first = start(suisse);
		waitFor(() -> first.getListAdapter().getCount() == 2);
		// a reload that fails leaves the cache for a screen without reload
		server.stop();
		start(suisse);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// TOOLSRELOAD set to 0 shows the list without reloading, so its two rows can only come
		// from the cache the failed reload left.
		ToolsActivity cached = start(suisse.putExtra(X + "TOOLSRELOAD", "0"));
		waitFor(() -> cached.getListAdapter().getCount() == 2);
		assertEquals(2, cached.getListAdapter().getCount());
		// while an update runs in the background, the rows still find their entries
		shadowOf(cached).clickMenuItem(R.id.menu_updatenews);
		// The pause lets the update get under way in the background before a row is clicked.
		Thread.sleep(500);
		assertEquals(X + "EntryActivity", clickTool(cached, "Landeshymne").getComponent().getClassName());
	}

	@Test
	public void offlineTheListComesFromItsCacheFile() throws Exception {
		ToolsActivity online = tools();
		// Only the in-memory entries are cleared, so the offline screen must read the list from
		// its cache file.
		ToolsActivity.toolEntries.clear();
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ToolsActivity offline = Robolectric.buildActivity(ToolsActivity.class, online.getIntent()).setup().get();
		waitFor(() -> offline.getListAdapter().getCount() == 14);
		assertEquals(14, offline.getListAdapter().getCount());
	}
}

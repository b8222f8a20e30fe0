/*
 * Checks which screen and extras each launcher section starts, and which permissions the launcher
 * requests when it opens. It uses only AppTestBase's static helpers, not its server.
 */
package ch.quanorex.android.iof;

import static ch.quanorex.android.iof.AppTestBase.X;
import static ch.quanorex.android.iof.AppTestBase.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void sectionsOpenTheirScreensWithTheirExtras() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] types = {"milvb", "verein", "schule", "pages"};
		// Sections 3 to 6 open GroupsActivity with the types in this order, so section n maps to
		// types[n - 3]; for example, section 5 gives schule.
		for (int n = 3; n < 7; n++) {
			Intent groups = open(main, n);
			assertEquals(X + "GroupsActivity", groups.getComponent().getClassName());
			assertEquals(types[n - 3], groups.getStringExtra(X + "GROUPSTYPE"));
			assertEquals("https://xml.cmdserver.example/iof.php?lang=de", groups.getStringExtra(X + "APPIOFURL"));
		}
		// Section 7 is the tools list, with TOOLSCOORDS set to 0.
		Intent tools = open(main, 7);
		assertEquals(X + "ToolsActivity", tools.getComponent().getClassName());
		assertEquals("tools", tools.getStringExtra(X + "TOOLSID"));
		assertEquals("0", tools.getStringExtra(X + "TOOLSCOORDS"));
	}

	@Test
	public void theLauncherAsksForLocationAndNotifications() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only the latest permission request is read, so all three permissions must be asked for
		// in that one request.
		List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
	}
}

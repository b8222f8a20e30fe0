package ch.quanorex.android.iof;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/** Runs the app as it starts: the replacement server on a loopback port, the setting app_server pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final String X = "ch.quanorex.android.iof.";

	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start();
		prefs().edit().putString("app_server", server.url()).commit();
		// the user allowed what the launcher asks for on the first start
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
	}

	/** FileProvider keeps the roots it found first for the whole run, but each test has its own files dir. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The launcher, as the app starts. */
	protected MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks section n of the launcher's list and returns the intent it starts. */
	static Intent open(MainActivity main, int n) {
		ListView sections = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		sections.performItemClick(null, n, n);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Taps Command in the launcher and, with a code, enters it in the access code dialog; waits until Command starts or the code is refused. */
	protected void tapCommand(MainActivity main, String code) throws InterruptedException {
		open(main, 12);
		if (code != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Zugangscode", shadowOf(dialog).getTitle());
			((EditText) shadowOf(dialog).getView()).setText(code);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
	}

	/** Clicks row n of a list with the row view its adapter makes. */
	static void click(ListView list, int n) {
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
	}

	/** Presses a button of a dialog. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix now, as the platform delivers it. */
	static void fix(Context context, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity of the intent, as the system does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Starts the activity that from has started last, with its intent. */
	protected <T extends Activity> T follow(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Runs the main looper until done holds (background work finishing meanwhile), at most 10 s. */
	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A server that takes requests and answers none; a download from it waits until the test closes it. */
	static ServerSocket silent() throws IOException {
		ServerSocket silent = new ServerSocket(0);
		silent.setSoTimeout(10000);
		return silent;
	}

	static String url(ServerSocket silent) {
		return "http://localhost:" + silent.getLocalPort() + "/";
	}
}

package ch.quanorex.android.iof;

import util.AppUtils;
import util.ByteEncoder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Command session: the token, the lists the command server sent (SparseArrays of entry maps
 * with keys 0 to size()-1) and the requests to it. Requests run off the main thread; each answer
 * replaces the lists it carries, and the screens are told by local broadcast. The config and the
 * user record are kept in the preferences cmd_cfglst and cmd_usrdat, the token in cmd_token.
 */
public class AppSession {

	/** The application context, set as the app starts (MainActivity). */
	static Context context;

	/** The lists by the action that sent them, e.g. "usrlst". */
	private static final Map<String, SparseArray<Map<String, String>>> lists = new ConcurrentHashMap<>();
	/** The actions whose answers are lists of <entry> elements. */
	private static final String[] LISTS = {"symlst", "bcnlst", "trklst", "usrlst", "grplst", "msgpos", "drwlst", "jrnlst", "jrtlst",
		"fillst", "shtlst", "bkmlst", "mlslst", "rstlst", "msghis", "chtlst"};
	/** The actions whose answers change the map (or the shortcut list shown instead of it). */
	private static final String[] MAP_LISTS = {"usrlst", "trklst", "msgpos", "drwlst", "msghis", "rstlst", "shtlst", "symlst"};
	private static final ArrayList<String> requests = new ArrayList<>();
	/** Held by the one sender at a time, over its sends and its broadcasts. */
	private static final Object sending = new Object();
	private static final Map<String, Bitmap> symbolImages = new HashMap<>();

	public static SparseArray<Map<String, String>> shortcuts = new SparseArray<>();

	private static String userId = "";
	private static String coordSystem = "chlv95";
	private static String selectedSymbol = "";
	private static int lastMarkerUpdate = 0;
	private static int lastPositionUpdate = 0;

	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getUserToken() {
		return preferences().getString("cmd_token", "");
	}

	public static void setToken(String token) {
		preferences().edit().putString("cmd_token", token).commit();
	}

	/** The command endpoint; queries starting with "?" are appended to it. */
	public static String getServerUrl() {
		return AppUtils.getAppServer("") + "cmd.php";
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	/** A value of the config the server sent (cfglst), "" when absent. */
	public static String getConfigValue(String key) {
		return AppUtils.getTagValue(preferences().getString("cmd_cfglst", ""), key);
	}

	public static boolean isAutoUpdate() {
		return preferences().getBoolean("cmd_autoupdate", false);
	}

	public static void setAutoUpdate(boolean autoUpdate) {
		preferences().edit().putBoolean("cmd_autoupdate", autoUpdate).commit();
	}

	/** "low", "high" or "asap". */
	public static String getAccuracy() {
		return preferences().getString("cmd_accuracy", "high");
	}

	public static void setAccuracy(String accuracy) {
		preferences().edit().putString("cmd_accuracy", accuracy).commit();
	}

	/** "chlv03", "chlv95", "wgs84" or "utm", as the map shows coordinates. */
	public static String getCoordinateFormat() {
		return coordSystem;
	}

	public static void setCoordSystem(String system) {
		coordSystem = system;
	}

	public static String getSelectedSymbol() {
		return selectedSymbol;
	}

	public static void setSelectedSymbol(String symbol) {
		selectedSymbol = symbol;
	}

	/** The unix time of the last position the service delivered. */
	public static void setLocationUpdate(int time) {
		lastPositionUpdate = time;
	}

	public static int getLastPositionUpdate() {
		return lastPositionUpdate;
	}

	/** The unix time of the last positions list received. */
	public static int getLastMarkerUpdate() {
		return lastMarkerUpdate;
	}

	private static SparseArray<Map<String, String>> list(String name) {
		SparseArray<Map<String, String>> list = lists.get(name);
		return list == null ? new SparseArray<Map<String, String>>() : list;
	}

	/** The entries of a list whose key holds value, numbered from 0. */
	private static SparseArray<Map<String, String>> filter(String name, String key, String value) {
		SparseArray<Map<String, String>> list = list(name), found = new SparseArray<>();
		for (int i = 0; i < list.size(); i++) {
			if (value.equals(list.get(i).get(key))) found.put(found.size(), list.get(i));
		}
		return found;
	}

	public static SparseArray<Map<String, String>> getUsers() {
		return list("usrlst");
	}

	public static SparseArray<Map<String, String>> getGroups() {
		return list("grplst");
	}

	public static SparseArray<Map<String, String>> getTrackers() {
		return list("trklst");
	}

	public static SparseArray<Map<String, String>> getPositions() {
		return list("msgpos");
	}

	/** The reports are the positions of type "rep". */
	public static SparseArray<Map<String, String>> getReports() {
		return filter("msgpos", "msgpos_type", "rep");
	}

	public static SparseArray<Map<String, String>> getDrawings() {
		return list("drwlst");
	}

	public static SparseArray<Map<String, String>> getHistory() {
		return list("msghis");
	}

	public static SparseArray<Map<String, String>> getGrids() {
		return list("rstlst");
	}

	public static SparseArray<Map<String, String>> getJournals() {
		return list("jrnlst");
	}

	public static SparseArray<Map<String, String>> getJournalTypes() {
		return list("jrtlst");
	}

	public static SparseArray<Map<String, String>> getChatMessages() {
		return list("chtlst");
	}

	public static SparseArray<Map<String, String>> getBookmarks(String category) {
		return filter("bkmlst", "cmdbkm_category", category);
	}

	/** The symbols of one type ("rep" or "drw"), ordered by category as the server sends them. */
	public static SparseArray<Map<String, String>> getSymbols(String type) {
		return filter("symlst", "cmdsym_type", type);
	}

	/** "in": the mails to this user; "out": the mails from this user. */
	public static SparseArray<Map<String, String>> getMails(String box) {
		return filter("mlslst", box.equals("in") ? "cmdusr_toid" : "cmdusr_id", userId);
	}

	public static SparseArray<Map<String, String>> getAllFiles() {
		return list("fillst");
	}

	/**
	 * The files of a folder. For "" (the top level) these are the files outside any folder plus
	 * the first file of each folder, which stands for the folder.
	 */
	public static SparseArray<Map<String, String>> getFiles(String folder) {
		SparseArray<Map<String, String>> files = list("fillst"), found = new SparseArray<>();
		HashSet<String> folders = new HashSet<>();
		for (int i = 0; i < files.size(); i++) {
			String fileFolder = files.get(i).get("cmdfil_folder");
			if (fileFolder.equals(folder) || folder.equals("") && folders.add(fileFolder)) found.put(found.size(), files.get(i));
		}
		return found;
	}

	/** A field of a user of the user list, "" when there is none. */
	public static String getUserValue(String id, String field) {
		SparseArray<Map<String, String>> users = filter("usrlst", "cmdusr_id", id);
		return users.size() > 0 && users.get(0).containsKey(field) ? users.get(0).get(field) : "";
	}

	public static String getSymbolName(String symbolFile) {
		SparseArray<Map<String, String>> symbols = filter("symlst", "cmdsym_file", symbolFile);
		return symbols.size() > 0 ? symbols.get(0).get("cmdsym_name") : "";
	}

	/** The unread mails in the inbox. */
	public static int getMailCount() {
		SparseArray<Map<String, String>> mails = getMails("in");
		int count = 0;
		for (int i = 0; i < mails.size(); i++) {
			if (mails.get(i).get("cmdmls_readdate").equals("0") && !mails.get(i).get("cmdmls_toflag").equals("-1")) count++;
		}
		return count;
	}

	/** Changes a field of a mail here; the server is told by the caller's request. */
	public static void updateMail(String mailId, String field, String value) {
		SparseArray<Map<String, String>> mails = filter("mlslst", "cmdmls_id", mailId);
		if (mails.size() > 0) mails.get(0).put(field, value);
	}

	public static void addRequest(String query) {
		synchronized (requests) {
			requests.add(query);
		}
	}

	/**
	 * Sends the queued requests one after the other off the main thread. With refreshScreens the
	 * mail and report screens, which wait for their lists, are told to reload once the answers are in.
	 */
	public static void sendRequests(final boolean refreshScreens) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (sending) {
					while (true) {
						String query;
						synchronized (requests) {
							if (requests.isEmpty()) break;
							query = requests.remove(0);
						}
						request(query);
					}
					if (refreshScreens) {
						broadcast("CMDMailsActivityReceiver", "refresh", "");
						broadcast("CMDReportActivityReceiver", "refresh", "");
					}
				}
			}
		}).start();
	}

	/**
	 * Sends one query with its hash and takes in the answer: the config and user record into the
	 * preferences, each list it carries in place of the old one. Returns the answer.
	 */
	static String request(String query) {
		String result = AppUtils.downloadString(getServerUrl() + query + "&cmdhash=" + AppUtils.hash(query));
		String cmd = AppUtils.getTagValue(result, "cmd");
		// The server refuses the token: CMDActivity closes the session.
		if (cmd.contains("<error>usererror</error>")) broadcast("CMDActivityReceiver", "usererror", "");
		if (cmd.contains("<cfglst>")) preferences().edit().putString("cmd_cfglst", AppUtils.getTagValue(cmd, "cfglst")).commit();
		if (cmd.contains("<attlst>")) {
			preferences().edit().putString("cmd_usrdat", AppUtils.getTagValue(cmd, "attlst")).commit();
			userId = AppUtils.getTagValue(AppUtils.getTagValue(cmd, "attlst"), "cmdusr_id");
		}
		for (String name : LISTS) {
			if (cmd.contains("<" + name + ">")) lists.put(name, parseList(AppUtils.getTagValue(cmd, name)));
		}
		if (cmd.contains("<shtlst>")) shortcuts = list("shtlst");
		if (cmd.contains("<msgpos>")) lastMarkerUpdate = AppUtils.unixTime();
		if (AppUtils.getTagValue(cmd, "usrpos").contains("<status>1</status>")) lastPositionUpdate = AppUtils.unixTime();
		if (cmd.contains("<mlslst>")) broadcast("CMDActivityReceiver", "mails", String.valueOf(getMailCount()));
		for (String name : MAP_LISTS) {
			if (cmd.contains("<" + name + ">")) {
				broadcast("CMDActivityReceiver", "refreshmap", "");
				break;
			}
		}
		return result;
	}

	/** The entries of a list answer (<status>1</status><entries><entry><key>value</key>...</entry>...). */
	static SparseArray<Map<String, String>> parseList(String answer) {
		SparseArray<Map<String, String>> list = new SparseArray<>();
		if (!answer.contains("<status>1</status>")) return list;
		String[] entries = AppUtils.getTagValue(answer, "entries").split("<entry>");
		Pattern field = Pattern.compile("<(\\w+)>(.*?)</\\1>", Pattern.DOTALL);
		for (int i = 1; i < entries.length; i++) {
			Map<String, String> entry = new HashMap<>();
			Matcher m = field.matcher(entries[i]);
			while (m.find()) entry.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			list.put(i - 1, entry);
		}
		return list;
	}

	private static void broadcast(String action, String message, String value) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("message", message).putExtra("value", value));
	}

	/** Sends the own position, e.g. the map's last location; null sends nothing. */
	public static void sendPosition(Location location) {
		if (location == null) return;
		addRequest("?cmdact=usrpos&cmdusr_token=" + getUserToken() + "&cmdbcn_mm=&cmdmsg_date=" + AppUtils.formatDate("")
			+ "&cmdmsg_coords=" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy());
		sendRequests(false);
	}

	/** A dialog to write a mail to that user; the server delivers it to the user's inbox. */
	public static void openMessage(Context ctx, final String toUserId) {
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText subject = new EditText(ctx);
		subject.setHint("Betreff");
		layout.addView(subject);
		final EditText text = new EditText(ctx);
		text.setHint("Nachricht");
		layout.addView(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Nachricht an " + (getUserValue(toUserId, "cmdusr_rank") + " " + getUserValue(toUserId, "cmdusr_lastname") + " " + getUserValue(toUserId, "cmdusr_firstname")).trim());
		builder.setView(layout);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton("Senden", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing is sent without a text. Subject and text go through ByteEncoder.
				if (!text.getText().toString().trim().equals("")) {
					addRequest("?cmdact=mlssnd,mlslst&cmdusr_toid=" + toUserId + "&cmdmls_subject=" + ByteEncoder.encode(subject.getText().toString().trim().getBytes())
						+ "&cmdmls_text=" + ByteEncoder.encode(text.getText().toString().trim().getBytes()) + "&cmdusr_token=" + getUserToken());
					sendRequests(true);
				}
			}
		});
		builder.show();
	}

	/** The symbol image from the server (iof/gfx/cmd_symbol/<file>-64x64.png), kept once loaded; null when there is none. */
	private static Bitmap symbolImage(String symbol) {
		synchronized (symbolImages) {
			if (!symbolImages.containsKey(symbol)) {
				Bitmap image = null;
				try (InputStream in = new URL(AppUtils.getAppServer("") + "iof/gfx/cmd_symbol/" + symbol + "-64x64.png").openStream()) {
					image = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
				}
				symbolImages.put(symbol, image);
			}
			return symbolImages.get(symbol);
		}
	}

	/**
	 * Draws a map marker (called off the main thread): the symbol, or a grey dot without one, with
	 * the title below. A "timeout" entry whose date is older than the config's usertimeout is
	 * faded, "priority" gets a red frame and "planed" a blue one, a done entry a green tick and an
	 * evaluation a red (negative), green (positive) or grey (neutral) dot.
	 */
	public static Bitmap createMarkerBitmap(Context ctx, String symbol, String date, String title, String state, String updated,
			boolean done, boolean attachments, String evaluation) {
		float density = ctx.getResources().getDisplayMetrics().density;
		int size = (int) (40 * density);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(12 * density);
		int width = Math.max(size, (int) paint.measureText(title) + 4);
		int height = size + (int) (16 * density);
		Bitmap marker = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(marker);
		Rect box = new Rect((width - size) / 2, 0, (width + size) / 2, size);
		String timeout = getConfigValue("usertimeout");
		boolean faded = state.equals("timeout") && (date.equals("") || !timeout.equals("")
			&& Long.parseLong(date) < Long.parseLong(AppUtils.getTimestamp("", -Long.parseLong(timeout))));
		canvas.saveLayerAlpha(0, 0, width, height, faded ? 100 : 255);
		Bitmap image = symbol.equals("") ? null : symbolImage(symbol);
		if (image != null) {
			canvas.drawBitmap(image, null, box, paint);
		} else {
			paint.setColor(Color.GRAY);
			canvas.drawCircle(box.centerX(), box.centerY(), size / 3f, paint);
		}
		if (state.equals("priority") || state.equals("planed")) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(state.equals("priority") ? Color.RED : Color.BLUE);
			canvas.drawRect(box, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		if (done) {
			paint.setColor(Color.rgb(0, 160, 0));
			canvas.drawText("\u2713", box.left, 12 * density, paint);
		}
		if (!evaluation.equals("")) {
			paint.setColor(evaluation.equals("negative") ? Color.RED : evaluation.equals("positive") ? Color.rgb(0, 160, 0) : Color.GRAY);
			canvas.drawCircle(box.right - 5 * density, 5 * density, 5 * density, paint);
		}
		paint.setColor(faded ? Color.GRAY : Color.BLACK);
		canvas.drawText(title, (width - paint.measureText(title)) / 2, height - 4 * density, paint);
		canvas.restore();
		return marker;
	}
}

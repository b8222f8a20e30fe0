package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the activities: markup values, HTTP, time stamps and coordinates.
 */
public class AppUtils {
	/**
	 * Server base URL, ending in "/". MainActivity sets it from its preference.
	 */
	private static String appServer = "";

	public static void setAppServer(String url) {
		appServer = url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Returns the server base URL followed by path.
	 */
	public static String getAppServer(String path) {
		return appServer + path;
	}

	/**
	 * Returns the raw text between the first <tag> and the following </tag>, nested markup
	 * included. A missing tag or closing tag gives "".
	 */
	public static String getTagValue(String text, String tag) {
		if (text == null || tag == null) return "";
		return between(text, "<" + tag + ">", "</" + tag + ">");
	}

	/**
	 * HTTP GET of url; the body is read as UTF-8. Any failure gives "".
	 */
	public static String downloadString(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Lowercase hex SHA-256 of the query string as sent (UTF-8).
	 */
	public static String hash(String query) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(query.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static int unixTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Now in a strftime-like format (%Y %m %d %H %M %S); "" gives the server's yyyyMMddHHmmss.
	 */
	public static String formatDate(String fmt) {
		return getTimestamp(fmt, 0);
	}

	/**
	 * Turns a server timestamp (yyyyMMddHHmmss) into display text: "dmhm" gives dd.MM. HH:mm,
	 * "hm" HH:mm and "dmyhms" dd.MM.yyyy HH:mm:ss. A malformed timestamp gives "".
	 */
	public static String formatDate(String ts, String style) {
		String pattern;
		if (style.equals("dmhm")) pattern = "dd.MM. HH:mm";
		else if (style.equals("hm")) pattern = "HH:mm";
		else if (style.equals("dmyhms")) pattern = "dd.MM.yyyy HH:mm:ss";
		else return "";
		try {
			if (ts == null || ts.length() != 14) return "";
			SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			parser.setLenient(false);
			Date date = parser.parse(ts);
			return new SimpleDateFormat(pattern, Locale.US).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Now shifted by offsetSeconds, as yyyyMMddHHmmss when fmt is "".
	 */
	public static String getTimestamp(String fmt, long offsetSeconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + offsetSeconds * 1000);
		return strftime(fmt.equals("") ? "%Y%m%d%H%M%S" : fmt, c);
	}

	/**
	 * Returns the yyyyMMddHHmmss timestamp of a unix time in seconds.
	 */
	public static String toDate(int unixSeconds) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(unixSeconds * 1000L);
		return strftime("%Y%m%d%H%M%S", c);
	}

	private static String strftime(String fmt, Calendar c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fmt.length(); i++) {
			char ch = fmt.charAt(i);
			if (ch != '%' || i + 1 == fmt.length()) {
				sb.append(ch);
				continue;
			}
			char code = fmt.charAt(++i);
			switch (code) {
				case 'Y': sb.append(String.format(Locale.US, "%04d", c.get(Calendar.YEAR))); break;
				case 'm': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1)); break;
				case 'd': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH))); break;
				case 'H': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY))); break;
				case 'M': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))); break;
				case 'S': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.SECOND))); break;
				default: sb.append('%').append(code);
			}
		}
		return sb.toString();
	}

	/**
	 * Approximate WGS84 to LV03 easting (y) in metres.
	 */
	public static double wgsToSwissEasting(double lat, double lon) {
		double phi = (lat * 3600 - 169028.66) / 10000;
		double lambda = (lon * 3600 - 26782.5) / 10000;
		return 600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi - 0.36 * lambda * phi * phi - 44.54 * lambda * lambda * lambda;
	}

	/**
	 * Approximate WGS84 to LV03 northing (x) in metres.
	 */
	public static double wgsToSwissNorthing(double lat, double lon) {
		double phi = (lat * 3600 - 169028.66) / 10000;
		double lambda = (lon * 3600 - 26782.5) / 10000;
		return 200147.07 + 308807.95 * phi + 3745.25 * lambda * lambda + 76.63 * phi * phi - 194.56 * lambda * lambda * phi + 119.79 * phi * phi * phi;
	}

	/**
	 * UTM text on WGS84, e.g. "32T 381000 5200000".
	 */
	public static String formatUtm(double lat, double lon) {
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		char band = "CDEFGHJKLMNPQRSTUVWXX".charAt(Math.max(0, Math.min(20, (int) Math.floor((lat + 80) / 8))));
		double a = 6378137.0;
		double f = 1 / 298.257223563;
		double e2 = f * (2 - f);
		double ep2 = e2 / (1 - e2);
		double k0 = 0.9996;
		double phi = Math.toRadians(lat);
		double dLambda = Math.toRadians(lon - (zone * 6 - 183));
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan;
		double c = ep2 * cos * cos;
		double aa = dLambda * cos;
		double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * phi
				- (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * phi)
				+ (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * phi)
				- (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * phi));
		double easting = k0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000;
		double northing = k0 * (m + n * tan * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
		if (lat < 0) northing += 10000000;
		return zone + "" + band + " " + Math.round(easting) + " " + Math.round(northing);
	}

	/**
	 * Formats coords ("lat,lon" or the own location "lat;lon;...") in the coordinate system fmt
	 * ("chlv03", "chlv95", "wgs84" or "utm"), as the map readouts show them. Swiss grid values are
	 * only given inside Switzerland; elsewhere WGS84 is shown. An unknown fmt gives "n/a".
	 */
	public static String formatCoordinates(double lat, double lon, String coords, String fmt) {
		String[] parts = coords.split("[,;]");
		lat = Double.parseDouble(parts[0]);
		lon = Double.parseDouble(parts[1]);
		double easting = wgsToSwissEasting(lat, lon);
		double northing = wgsToSwissNorthing(lat, lon);
		boolean inSwitzerland = easting >= 465000 && easting <= 850000 && northing >= 55000 && northing <= 315000;
		if (fmt.equals("chlv03") && inSwitzerland) {
			DecimalFormat f = new DecimalFormat("0.000");
			return f.format(easting / 1000) + " / " + f.format(northing / 1000);
		} else if (fmt.equals("chlv95") && inSwitzerland) {
			DecimalFormat f = new DecimalFormat("0,000,000");
			return f.format(easting + 2000000) + " / " + f.format(northing + 1000000);
		} else if (fmt.equals("chlv03") || fmt.equals("chlv95") || fmt.equals("wgs84")) {
			DecimalFormat f = new DecimalFormat("0.00000");
			return f.format(lat) + "° N " + f.format(lon) + "° E";
		} else if (fmt.equals("utm")) {
			return formatUtm(lat, lon);
		}
		return "n/a";
	}

	/**
	 * Human-readable size, e.g. "512 B", "1.5 KB", "2.3 MB".
	 */
	public static String formatSize(int bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
		return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
	}

	public static int countOccurrences(String s, String sub) {
		int count = 0;
		for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) count++;
		return count;
	}

	/**
	 * Returns the text after start up to the next end, or "" when either is missing.
	 */
	public static String between(String s, String start, String end) {
		int i = s.indexOf(start);
		if (i < 0) return "";
		i += start.length();
		int j = s.indexOf(end, i);
		if (j < 0) return "";
		return s.substring(i, j);
	}

	/**
	 * Draws text of sizePx in textColor onto a transparent bitmap, with an outlineColor border
	 * when outline is set.
	 */
	public static Bitmap textBitmap(String text, int sizePx, int textColor, int outlineColor, boolean outline) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(sizePx);
		float stroke = outline ? Math.max(1, sizePx / 6f) : 0;
		Paint.FontMetrics fm = paint.getFontMetrics();
		int width = Math.max(1, (int) Math.ceil(paint.measureText(text) + 2 * stroke));
		int height = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent + 2 * stroke));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float y = stroke - fm.ascent;
		if (outline) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			paint.setColor(outlineColor);
			canvas.drawText(text, stroke, y, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(textColor);
		canvas.drawText(text, stroke, y, paint);
		return bitmap;
	}

	public static String getDeviceInfo(String s) {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}
}

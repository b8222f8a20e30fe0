// Replacement for the app's command server (cmd.php and its QR code image iof_qrcode.php), which can't be had here.
// It keeps users, groups, trackers, positions, reports, drawings, journal, files, mails, chat, symbols, bookmarks,
// grids, shortcuts, notifications and the config in memory, loaded from stubs/data/cmd.txt, checks each request's
// token and hash (AppUtils.hash: lowercase hex SHA-256 of the query from "?" up to "&cmdhash="), stores what the app
// sends and answers every action of "cmdact=a,b" from that state: <cmd><a><status>1</status>...</a>...</cmd>.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import util.AppUtils;
import util.ByteEncoder;

public class CommandServer {

	/** The records by kind ("users", "mails", ...); each record a map of the app's keys. */
	final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
	/** The replacement server it runs on: its data folder, and its switch that cuts downloads short. */
	final ReplacementServer app;

	CommandServer(ReplacementServer app) throws IOException {
		this.app = app;
		List<Map<String, String>> records = null;
		// cmd.txt: "[kind]" starts a kind; each line below is one record of tab-separated key=value pairs
		for (String line : Files.readAllLines(new File(app.dataDir, "cmd.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("[")) {
				data.put(line.substring(1, line.length() - 1), records = new ArrayList<>());
			} else if (!line.isBlank() && !line.startsWith("#")) {
				Map<String, String> record = new LinkedHashMap<>();
				for (String pair : line.split("\t")) {
					record.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
				records.add(record);
			}
		}
	}

	/** Serves /cmd.php and /iof_qrcode.php on the replacement server. */
	static void register(ReplacementServer app, HttpServer http) throws IOException {
		CommandServer server = new CommandServer(app);
		http.createContext("/cmd.php", server::handle);
		http.createContext("/iof_qrcode.php", server::qrcode);
	}

	List<Map<String, String>> get(String kind) {
		return data.get(kind);
	}

	static Map<String, String> find(List<Map<String, String>> records, String key, String value) {
		for (Map<String, String> record : records) {
			if (value.equals(record.get(key))) return record;
		}
		return null;
	}

	static String decode(String encoded) {
		return new String(ByteEncoder.decode(encoded), StandardCharsets.UTF_8);
	}

	/** One past the highest numeric id of a kind. */
	static String nextId(List<Map<String, String>> records, String key) {
		int max = 0;
		for (Map<String, String> record : records) max = Math.max(max, Integer.parseInt(record.get(key)));
		return String.valueOf(max + 1);
	}

	/** The record's fields as elements, but those left out. */
	static String fields(Map<String, String> record, String... leaveOut) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, String> field : record.entrySet()) {
			if (!List.of(leaveOut).contains(field.getKey())) {
				xml.append('<').append(field.getKey()).append('>')
					.append(field.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(field.getKey()).append('>');
			}
		}
		return xml.toString();
	}

	static String entries(List<Map<String, String>> records, String... leaveOut) {
		StringBuilder xml = new StringBuilder("<entries>");
		for (Map<String, String> record : records) xml.append("<entry>").append(fields(record, leaveOut)).append("</entry>");
		return xml.append("</entries>").toString();
	}

	/** A record of the given key=value pairs. */
	static Map<String, String> record(String... pairs) {
		Map<String, String> record = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) record.put(pairs[i], pairs[i + 1]);
		return record;
	}

	void handle(HttpExchange exchange) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		Map<String, String> q = ReplacementServer.params(raw);
		Map<String, String> user = find(get("users"), "cmdusr_token", q.getOrDefault("cmdusr_token", ""));
		byte[] body;
		synchronized (this) {
			try {
				if (raw == null || !raw.contains("&cmdhash=") || !AppUtils.hash("?" + raw.substring(0, raw.lastIndexOf("&cmdhash="))).equals(q.get("cmdhash"))) {
					body = "<cmd><error>hash</error></cmd>".getBytes(StandardCharsets.UTF_8);
				} else if (user == null || q.getOrDefault("cmdusr_token", "").equals("")) {
					body = "<cmd><error>usererror</error></cmd>".getBytes(StandardCharsets.UTF_8);
				} else if (q.get("cmdact").equals("fildld")) {
					Map<String, String> file = find(get("files"), "cmdfil_id", q.getOrDefault("cmdfil_id", ""));
					body = file == null ? new byte[0] : Files.readAllBytes(new File(app.dataDir, "files/cmd/" + file.get("cmdfil_file")).toPath());
				} else {
					StringBuilder reply = new StringBuilder("<cmd>");
					// A user without a name is asked for one with every answer.
					if (user.get("cmdusr_lastname").equals("")) {
						reply.append("<alert><type>namechange</type><title>Name</title><message>Bitte geben Sie Ihren Namen an.</message></alert>");
					}
					// The journal comes with its types; a journal entry or chat message sent comes back with its list.
					for (String action : q.get("cmdact").replace("usrjrn", "usrjrn,jrnlst").replace("chtsnd", "chtsnd,chtlst").replace("jrnlst", "jrnlst,jrtlst").split(",")) {
						String answer = answer(action, q, user);
						reply.append('<').append(action).append(answer == null ? "><status>0</status>" : "><status>1</status>" + answer).append("</").append(action).append('>');
					}
					body = reply.append("</cmd>").toString().getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				body = ("<cmd><error>" + e + "</error></cmd>").getBytes(StandardCharsets.UTF_8);
			}
		}
		if (app.cutDownloads && "fildld".equals(q.get("cmdact"))) {
			ReplacementServer.cutOff(exchange, body);
		}
		ReplacementServer.send(exchange, 200, body);
	}

	/** The content of an action's element after its status, or null for an unknown action. */
	String answer(String action, Map<String, String> q, Map<String, String> user) {
		String userId = user.get("cmdusr_id");
		String now = AppUtils.formatDate("");
		switch (action) {
		case "cfglst": return fields(get("config").get(0));
		case "attlst": return fields(user, "cmdusr_token");
		case "symlst": return entries(get("symbols"));
		case "bcnlst": return entries(get("beacons"));
		case "trklst": return entries(get("trackers"));
		case "drwlst": return entries(get("drawings"));
		case "fillst": return fileList();
		case "shtlst": return entries(get("shortcuts"));
		case "bkmlst": return entries(get("bookmarks"));
		case "rstlst": return entries(get("grids"));
		case "chtlst": return entries(get("chat"));
		case "jrtlst": return entries(get("journaltypes"));
		case "usrlst": return entries(get("users"), "cmdusr_token");
		case "grplst": {
			// A group's date is the latest position date of its members.
			List<Map<String, String>> groups = new ArrayList<>();
			for (Map<String, String> group : get("groups")) {
				String date = "";
				for (String member : group.get("cmdusr_ids").split(",")) {
					Map<String, String> u = find(get("users"), "cmdusr_id", member);
					if (u != null && u.get("cmdmsg_date").compareTo(date) > 0) date = u.get("cmdmsg_date");
				}
				Map<String, String> copy = new LinkedHashMap<>(group);
				copy.put("cmdmsg_date", date);
				groups.add(copy);
			}
			return entries(groups);
		}
		case "jrnlst": {
			// The journal without deleted entries, each with its type's name and colour.
			List<Map<String, String>> journal = new ArrayList<>();
			for (Map<String, String> j : get("journal")) {
				if (j.get("cmdjrn_deleted").equals("1")) continue;
				Map<String, String> type = find(get("journaltypes"), "cmdjrt_id", j.get("cmdjrt_id"));
				Map<String, String> copy = new LinkedHashMap<>(j);
				copy.put("cmdjrt_name", type == null ? "" : type.get("cmdjrt_name"));
				copy.put("cmdjrt_color", type == null ? "#000000" : type.get("cmdjrt_color"));
				journal.add(copy);
			}
			// Priority "1" entries first, then the others, each part by date, as the journal's headers expect.
			journal.sort(Comparator.comparing((Map<String, String> j) -> !j.get("cmdjrn_priority").equals("1")).thenComparing(j -> j.get("cmdjrn_date")));
			return entries(journal);
		}
		case "mlslst": {
			List<Map<String, String>> mails = new ArrayList<>();
			for (Map<String, String> mail : get("mails")) {
				if (mail.get("cmdusr_id").equals(userId) || mail.get("cmdusr_toid").equals(userId)) mails.add(mail);
			}
			return entries(mails);
		}
		case "msgpos": return positions(q.getOrDefault("msgpos_type", ""));
		case "msghis": return history(q.getOrDefault("msghis_type", ""), q.getOrDefault("msghis_date", ""));
		case "usrntf": {
			// The user's waiting notifications, each given once.
			List<Map<String, String>> notes = new ArrayList<>();
			for (Iterator<Map<String, String>> it = get("notifications").iterator(); it.hasNext();) {
				Map<String, String> note = it.next();
				if (note.get("cmdusr_id").equals(userId)) {
					notes.add(record("text", note.get("text"), "url", note.get("url")));
					it.remove();
				}
			}
			return entries(notes);
		}
		case "usrpos": {
			// Queued fixes come newest first: the current position is the newest, the track in date order.
			String[] coords = q.get("cmdmsg_coords").split(",");
			if (q.get("cmdmsg_date").compareTo(user.get("cmdmsg_date")) >= 0) {
				user.put("cmdmsg_date", q.get("cmdmsg_date"));
				user.put("cmdmsg_coords", coords[0] + "," + coords[1]);
			}
			get("positions").add(record("cmdusr_id", userId, "cmdmsg_date", q.get("cmdmsg_date"), "cmdmsg_coords", coords[0] + "," + coords[1]));
			get("positions").sort(Comparator.comparing(p -> p.get("cmdmsg_date")));
			return "";
		}
		case "usrclr":
			user.put("cmdmsg_date", "");
			user.put("cmdmsg_coords", "");
			get("positions").removeIf(p -> p.get("cmdusr_id").equals(userId));
			return "";
		case "usrchg":
			user.put("cmdusr_lastname", decode(q.get("cmdusr_lastname")));
			user.put("cmdusr_firstname", decode(q.get("cmdusr_firstname")));
			return "";
		case "usradh": {
			// A new ad-hoc user without a name; its token is the access code shown as QR code.
			String token = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			get("users").add(record("cmdusr_id", nextId(get("users"), "cmdusr_id"), "cmdusr_token", token, "cmdusr_rank", "", "cmdusr_lastname", "",
				"cmdusr_firstname", "", "cmdusr_function", "Ad-hoc", "cmdusr_group", user.get("cmdusr_group"), "cmdusr_email", "", "cmdusr_mobile", "",
				"cmdusr_symbol", "", "cmdmsg_date", "", "cmdmsg_coords", ""));
			return "<cmdusa_token>" + token + "</cmdusa_token>";
		}
		case "mlssnd":
			get("mails").add(record("cmdmls_id", nextId(get("mails"), "cmdmls_id"), "cmdusr_id", userId, "cmdusr_toid", q.get("cmdusr_toid"),
				"cmdmls_subject", decode(q.get("cmdmls_subject")), "cmdmls_text", decode(q.get("cmdmls_text")), "cmdmls_date", now,
				"cmdmls_readdate", "0", "cmdmls_toflag", "0", "cmdmls_fromflag", "0"));
			return "";
		case "mlschg": {
			Map<String, String> mail = find(get("mails"), "cmdmls_id", q.get("cmdmls_id"));
			if (mail == null) return null;
			if (q.get("mlschg").equals("read")) mail.put("cmdmls_readdate", now);
			if (q.get("mlschg").equals("delete")) mail.put(mail.get("cmdusr_toid").equals(userId) ? "cmdmls_toflag" : "cmdmls_fromflag", "-1");
			return "";
		}
		case "chtsnd":
			get("chat").add(record("cmdcht_id", nextId(get("chat"), "cmdcht_id"), "cmdusr_id", userId, "cmdcht_text", decode(q.get("cmdcht_text")), "cmdcht_date", now));
			return "";
		case "usrjrn": {
			// Without cmdjrn_id a new entry, else the ended and deleted flags of one.
			Map<String, String> j = find(get("journal"), "cmdjrn_id", q.getOrDefault("cmdjrn_id", ""));
			if (j == null) {
				get("journal").add(record("cmdjrn_id", nextId(get("journal"), "cmdjrn_id"), "cmdjrt_id", q.get("cmdjrt_id"), "cmdjrn_date", q.get("cmdjrn_date"),
					"cmdjrn_summary", decode(q.get("cmdjrn_summary")), "cmdjrn_text", "", "cmdjrn_priority", q.get("cmdjrn_priority"),
					"cmdjrn_ended", "0", "cmdjrn_deleted", "0", "cmdusr_id", userId));
			} else {
				j.put("cmdjrn_ended", q.get("cmdjrn_ended"));
				j.put("cmdjrn_deleted", q.get("cmdjrn_deleted"));
			}
			return "";
		}
		case "repchg": return change("reports", "cmdmsg_", q, now);
		case "drwchg": return change("drawings", "cmddrw_", q, now);
		}
		return null;
	}

	/** Stores a report or drawing from the entry editor: a new one without id, else the changed one. */
	String change(String kind, String prefix, Map<String, String> q, String now) {
		Map<String, String> entry = find(get(kind), prefix + "id", q.get(prefix + "id"));
		if (entry == null) {
			entry = kind.equals("reports")
				? record("cmdmsg_id", nextId(get(kind), "cmdmsg_id"), "cmdmsg_date", now, "cmdmsg_priority", "0", "cmdmsg_ended", "0", "cmdmsg_files", "0", "cmdmsg_evaluation", "0")
				: record("cmddrw_id", nextId(get(kind), "cmddrw_id"), "cmddrw_type", "symbol", "cmddrw_status", "");
			get(kind).add(entry);
		}
		for (String field : new String[] {"title", "symbol", "coords"}) {
			entry.put(prefix + field, field.equals("title") ? decode(q.get(prefix + field)) : q.get(prefix + field));
		}
		if (kind.equals("reports")) entry.put("cmdmsg_updated", now);
		return "<" + prefix + "id>" + entry.get(prefix + "id") + "</" + prefix + "id>";
	}

	/** The files with their sizes, as the file list shows them. */
	String fileList() {
		List<Map<String, String>> files = new ArrayList<>();
		for (Map<String, String> file : get("files")) {
			Map<String, String> copy = new LinkedHashMap<>(file);
			copy.put("cmdfil_size", String.valueOf(new File(app.dataDir, "files/cmd/" + file.get("cmdfil_file")).length()));
			files.add(copy);
		}
		return entries(files);
	}

	/** The positions of the asked types ("usr,trk,rep,"): users and trackers with a position, and reports. */
	String positions(String types) {
		List<Map<String, String>> positions = new ArrayList<>();
		for (Map<String, String> u : types.contains("usr") ? get("users") : List.<Map<String, String>>of()) {
			if (!u.get("cmdmsg_coords").equals("")) {
				positions.add(position("usr", u.get("cmdusr_id"), "", "", (u.get("cmdusr_rank") + " " + u.get("cmdusr_lastname") + " " + u.get("cmdusr_firstname")).trim(), u.get("cmdusr_symbol"), u));
			}
		}
		for (Map<String, String> t : types.contains("trk") ? get("trackers") : List.<Map<String, String>>of()) {
			if (!t.get("cmdmsg_coords").equals("")) positions.add(position("trk", "", t.get("cmdtrk_id"), "", t.get("cmdtrk_title"), t.get("cmdtrk_symbol"), t));
		}
		for (Map<String, String> r : types.contains("rep") ? get("reports") : List.<Map<String, String>>of()) {
			positions.add(position("rep", "", "", r.get("cmdmsg_id"), r.get("cmdmsg_title"), r.get("cmdmsg_symbol"), r));
		}
		return entries(positions);
	}

	static Map<String, String> position(String type, String userId, String trackerId, String reportId, String title, String symbol, Map<String, String> source) {
		Map<String, String> position = record("msgpos_type", type, "cmdusr_id", userId, "cmdtrk_id", trackerId, "cmdmsg_id", reportId, "cmdmsg_title", title, "cmdmsg_symbol", symbol);
		for (String key : new String[] {"cmdmsg_coords", "cmdmsg_date", "cmdmsg_priority", "cmdmsg_ended", "cmdmsg_files", "cmdmsg_evaluation", "cmdmsg_updated"}) {
			position.put(key, source.getOrDefault(key, ""));
		}
		return position;
	}

	/** Each user's track since a date (yyyyMMddHHmmss), as "userId;lat,lng;lat,lng...". */
	String history(String types, String since) {
		Map<String, String> tracks = new LinkedHashMap<>();
		for (Map<String, String> p : types.contains("usr") ? get("positions") : List.<Map<String, String>>of()) {
			if (p.get("cmdmsg_date").compareTo(since) >= 0) {
				tracks.merge(p.get("cmdusr_id"), p.get("cmdusr_id") + ";" + p.get("cmdmsg_coords"), (a, b) -> a + b.substring(b.indexOf(';')));
			}
		}
		List<Map<String, String>> lines = new ArrayList<>();
		for (String track : tracks.values()) lines.add(record("msghis_type", "usr", "msghis_line", "", "msghis_coords", track));
		return entries(lines);
	}

	/** The QR code of the "code" parameter as a PNG (for an ad-hoc user to register with). */
	void qrcode(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			BitMatrix matrix = new QRCodeWriter().encode(ReplacementServer.params(exchange.getRequestURI().getRawQuery()).getOrDefault("code", ""), BarcodeFormat.QR_CODE, 300, 300);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		} catch (Exception e) {
			body = new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		ReplacementServer.send(exchange, body.length == 0 ? 404 : 200, body);
	}
}

// Replacement for the content part of the app's server (news, feedback, registration) and for the service-dates search
// that ScheduleActivity asks at the host of its setting schedule_server. News and service dates are loaded from
// stubs/data/news.xml and stubs/data/schedule.txt; feedback and registrations are kept as the app sends them.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import util.AppUtils;

public class ContentActions {

	/** The path of the service-dates search, as ScheduleActivity sends it after its host. */
	static final String SCHEDULE = "/content/vtg-internet/de/mein-militaerdienst/aufgebotsdaten/jcr:content/contentPar/wkdata.wkdownload.json";
	static final String[] NEWS_TAGS = {"newsid", "newsdate", "newstitle", "newstext", "newsimage_s", "newsimage_m", "newstype", "newslink"};

	final ReplacementServer server;
	public final List<Map<String, String>> news = new ArrayList<>();
	/** Service dates: title, start, end, place; dates as yyyy-MM-dd. */
	final List<String[]> schedule = new ArrayList<>();
	/** What the app sent with action=feedback and action=register, in order. */
	public final List<Map<String, String>> feedback = new ArrayList<>();
	public final List<Map<String, String>> registrations = new ArrayList<>();

	static ContentActions register(ReplacementServer server, HttpServer http) throws IOException {
		ContentActions content = new ContentActions(server);
		server.actions.put("news", content::news);
		server.actions.put("feedback", q -> content.store("feedback", content.feedback, q, "feedemail", "feedtext"));
		server.actions.put("register", q -> content.store("register", content.registrations, q, "regemail", "reglastname", "regfirstname"));
		http.createContext(SCHEDULE, content::schedule);
		return content;
	}

	ContentActions(ReplacementServer server) throws IOException {
		this.server = server;
		String data = Files.readString(new File(server.dataDir, "news.xml").toPath());
		for (String entry : data.split("<entry>")) {
			Map<String, String> item = new LinkedHashMap<>();
			for (String tag : NEWS_TAGS) item.put(tag, AppUtils.getTagValue(entry, tag));
			if (!item.get("newsid").equals("")) news.add(item);
		}
		int year = LocalDate.now().getYear();
		for (String[] f : GroupsActions.rows(server, "schedule.txt", 5)) {
			int y = year + Integer.parseInt(f[0]);
			schedule.add(new String[] {f[1], y + "-" + f[2], y + "-" + f[3], f[4]});
		}
	}

	/** The news entries; images are files of this server. */
	String news(Map<String, String> query) {
		StringBuilder reply = new StringBuilder("<news><status>1</status>");
		for (Map<String, String> item : news) {
			reply.append("<entry>");
			for (String tag : NEWS_TAGS) {
				String value = item.get(tag);
				if (tag.startsWith("newsimage") && !value.isEmpty()) value = server.url() + value;
				reply.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">");
			}
			reply.append("</entry>");
		}
		return reply.append("</news>").toString();
	}

	/** Keeps what the app sent; status 1 when the required fields are there. */
	String store(String action, List<Map<String, String>> into, Map<String, String> query, String... required) {
		for (String field : required) {
			if (query.getOrDefault(field, "").isEmpty()) return "<" + action + "><status>0</status></" + action + ">";
		}
		into.add(query);
		return "<" + action + "><status>1</status></" + action + ">";
	}

	/** Lines "title";"start";"end";"place" after a header, for the titles holding the query that start between from and until. */
	void schedule(HttpExchange exchange) throws IOException {
		Map<String, String> query = ReplacementServer.params(exchange.getRequestURI().getRawQuery());
		DateTimeFormatter swiss = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		LocalDate from = LocalDate.parse(query.get("from"), swiss);
		LocalDate until = LocalDate.parse(query.get("until"), swiss);
		String text = query.getOrDefault("query", "").toLowerCase();
		StringBuilder reply = new StringBuilder("\"Truppenkörper\";\"Beginn\";\"Ende\";\"Ort\"\r\n");
		for (String[] row : schedule) {
			LocalDate start = LocalDate.parse(row[1]);
			if (row[0].toLowerCase().contains(text) && !start.isBefore(from) && !start.isAfter(until)) {
				reply.append("\"").append(String.join("\";\"", row)).append("\"\r\n");
			}
		}
		ReplacementServer.send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}
}

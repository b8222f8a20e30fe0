// Replacement for the app's own server (which can't be had here): a small working server on the JDK's HTTP server.
// It answers the app's requests from state it keeps, loaded from the data files under stubs/data, and serves the
// images and files the replies link to (stubs/data/files). Tests start it in-process on a free loopback port;
// `mvn -B -ntp test-compile exec:java` starts it alone (README).
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplacementServer {

	/** The actions of iof.php ("&action=a,b"): each answers its own element, e.g. <news>...</news>. */
	final Map<String, Function<Map<String, String>, String>> actions = new LinkedHashMap<>();
	final File dataDir;
	/** The news, feedback, registrations and service dates the server keeps. */
	public final ContentActions content;
	/** While set, a file breaks off halfway, as when the connection drops during a download. */
	public volatile boolean cutDownloads;
	private final HttpServer http;

	public ReplacementServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		actions.put("ping", q -> "<ping><status>1</status></ping>");
		// each area of the app registers its actions here
		GroupsActions.register(this);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		CommandServer.register(this, http);
		content = ContentActions.register(this, http);
		http.start();
	}

	/** Starts the server on a free loopback port with the data under stubs/data. */
	public static ReplacementServer start() throws IOException {
		return new ReplacementServer(0, new File("stubs/data"));
	}

	/** The base URL of the server, ending in "/": what the app's setting app_server points at. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The query parameters, decoded as the app encodes them (spaces as '+'). */
	static Map<String, String> params(String query) {
		Map<String, String> params = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
		byte[] body;
		int status = 200;
		if (path.equals("/iof.php")) {
			StringBuilder reply = new StringBuilder("<iof>");
			for (String action : params.getOrDefault("action", "").split(",")) {
				Function<Map<String, String>, String> handler = actions.get(action);
				reply.append(handler == null ? "<" + action + "><status>0</status></" + action + ">" : handler.apply(params));
			}
			body = reply.append("</iof>").toString().getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(new File(dataDir, "files"), path);
			if (file.isFile() && file.getCanonicalPath().startsWith(new File(dataDir, "files").getCanonicalPath())) {
				body = Files.readAllBytes(file.toPath());
				if (cutDownloads) {
					cutOff(exchange, body);
				}
			} else {
				status = 404;
				body = new byte[0];
			}
		}
		send(exchange, status, body);
	}

	/** Sends half the body, chunked and without its last chunk, and breaks off: the client's read fails. */
	static void cutOff(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, 0);
		exchange.getResponseBody().write(body, 0, body.length / 2);
		exchange.getResponseBody().flush();
		throw new IOException("connection dropped");
	}

	/** Answers with status and body (none when empty). */
	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		ReplacementServer server = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/data"));
		System.out.println("Replacement server running at " + server.url() + " (set the app's app_server to it)");
	}
}

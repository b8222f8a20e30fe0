// Replacement for the app server's groups, group entries, tools and documents (the app's own server can't be had
// here; part of ReplacementServer). It keeps the lists loaded from stubs/data (groups.txt, group_entries.txt,
// tools.txt, docs.txt) and builds each reply from them. The data name the app's content host
// https://xml.vendor.example/: the tools payloads keep it (the app puts its server in its place), the other
// replies get this server's address. The tools payloads go out encoded with the app's ByteEncoder.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import util.ByteEncoder;

class GroupsActions {

	static final String HOST = "https://xml.vendor.example/";

	static void register(ReplacementServer server) throws IOException {
		List<String[]> groups = rows(server, "groups.txt", 5);
		List<String[]> entries = rows(server, "group_entries.txt", 6);
		List<String[]> tools = rows(server, "tools.txt", 9);
		List<String[]> docs = rows(server, "docs.txt", 4);

		// &grp_type=T: the groups of type T
		server.actions.put("groups", q -> {
			StringBuilder xml = new StringBuilder("<groups><status>1</status>");
			for (String[] g : groups) {
				if (g[0].equals(q.get("grp_type"))) {
					xml.append("<group><grp_id>" + g[1] + "</grp_id><grp_name>" + g[2] + "</grp_name><grp_nameshort>" + g[3]
							+ "</grp_nameshort><grp_image_l>" + g[4] + "</grp_image_l><grp_image_m>" + g[4] + "</grp_image_m><grp_image_s>"
							+ g[4] + "</grp_image_s></group>");
				}
			}
			return xml.append("</groups>").toString().replace(HOST, server.url());
		});

		// &grp_id=ID&grp_subid=SUB: the entries of group ID, or of its sub-group SUB (an entry of type group)
		server.actions.put("group", q -> {
			boolean known = groups.stream().anyMatch(g -> g[1].equals(q.get("grp_id")));
			StringBuilder xml = new StringBuilder("<group><status>" + (known ? 1 : 0) + "</status>");
			for (String[] e : entries) {
				if (e[0].equals(q.get("grp_id")) && e[1].equals(q.getOrDefault("grp_subid", ""))) {
					xml.append("<entry><id>" + e[2] + "</id><type>" + e[3] + "</type><title>" + e[4] + "</title>" + e[5] + "</entry>");
				}
			}
			return xml.append("</group>").toString().replace(HOST, server.url());
		});

		// &tl_type=ID[&coords=..]: tools list ID inside <ID>, each payload (tl_file) encoded
		server.actions.put("tools", q -> {
			String id = q.get("tl_type");
			StringBuilder xml = new StringBuilder();
			for (int i = 0; i < tools.size(); i++) {
				String[] t = tools.get(i);
				if (t[0].equals(id)) {
					xml.append("<entry><tl_id>" + i + "</tl_id><tl_section>" + t[1] + "</tl_section><tl_flags>" + t[2] + "</tl_flags><tl_title>"
							+ t[3] + "</tl_title><tl_subtitle>" + t[4] + "</tl_subtitle><tl_preview>" + t[5] + "</tl_preview><tl_banner>" + t[6]
							+ "</tl_banner><tl_banner_size>" + t[7] + "</tl_banner_size><tl_file>"
							+ ByteEncoder.encode(t[8].getBytes(StandardCharsets.UTF_8)) + "</tl_file></entry>");
				}
			}
			return xml.length() == 0 ? "<tools><status>0</status></tools>" : "<tools><status>1</status><" + id + ">" + xml + "</" + id + "></tools>";
		});

		// the documents; a document with a file has the file's size
		server.actions.put("docs", q -> {
			StringBuilder xml = new StringBuilder("<docs><status>1</status>");
			for (int i = 0; i < docs.size(); i++) {
				String[] d = docs.get(i);
				String size = d[1].isEmpty() ? "" : String.valueOf(new File(server.dataDir, "files/" + d[3].replace(HOST, "")).length());
				xml.append("<doc><doc_id>" + (i + 1) + "</doc_id><doc_title>" + d[0] + "</doc_title><doc_file>" + d[1] + "</doc_file><doc_info>"
						+ d[2] + "</doc_info><doc_size>" + size + "</doc_size><doc_link>" + d[3] + "</doc_link></doc>");
			}
			return xml.append("</docs>").toString().replace(HOST, server.url());
		});
	}

	/** The lines of a data file split on ';' into n fields (the last keeps its ';'), without blank and # lines. */
	static List<String[]> rows(ReplacementServer server, String name, int n) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(server.dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split(";", n));
			}
		}
		return rows;
	}
}

package util;

/**
 * Escapes plain text for the HTML entry page; line breaks are left as they are.
 */
public class HtmlText {
	public static String toHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

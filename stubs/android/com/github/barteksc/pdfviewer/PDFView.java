// Stand-in for the PDF viewer library's PDFView for this app: reads the document and counts its pages; draws only a placeholder.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

	/** A page object; "/Type /Pages" is the page tree and does not count. */
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int pageCount;
	private int currentPage;

	public PDFView(Context context, AttributeSet set) {
		super(context, set);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
	}

	public Configurator fromUri(Uri uri) {
		return new Configurator(uri, null);
	}

	public Configurator fromStream(InputStream stream) {
		return new Configurator(null, stream);
	}

	/** Page objects found by the last load(); 0 before, or when they sit in compressed streams. */
	public int getPageCount() {
		return pageCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText("PDF " + (currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
	}

	public class Configurator {
		private final Uri uri;
		private final InputStream stream;
		private int defaultPage;

		private Configurator(Uri uri, InputStream stream) {
			this.uri = uri;
			this.stream = stream;
		}

		public Configurator defaultPage(int defaultPage) {
			this.defaultPage = defaultPage;
			return this;
		}

		public Configurator enableAnnotationRendering(boolean annotationRendering) {
			return this;
		}

		/** Space between pages in dp. */
		public Configurator spacing(int spacing) {
			return this;
		}

		/** Reads the whole document; a failure is logged and leaves no pages. */
		public void load() {
			pageCount = 0;
			try (InputStream in = uri != null ? getContext().getContentResolver().openInputStream(uri) : stream) {
				Matcher page = PAGE.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
				while (page.find()) {
					pageCount++;
				}
			} catch (IOException e) {
				Log.e("PDFView", "load pdf error", e);
			}
			currentPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
			invalidate();
		}
	}
}

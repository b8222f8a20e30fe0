/*
 * Displays a PDF from one of three sources in the launching intent: an http(s) URL, a content URI
 * or a raw resource id. The sources are checked in that order, and the first one present wins. A
 * URL first needs both network permissions. The stream is then opened on a worker thread and
 * passed to loadStream on the UI thread. URI and resource sources are loaded directly in onCreate.
 * If no source is present, or the URL cannot be opened, the loading container stays visible and no
 * document is shown.
 */
package ch.quanorex.android.iof;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PDFActivity extends Activity {

	/**
	 * Empty defaults let onCreate tell which source was supplied, by comparing with "" or checking
	 * that resId is not 0.
	 */
	String title = "";
	String url = "";
    String uri = "";
    int resId = 0;
    PDFView pdfView;
	LinearLayout container;
    ProgressBar progressBar;


    /**
     * Returns true only when both permissions are already granted. Otherwise it requests the
     * missing ones with request code 100 and returns false, and onCreate then skips the URL load.
     */
    boolean checkPermissions() {
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (result1 == PackageManager.PERMISSION_GRANTED) { } else listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (result2 == PackageManager.PERMISSION_GRANTED) { } else listPermissionsNeeded.add(Manifest.permission.INTERNET);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),100);
            return false;
        }
        return true;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_pdf);
	    getActionBar().setDisplayHomeAsUpEnabled(true);

	    Intent msgIntent = getIntent();
	    title = msgIntent.getStringExtra("ch.quanorex.android.iof.PDF_TITLE");
	    setTitle(title);
		if (msgIntent.hasExtra("ch.quanorex.android.iof.PDF_URL")) {
			url = msgIntent.getStringExtra("ch.quanorex.android.iof.PDF_URL");
		}
        if (msgIntent.hasExtra("ch.quanorex.android.iof.PDF_URI")) {
            uri = msgIntent.getStringExtra("ch.quanorex.android.iof.PDF_URI");
        }
		if (msgIntent.hasExtra("ch.quanorex.android.iof.PDF_RES")) {
			resId = msgIntent.getIntExtra("ch.quanorex.android.iof.PDF_RES", 0);
		}

        pdfView = findViewById(R.id.pdfView);
        container = findViewById(R.id.container_loading);
        progressBar = findViewById(R.id.progressbar_loading);
        // startsWith("http") accepts both http and https addresses.
        if (!url.equals("") && url.startsWith("http")) {
	        // Permissions verifizieren bzw. nachfordern
			if (checkPermissions()) {
				// The connection is opened on a worker thread; the document is then loaded from it.
				new Thread(new Runnable() {
					public void run() {
						try {
							// openStream blocks on the network, so it runs on the worker thread.
							// If it throws an IOException, nothing is loaded.
							final InputStream inputStream = new URL(url).openStream();
							// loadStream changes views, so it has to run on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									loadStream(inputStream);
								}
							});
						} catch (IOException e) {
						}
					}
				}).start();
			}
		}
        else if (!uri.equals("")) {

            // The loading container is hidden before the URI is handed to the viewer.
            container.setVisibility(View.GONE);
            pdfView.fromUri(Uri.parse(uri))
                    .defaultPage(0)
                    .enableAnnotationRendering(true)
                    .spacing(10)
                    .load();

        }
        else if (resId != 0) {

            // The raw resource is opened right away on the UI thread. An id of 0 means no resource
            // was given.
            InputStream inputStream = this.getResources().openRawResource(resId);
            loadStream(inputStream);

        }
        
    }

    /** Hides the loading container and shows the document read from the stream. */
    void loadStream(InputStream inputStream) {
        container.setVisibility(View.GONE);
        pdfView.fromStream(inputStream)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .spacing(10)
                .load();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pdf, menu);
        return true;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
        }
    	return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}

	// invoked when the activity may be temporarily destroyed, save the instance state here
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

}

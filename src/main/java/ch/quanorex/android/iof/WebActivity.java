/*
 * Shows a web page inside the app for a URL and title passed in the launching intent. An options
 * string from the intent decides whether an address bar and back and forward buttons appear. The
 * buttons call backAction and forwardAction, and openAction hands the address field's text to an
 * external browser.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

public class WebActivity extends Activity {
    WebView webView;
    String url = "";
    String title = "";
    String options = "";
    EditText addressField;

    public void backAction(View view) {
        webView.goBack();
    }

    public void forwardAction(View view) {
        webView.goForward();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        url = i.getStringExtra("ch.quanorex.android.iof.WEBURL");
        title = i.getStringExtra("ch.quanorex.android.iof.WEBTITLE");
        setTitle(title);
        options = i.getStringExtra("ch.quanorex.android.iof.WEBOPTIONS");

        webView = findViewById(R.id.webView);
        WebChromeClient wcc = new WebChromeClient();
        webView.setWebChromeClient(wcc);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        // Clearing the cache makes the page load from the network rather than from stored copies.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        LinearLayout addressLayout = findViewById(R.id.webAddressLayout);
        addressField = findViewById(R.id.webAddressField);
        addressField.setText(url);

        LinearLayout buttonsLayout = findViewById(R.id.webButtonsLayout);
        // The options extra must be non-null, and it is matched by substring. "none" hides both
        // bars, an empty string shows both, and otherwise "url" and "buttons" each show their own
        // bar; for example, "url" alone shows only the address bar.
        if (options.indexOf("none") >= 0) {
            addressLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        } else {
            if (options.equals("") || options.indexOf("url") >= 0)
                addressLayout.setVisibility(View.VISIBLE);
            else
                addressLayout.setVisibility(View.GONE);
            if (options.equals("") || options.indexOf("buttons") >= 0)
                buttonsLayout.setVisibility(View.VISIBLE);
            else
                buttonsLayout.setVisibility(View.GONE);
        }

        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web, menu);
        return true;
    }

    public void openAction(View view) {
        // Opens the address field's current text, which the user may have edited, and not
        // necessarily the page the WebView shows.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addressField.getText().toString()));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(browserIntent);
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
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves nothing extra; a recreated activity loads the intent's URL again in onCreate.
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}

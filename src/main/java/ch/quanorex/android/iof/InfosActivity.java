/*
 * Shows a three-tab info screen, opens outside web and store pages from button taps, and sends
 * feedback and registration forms to the server. onCreate reads the server URL from the launching
 * intent. sendFeedback and sendRegister both build their requests on that URL, so onCreate must
 * run before either handler is used. Each sender first checks its required fields and then appends
 * encoded parameters. It fetches the reply on a worker thread through AppUtils.downloadString and
 * shows a success or failure dialog on the UI thread. Which dialog appears depends on whether the
 * reply contains a status of 1.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

public class InfosActivity extends Activity {

    /**
     * Base request URL from the launching intent. Every request appends "&action=..." and further
     * parameters to it with '&', so the value is used as if it already holds a query string.
     */
    String serverUrl = "";
    /**
     * Kept as a field because the tab-change listener needs its window token after onCreate has
     * returned.
     */
    TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infos);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // App-Parameter auslesen
        Intent msgIntent = getIntent();
        serverUrl = msgIntent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");

        // Populate Infos tab host
        tabHost = findViewById(android.R.id.tabhost);
        // setup() has to run before addTab when the TabHost is looked up by id instead of being
        // hosted by a TabActivity.
        tabHost.setup();
        // Each of the three tabs shows a view already in the layout (tab1 to tab3) and is labelled
        // from a string resource. The "tagN" names serve only as tab ids.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
        spec1.setContent(R.id.tab1);
        spec1.setIndicator(getString(R.string.infos_tab1));
        tabHost.addTab(spec1);
        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator(getString(R.string.infos_tab2));
        tabHost.addTab(spec2);
        TabHost.TabSpec spec3 = tabHost.newTabSpec("tag3");
        spec3.setContent(R.id.tab3);
        spec3.setIndicator(getString(R.string.infos_tab3));
        tabHost.addTab(spec3);

        // Change text color (to white)
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#ffffff"));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Hide software keyboard when changing tabs
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Without this, leaving a tab with an open form field would keep the keyboard on
                // screen over the next tab.
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
            }
        });
    	
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.infos, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the action-bar home/up item is handled here, and it closes the screen. Every other
    	// item falls through to the default handling.
    	switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the tapped button to a link, choosing the link set by the running app's package name,
     * so one class serves several packages. For the three named packages, button1 opens the store
     * listing of the running package itself. For any other package it opens a fixed package id.
     * Button4 points to a page specific to each app. A view whose id matches no case leaves uri
     * empty.
     */
    public void openLinks(View v) {
        String uri = "";
        if (getApplicationInfo().packageName.equals("ch.quanorex.android.isdt")) {
            switch (v.getId()) {
                case R.id.button1: uri = "market://details?id="+getApplicationInfo().packageName; break;
                case R.id.button2: uri = "http://www.quanorex.ch"; break;
                case R.id.button3: uri = "http://www.facebook.com/iOfApp"; break;
                case R.id.button4: uri = "http://www.quanorex.ch/isdt"; break;
                case R.id.button5: uri = "http://twitter.com/iOfApp"; break;
                case R.id.button6: uri = "http://www.youtube.com/user/iOfApp"; break;
            }
        }
        else if (getApplicationInfo().packageName.equals("ch.quanorex.android.cmd")) {
            switch (v.getId()) {
                case R.id.button1: uri = "market://details?id="+getApplicationInfo().packageName; break;
                case R.id.button2: uri = "http://www.quanorex.ch"; break;
                case R.id.button3: uri = "http://www.facebook.com/iOfApp"; break;
                case R.id.button4: uri = "http://www.quanorex.ch/cmd"; break;
                case R.id.button5: uri = "http://twitter.com/iOfApp"; break;
                case R.id.button6: uri = "http://www.youtube.com/user/iOfApp"; break;
            }
        }
        else if (getApplicationInfo().packageName.equals("ch.quanorex.android.izs")) {
            switch (v.getId()) {
                case R.id.button1: uri = "market://details?id="+getApplicationInfo().packageName; break;
                case R.id.button2: uri = "http://www.quanorex.ch"; break;
                case R.id.button3: uri = "http://www.facebook.com/iOfApp"; break;
                case R.id.button4: uri = "http://www.quanorex.ch/izs"; break;
                case R.id.button5: uri = "http://twitter.com/iOfApp"; break;
                case R.id.button6: uri = "http://www.youtube.com/user/iOfApp"; break;
            }
        }
        else {
            switch (v.getId()) {
                case R.id.button1: uri = "market://details?id=ch.quanorex.android.iof"; break;
                case R.id.button2: uri = "http://www.quanorex.ch"; break;
                case R.id.button3: uri = "http://www.facebook.com/iOfApp"; break;
                case R.id.button4: uri = "http://www.quanorex.ch/iof"; break;
                case R.id.button5: uri = "http://twitter.com/iOfApp"; break;
                case R.id.button6: uri = "http://www.youtube.com/user/iOfApp"; break;
            }
        }
        // An empty uri means the view id matched no case, so no intent is started.
        // CATEGORY_BROWSABLE limits the targets to activities that can be opened from a link.
        if (uri.length()>0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    /**
     * Opens the same home page whichever view was tapped.
     */
    public void quanorexOpen(View v) {
        String uri = "http://www.quanorex.ch";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }

    /**
     * Both fields must be non-empty. A message of only spaces passes because the check only
     * compares with "". The resulting request is serverUrl +
     * "&action=feedback&feedemail=...&feedtext=...". The email is only URL-encoded. The text is
     * HTML-escaped, flattened to one line and then URL-encoded.
     */
    public void sendFeedback(View v) {
    	EditText feedEmail = findViewById(R.id.feed_email);
    	EditText feedText = findViewById(R.id.feed_text);
    	if (feedEmail.getText().toString().equals("") || (feedText.getText().toString().equals(""))) {
        	// Meldung: nicht alle Felder ausgefüllt
    	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(getString(R.string.infos_feedback));
    		alert.setMessage(getString(R.string.err_fields));
    		alert.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
    			@Override
   				public void onClick(DialogInterface dialog, int which) { }
    		});
    		AlertDialog dialog = alert.create();
    		dialog.show();
    	} else {
            String requestUrl = "";
        	requestUrl = requestUrl + serverUrl + "&action=feedback";
        	requestUrl = requestUrl + "&feedemail=" + Uri.encode(feedEmail.getText().toString());
            // Escaping runs before URL encoding so the '&' and ';' of each entity get
            // percent-encoded too. For example, "a<b" becomes "a&lt;b" and then "a%26lt%3Bb".
            String plainStr = android.text.TextUtils.htmlEncode(feedText.getText().toString());	// HTML/XML-Sonderzeichen maskieren
            // Line breaks become spaces so the text travels as one line. For example,
            // "hi\r\nthere" becomes "hi  there" with two spaces.
            plainStr = plainStr.replace("\n", " ").replace("\r", " ");
            plainStr = Uri.encode(plainStr);	// Fuer die URL kodieren
	    	requestUrl = requestUrl + "&feedtext=" + plainStr;

	    	// Sent on a worker thread; the answer is shown on the UI thread while the screen is open.
	    	final String sendurl = requestUrl;
	    	new Thread(new Runnable() { public void run() {
	    	// The network call stays off the UI thread, where Android would reject it with
	    	// NetworkOnMainThreadException.
	    	final String sendres = AppUtils.downloadString(sendurl);
	    	runOnUiThread(new Runnable() { public void run() { if (isFinishing()) return;
	    	// Success is recognised only by this literal substring. Any other reply gives the
	    	// failure dialog.
	    	if (sendres.contains("<status>1</status>")) {
	    		// Meldung: Uebertragung erfolgreich
	    	    AlertDialog.Builder alert = new AlertDialog.Builder(InfosActivity.this);
	    		alert.setTitle(getString(R.string.infos_feedback));
	    		alert.setMessage(getString(R.string.feed_thanks));
	    		alert.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
	    			@Override
	   				public void onClick(DialogInterface dialog, int which) { }
	    		});
	    		AlertDialog dialog = alert.create();
	    		dialog.show();
	    	} else {
	        	// Meldung: Uebertragung fehlgeschlagen
	    	    AlertDialog.Builder alert = new AlertDialog.Builder(InfosActivity.this);
	    		alert.setTitle(getString(R.string.infos_feedback));
	    		alert.setMessage(getString(R.string.err_update));
	    		alert.setNeutralButton("Schliessen", new DialogInterface.OnClickListener() {
	    			@Override
	   				public void onClick(DialogInterface dialog, int which) { }
	    		});
	    		AlertDialog dialog = alert.create();
	    		dialog.show();
	    	}
	    	}}); }}).start();
    	}
    }

    /**
     * Email, last name and first name are required, while rank may be empty and then goes out as
     * "&regrank=" with no value. Parameters are appended in the order regemail, regrank,
     * reglastname, regfirstname. Only the email skips HTML escaping.
     */
    public void sendRegister(View v) {

        EditText regEmail = findViewById(R.id.reg_email);
        EditText regRank = findViewById(R.id.reg_rank);
        EditText regLastName = findViewById(R.id.reg_lastname);
        EditText regFirstName = findViewById(R.id.reg_firstname);

        if (regEmail.getText().toString().equals("") || (regLastName.getText().toString().equals("")) || (regFirstName.getText().toString().equals(""))) {
            // Meldung: nicht alle Felder ausgefüllt
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.infos_feedback));
            alert.setMessage(getString(R.string.err_fields));
            alert.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        } else {
            String requestUrl = "";
            requestUrl = requestUrl + serverUrl + "&action=register";
            requestUrl = requestUrl + "&regemail=" + Uri.encode(regEmail.getText().toString());
            // Each name field goes through the same three steps as the feedback text. For example,
            // "O'Neil" becomes "O&#39;Neil" after htmlEncode. Uri.encode then turns it into
            // "O%26%2339%3BNeil", because '&', '#' and ';' are percent-encoded while the digits
            // stay as they are.
            String plainStr = android.text.TextUtils.htmlEncode(regRank.getText().toString());	// HTML/XML-Sonderzeichen maskieren
            plainStr = plainStr.replace("\n", " ").replace("\r", " ");
            plainStr = Uri.encode(plainStr);	// Fuer die URL kodieren
            requestUrl = requestUrl + "&regrank=" + plainStr;
            plainStr = android.text.TextUtils.htmlEncode(regLastName.getText().toString());	// HTML/XML-Sonderzeichen maskieren
            plainStr = plainStr.replace("\n", " ").replace("\r", " ");
            plainStr = Uri.encode(plainStr);	// Fuer die URL kodieren
            requestUrl = requestUrl + "&reglastname=" + plainStr;
            plainStr = android.text.TextUtils.htmlEncode(regFirstName.getText().toString());	// HTML/XML-Sonderzeichen maskieren
            plainStr = plainStr.replace("\n", " ").replace("\r", " ");
            plainStr = Uri.encode(plainStr);	// Fuer die URL kodieren
            requestUrl = requestUrl + "&regfirstname=" + plainStr;

            // Sent on a worker thread; the answer is shown on the UI thread while the screen is open.
            final String sendurl = requestUrl;
            new Thread(new Runnable() { public void run() {
            final String sendres = AppUtils.downloadString(sendurl);
            runOnUiThread(new Runnable() { public void run() { if (isFinishing()) return;
            // The reply is judged as in sendFeedback, and only the success message differs.
            if (sendres.contains("<status>1</status>")) {
                // Meldung: Registrierung erfolgreich
                AlertDialog.Builder alert = new AlertDialog.Builder(InfosActivity.this);
                alert.setTitle(getString(R.string.infos_feedback));
                alert.setMessage(getString(R.string.reg_thanks));
                alert.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            } else {
                // Meldung: Uebertragung fehlgeschlagen
                AlertDialog.Builder alert = new AlertDialog.Builder(InfosActivity.this);
                alert.setTitle(getString(R.string.infos_feedback));
                alert.setMessage(getString(R.string.err_update));
                alert.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
            }}); }}).start();
        }
    }

}

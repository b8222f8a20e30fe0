/*
 * Lists news titles, fetches them from the server at most once per calendar day or whenever no
 * entry is loaded, and opens a tapped entry as HTML in EntryActivity. The eight lists are static
 * and parallel: index i in each describes the same entry, and all instances of the screen share
 * them. onStart decides whether to refresh. refreshNews shows a progress dialog and runs fetchNews
 * on a worker thread. fetchNews parses the reply into fresh lists, stores the fetch day in the
 * default shared preferences and swaps the lists in on the UI thread. The handler then notifies
 * the adapter and closes the dialog. onSaveInstanceState and onCreate carry the lists across a
 * process restart.
 */
package ch.quanorex.android.iof;

import util.HtmlText;
import util.AppUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NewsActivity extends Activity {

    /**
     * Base request URL from the launching intent. fetchNews appends its action to it, and the tap
     * handler forwards it to EntryActivity.
     */
    String serverUrl = "";

	/**
	 * The size of newsIds is the number of real entries. newsTitles, newsDates and newsImages can
	 * hold one extra placeholder while newsIds stays empty.
	 */
	static ArrayList<String> newsIds = new ArrayList<String>();
	static ArrayList<String> newsDates = new ArrayList<String>();
	static ArrayList<String> newsTitles = new ArrayList<String>();
	static ArrayList<String> newsTexts = new ArrayList<String>();
    static ArrayList<String> newsThumbs = new ArrayList<String>();
    static ArrayList<String> newsImages = new ArrayList<String>();
	static ArrayList<String> newsTypes = new ArrayList<String>();
	static ArrayList<String> newsLinks = new ArrayList<String>();

    /**
     * Stays null until the first refresh. The completion callback checks it before dismissing.
     */
    private ProgressDialog progressDialog = null;

    void refreshNews() {
        // When offline nothing happens: no dialog is shown and the lists keep their content.
        if (AppUtils.isOnline(getApplicationContext()) == true) {
            // The last two arguments make the dialog indeterminate and cancelable, so the user can
            // close it with back while the fetch keeps running.
            this.progressDialog = ProgressDialog.show(NewsActivity.this, null, "Wird geladen...", true, true);
            // Neuer Thread zum Laden, Handler fuer die Aktualisierung im UI-Thread
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fetchNews();
                    // Post code back to the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            // Close progressDialog
                            if (NewsActivity.this != null) {
                                if (NewsActivity.this.progressDialog != null) {
                                    if (NewsActivity.this.progressDialog.getWindow() != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Runs on the worker thread. It fills new lists and hands them over on the UI thread, so a
     * failed fetch leaves only the placeholder.
     */
    void fetchNews() {

        // These locals shadow the static fields of the same names. Inside this method, unqualified
        // names are the new lists, and the static ones are reached only through the NewsActivity
        // prefix.
        final ArrayList<String> newsIds = new ArrayList<String>(), newsDates = new ArrayList<String>(), newsTitles = new ArrayList<String>(), newsTexts = new ArrayList<String>();
        final ArrayList<String> newsThumbs = new ArrayList<String>(), newsImages = new ArrayList<String>(), newsTypes = new ArrayList<String>(), newsLinks = new ArrayList<String>();
        // One request asks for both the ping and news actions. Only the first <news> section of
        // the reply is used.
        String response = AppUtils.downloadString(serverUrl+"&action=ping,news");

        // The closing tag must come after the opening one. The first substring starts the text at
        // "<news>". The second drops those 6 characters and everything from "</news>" on, leaving
        // only the inner content.
        if (response.indexOf("<news>") >= 0 && response.indexOf("</news>") > response.indexOf("<news>")) {
            response = response.substring(response.indexOf("<news>"));
            response = response.substring(6, response.indexOf("</news>"));
            if (response.contains("<status>1</status>")) {
                // Element 0 of the split is whatever comes before the first <entry>, such as the
                // status tag, so the loop starts at 1. All eight fields are read for every entry,
                // which keeps the lists the same length.
                String[] entries = response.split("<entry>");
                for(int c = 1; c < entries.length; c++) {
                    newsIds.add(AppUtils.getTagValue(entries[c], "newsid"));
                    newsDates.add(AppUtils.getTagValue(entries[c], "newsdate"));
                    newsTitles.add(AppUtils.getTagValue(entries[c], "newstitle"));
                    newsTexts.add(AppUtils.getTagValue(entries[c], "newstext"));
                    newsThumbs.add(AppUtils.getTagValue(entries[c], "newsimage_s"));
                    newsImages.add(AppUtils.getTagValue(entries[c], "newsimage_m"));
                    newsTypes.add(AppUtils.getTagValue(entries[c], "newstype"));
                    newsLinks.add(AppUtils.getTagValue(entries[c], "newslink"));
                }
            }
        }
        // The placeholder goes into titles, dates and images (an empty one). newsIds stays empty, so taps are
        // ignored and the next onStart fetches again. Removing the stored day also forces that
        // refetch.
        if (newsIds.isEmpty()) {

            newsTitles.add("Derzeit keine Neuigkeiten verfügbar. Bitte prüfen Sie Ihre Netzwerkverbindung.");
            // The placeholder date is today in yyyyMMdd form, the same form the tap handler slices
            // into day, month and year.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
            String curDate = sdf.format(Calendar.getInstance().getTime()); // current date
            newsDates.add(curDate);
            newsImages.add("");

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NewsActivity.this);
            SharedPreferences.Editor editor = settings.edit();
            // main_newsupdate is cleared here too, but this class never reads it. commit writes
            // synchronously, which is fine here because fetchNews runs on the worker thread.
            editor.remove("news_newsupdate");
            editor.remove("main_newsupdate");
            editor.commit();

        } else {

            SimpleDateFormat sdfStore = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
            String curDate = sdfStore.format(Calendar.getInstance().getTime()); // current date
            // yyyyMMdd is fixed-width, so comparing these integers orders days the same way as the
            // calendar. onStart relies on this.
            int curDateInt = Integer.parseInt(curDate);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NewsActivity.this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("news_newsupdate", curDateInt);
            editor.remove("main_newsupdate");
            editor.commit();

        }
        // The adapter holds newsTitles itself, so that list is refilled; the others are replaced.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Because the swap runs on the UI thread, the tap handler never sees the lists
                // halfway through an update.
                NewsActivity.newsIds = newsIds; NewsActivity.newsDates = newsDates; NewsActivity.newsTexts = newsTexts; NewsActivity.newsThumbs = newsThumbs;
                NewsActivity.newsImages = newsImages; NewsActivity.newsTypes = newsTypes; NewsActivity.newsLinks = newsLinks;
                NewsActivity.newsTitles.clear(); NewsActivity.newsTitles.addAll(newsTitles);
            }
        });
    }

	/**
	 * Built in onCreate around the static newsTitles list. refreshNews needs it, and onStart only
	 * runs after onCreate.
	 */
	NewsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // App-Parameter auslesen
        Intent msgIntent = getIntent();
        serverUrl = msgIntent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");

        // Restored lists replace the static ones only when the bundle holds the "newsid" key. The
        // adapter is created afterwards, so it wraps the restored titles.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("newsid")) {
            	newsIds = savedInstanceState.getStringArrayList("newsid"); newsDates = savedInstanceState.getStringArrayList("newsdate"); newsTitles = savedInstanceState.getStringArrayList("newstitle"); newsTexts = savedInstanceState.getStringArrayList("newstext");
                newsThumbs = savedInstanceState.getStringArrayList("newsthumb"); newsImages = savedInstanceState.getStringArrayList("newsimage"); newsTypes = savedInstanceState.getStringArrayList("newstype"); newsLinks = savedInstanceState.getStringArrayList("newslink");
            }
        }

        // load available news into ListView
		adapter = new NewsAdapter(this, newsTitles);
        ListView newslist = findViewById(R.id.news_list);
        newslist.setAdapter(adapter);
        // Add adapter tap handler (leading to a single news entry in another activity):
        newslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Taps at positions without an id are ignored, such as the offline placeholder.
                if (newsIds.size() > position) {
                    // News-Inhalte sammeln
                    String html = "";
                    // Rewrites the stored yyyyMMdd date as dd.MM.yyyy from fixed character
                    // positions, so the date needs at least 8 characters.
                    html = html + newsDates.get(position).substring(6,8)+"."+newsDates.get(position).substring(4,6)+"."+newsDates.get(position).substring(0,4)+"<br>";
                    html = html + "<DIV STYLE=\"height:5px; width:100%%;\"></DIV>";
                    html = html + "<span class=\"textlarge\"><b>"+ HtmlText.toHtml(newsTitles.get(position))+"</b></span><br>";
                    // The medium image is added only when the entry has one.
                    if (newsImages.get(position).length()>0) html = html + "<IMG SRC=\""+newsImages.get(position)+"\" BORDER=0 VSPACE=10 STYLE=\"max-width:90%%; max-height:250px;\"><br>";
                    // "\r\n" is replaced before a lone "\r", so a Windows line break turns into
                    // one <br> instead of two.
                    html = html + HtmlText.toHtml(newsTexts.get(position)).replace("\r\n", "<br>").replace("\r", "<br>");
                    String weblink = "";
                    // Only entries of type "web" pass their link, wrapped in <link> tags in the
                    // options extra. All other types send empty options.
                    if (newsTypes.get(position).equals("web")) weblink = "<link>"+newsLinks.get(position)+"</link>";
                	// News-Inhalt in Intent an EntryActivity uebergeben
					Intent intent = new Intent(NewsActivity.this, EntryActivity.class);
                    intent.putExtra("ch.quanorex.android.iof.APPIOFURL",serverUrl);
					intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE","news");
                    intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE",newsTitles.get(position));
					intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER","");
					intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT",html);
					intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS",weblink);
					startActivity(intent);
                }
            }
        });

        }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	        case R.id.news_refresh:
	        	refreshNews();
	        	return true;
	        case android.R.id.home:
	            finish();
	            return true;
        }
    	return super.onOptionsItemSelected(item);
    }
	    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putStringArrayList("newsid", newsIds);
        outState.putStringArrayList("newsdate", newsDates);
        outState.putStringArrayList("newstitle", newsTitles);
        outState.putStringArrayList("newstext", newsTexts);
        outState.putStringArrayList("newsthumb", newsThumbs);
        outState.putStringArrayList("newsimage", newsImages);
        outState.putStringArrayList("newstype", newsTypes);
        outState.putStringArrayList("newslink", newsLinks);
	}

	@Override
	protected void onStart() {
        super.onStart();

        // Update if last update was on any day before today
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(NewsActivity.this);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
        String curDate = sdf.format(Calendar.getInstance().getTime()); // current date
        // A refresh starts when no entry is loaded, when no fetch day is stored, or when the
        // stored day is before today. A missing key reads as 0. onStart runs on every return to
        // the screen, so a filled list is fetched at most once per day unless the user refreshes
        // from the menu.
        if (newsIds.isEmpty())	refreshNews();
        else if (!settings.contains("news_newsupdate"))	refreshNews();
        else if (settings.contains("news_newsupdate") && settings.getInt("news_newsupdate", 0) < Integer.parseInt(curDate)) refreshNews();
    }

}

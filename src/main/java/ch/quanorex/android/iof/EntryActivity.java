/*
 * Shows one entry passed in through intent extras: the header and content are wrapped into an HTML
 * page in a WebView, and a row of buttons is enabled or dimmed according to the tags found in
 * entryOptions. Each button handler reads its tag again and starts another activity: map,
 * calendar, dialer, mail, web page, media player, file viewer or share chooser. Files live in
 * MainActivity.getDocumentDir(). A missing file is fetched on a background thread by prepareFile
 * and downloadFile, and the result is handed back to the UI thread, which updates the buttons and
 * reopens it through fileAction.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

public class EntryActivity extends Activity {
	/**
	 * Created in prepareFile and dismissed by the callback that prepareFile posts once the
	 * download has finished.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * These fields are filled from intent extras in onCreate; fileAction forwards all but
	 * entryHeader unchanged to PlayerActivity.
	 */
	String appIofUrl = "";
	String entryType = "";
	String entryTitle = "";
	String entryHeader = "";
	String entryContent = "";
	/**
	 * Tagged option string read by key with AppUtils.getTagValue; the keys used here are file,
	 * filelink, link, email, phone, datestart, dateend and coords, and an empty value disables the
	 * matching button.
	 */
	String entryOptions = "";
	String groupsType = "";
	String groupsName = "";
	String groupsId = "";
	String toolsId = "";
	String toolsName = "";
	String toolsTool = "";
	String toolsFlags = "";
	String toolsFile = "";
	String toolsTemp = "";
	String locationLla = "";

	// Coordinates conversion Swiss to WGS84
	public double swissToLatitude(double xa, double ya) {
		// Easting and northing are shifted and divided by a million before the polynomial; at the
		// point 600000/200000 both x and y are 0.
		double x = (xa - 600000) / 1000000d;
		double y = (ya - 200000) / 1000000d;
		double lat = 16.9023892d + (3.238272d * y) - (0.270978d * Math.pow(x, 2)) - (0.002528d * Math.pow(y, 2))
				- (0.0447d * Math.pow(x, 2) * y) - (0.0140d * Math.pow(y, 3));
		// The polynomial result is scaled by 100/36 to give degrees; at x = y = 0 this is
		// 16.9023892 * 100 / 36, about 46.9511.
		return lat * 100 / 36d;
	}

	public double swissToLongitude(double xa, double ya) {
		double x = (xa - 600000) / 1000000d;
		double y = (ya - 200000) / 1000000d;
		double lng = 2.6779094d + (4.728982d * x) + (0.791484d * x * y) + (0.1306d * x * Math.pow(y, 2))
				- (0.0436d * Math.pow(x, 3));
		// Same scaling as for latitude; at x = y = 0 this gives 2.6779094 * 100 / 36, about
		// 7.4386.
		return lng * 100 / 36d;
	}


	// Handler methods for Coords
	public void coordsAction(View view) {
		// The coords tag is either one "x/y" pair, which is converted here, or any other text,
		// which is put into the geo URI unchanged.
		String coords = AppUtils.getTagValue(entryOptions, "coords");
		// If Swiss CH-1903 coordinates
		if (AppUtils.countOccurrences(coords, "/") == 1) {
			String[] pp = coords.split("/");
			double lat = swissToLatitude(Double.parseDouble(pp[0]), Double.parseDouble(pp[1]));
			double lng = swissToLongitude(Double.parseDouble(pp[0]), Double.parseDouble(pp[1]));
			// For example "600000/200000" becomes about "46.9511,7.4386"; the first value is taken
			// as x and the second as y.
			coords = String.valueOf(lat) + "," + String.valueOf(lng);
		}
		// The same pair goes in both the geo path and the q query, so the map app centres on the
		// point and also marks it there.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords + "?q=" + coords));
		startActivity(intent);
	}

	// Functions for File
	void prepareFile() {
		// When offline nothing happens at all: no dialog, no download and no message.
		if (AppUtils.isOnline(getApplicationContext())) {
			// The dialog is cancelable, so the user can dismiss it while the download thread keeps
			// running.
			progressDialog = ProgressDialog.show(EntryActivity.this, null, "Wird geladen...", true, true);
			// The Handler is created on the calling UI thread, so the runnable posted below runs
			// there and may touch views.
			final Handler handler = new Handler();
	        Runnable runnable = new Runnable() {
	            public void run() {
	            	// Blocking network I/O, which is why it runs on this separate thread.
	            	downloadFile();
	                handler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                    	File storageDir = MainActivity.getDocumentDir();
	                	    File mFile = new File(storageDir, AppUtils.getTagValue(entryOptions, "file"));
	                	    ImageView btnFile = findViewById(R.id.iof_cmd_file);
	                	    View btnShare = findViewById(R.id.iof_cmd_save);
	                	    // Mirrors the button state set in onCreate for non-media files, so
	                	    // both places must stay in sync. When the download worked, fileAction
	                	    // is called again and now finds the file to open; when it failed, the
	                	    // file is absent, so there is no second download loop.
	                	    if (mFile.exists()) {
	        					btnFile.setImageResource(R.drawable.ic_action_download);
								btnShare.setEnabled(true);
								btnShare.setAlpha((float) 1.0);
								fileAction(null);
	                	    }
	        				else {
	        					btnFile.setImageResource(R.drawable.ic_action_download_grey);
								btnShare.setEnabled(false);
								btnShare.setAlpha((float) 0.25);
	        				}
	                		if((EntryActivity.this != null) && (EntryActivity.this.progressDialog != null) && (EntryActivity.this.progressDialog.getWindow() != null)) {
	                    		EntryActivity.this.progressDialog.dismiss();;
	                    	}
	                    }
	                });
	            }
	        };
	        Thread thread = new Thread(runnable);
	        thread.start();
		}
	}

	public void dateAction(View view) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", entryTitle);
		Calendar calendar = Calendar.getInstance();
		// datestart is digits in the form yyyyMMddHHmm when longer than 8 characters, otherwise
		// yyyyMMdd; the month is reduced by 1 because Calendar months start at 0.
		if (AppUtils.getTagValue(entryOptions, "datestart").length() > 8) {
			// clear() zeroes every field first, so seconds, milliseconds and, for date-only
			// values, the time of day are not carried over from the current time.
			calendar.clear();
			calendar.set(Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(0, 4)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(4, 6))-1, Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(6, 8)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(8, 10)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(10, 12)));
			intent.putExtra("beginTime", calendar.getTimeInMillis());
		}
		else {
			calendar.clear();
			calendar.set(Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(0, 4)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(4, 6))-1, Integer.parseInt(AppUtils.getTagValue(entryOptions, "datestart").substring(6, 8)));
			intent.putExtra("beginTime", calendar.getTimeInMillis());
		}
		// The same Calendar is reused for the end value; clear() again stops start fields from
		// leaking into it.
		if (!AppUtils.getTagValue(entryOptions, "dateend").equals("")) {
			if (AppUtils.getTagValue(entryOptions, "dateend").length() > 8) {
				calendar.clear();
				calendar.set(Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(0, 4)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(4, 6))-1, Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(6, 8)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(8, 10)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(10, 12)));
				intent.putExtra("endTime", calendar.getTimeInMillis());
				// An end with a time marks the event as timed. A date-only end, or a missing end,
				// marks it all-day.
				intent.putExtra("allDay", false);
			}
			else {
				calendar.clear();
				calendar.set(Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(0, 4)), Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(4, 6))-1, Integer.parseInt(AppUtils.getTagValue(entryOptions, "dateend").substring(6, 8)));
				intent.putExtra("endTime", calendar.getTimeInMillis());
				intent.putExtra("allDay", true);
			}
		}
		else {
			intent.putExtra("allDay", true);
		}
		startActivity(intent);
		return;
	}

	// Check that a file lies within the given directory
	private static boolean isInsideDir(File dir, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links, so a file tag such as "../x" that
			// leads out of dir does not pass.
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/docs2/a" from matching the base
			// "/docs".
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so callers skip the download or
			// share.
			return false;
		}
	}

	// Download the file if it doesnt already exist
	void downloadFile() {
		// Check if file exists
		File storageDir = MainActivity.getDocumentDir();
		File mFile = new File(storageDir, AppUtils.getTagValue(entryOptions, "file"));
	    // Only downloads when the file is absent and its resolved path stays inside the document
	    // directory; otherwise returns without doing anything.
	    if (!mFile.exists() && isInsideDir(storageDir, mFile)) {
	    	try {
	    		// Download and save file
	    		String link;
	    		// filelink takes precedence over link as the download source.
	    		if (!AppUtils.getTagValue(entryOptions, "filelink").equals("")) {
	    			link = AppUtils.getTagValue(entryOptions, "filelink");
	    		}
	    		else {
	    			link = AppUtils.getTagValue(entryOptions, "link");
	    		}
	    		URL url = new URL(link);
				HttpURLConnection conn = null;
				InputStream is = null;
			    OutputStream os = null;
			    // Check if HTTP or HTTPS
			    if (link.substring(0, 5).equals("https")) {
			    	try {
						conn = (HttpsURLConnection)url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	is = conn.getInputStream();
			    }
			    else {
			    	try {
						conn = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	is = conn.getInputStream();
			    }
	    		try {
	    			os = new FileOutputStream(mFile);
	    			try {
	    				// Copies in 1 KB chunks until read returns -1 at end of stream.
	    				byte[] buffer = new byte[1024];
	    				int length;
	    				while ((length = is.read(buffer, 0, buffer.length)) >= 0) {
	    					os.write(buffer, 0, length);
	    				}
	    			} finally {
	    				// The nested finally blocks close the output first and then the input,
	    				// even when a write fails.
	    				os.close();
	    			}
	    		} finally {
	    			is.close();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		// Removes a partly written file, so a later exists() check does not take a broken
	    		// download for a finished one.
	    		mFile.delete();
	    	}
	    }
	    return;
	}

	public void emailAction(View view) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// Only the recipient is filled in; the user picks a mail app and writes the message.
		send.putExtra(Intent.EXTRA_EMAIL, new String[] {AppUtils.getTagValue(entryOptions, "email")});
		startActivity(send);
		return;
	}

	public void fileAction(View view) {
		// Files ending in .mp3, .m4a, .mp4 or .m4v skip the local-file path and go to
		// PlayerActivity at the end of this method.
		if (!AppUtils.getTagValue(entryOptions, "file").endsWith(".mp3") &&
			!AppUtils.getTagValue(entryOptions, "file").endsWith(".m4a") &&
			!AppUtils.getTagValue(entryOptions, "file").endsWith(".mp4") &&
			!AppUtils.getTagValue(entryOptions, "file").endsWith(".m4v")) {
			// Check if file exists
			File storageDir = MainActivity.getDocumentDir();
			final File mFile = new File(storageDir, AppUtils.getTagValue(entryOptions, "file"));
			if (!mFile.exists()) {
				// A missing file starts prepareFile, whose callback calls this method again once
				// the file is present.
				prepareFile();
			}
			else {
				// The file is scanned first, and it is opened only in the completion callback,
				// using the path the scanner reports.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] {mFile.toString()},
						null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String pth, Uri uri) {
                        File mFile = new File(pth);
						if (mFile.exists()) {
							Uri path = Uri.fromFile(mFile);
                            // A name ending in "pdf" opens in the app's own PDFActivity with a
                            // file URI string; any other type goes to an external viewer.
                            if (mFile.getName().endsWith("pdf")) {
                                Intent intent = new Intent(EntryActivity.this, PDFActivity.class);
                                intent.putExtra("ch.quanorex.android.iof.PDF_TITLE", mFile.getName());
                                intent.putExtra("ch.quanorex.android.iof.PDF_URI", path.toString());
                                startActivity(intent);
                            }
							else {
                                // External apps get a content URI from the FileProvider plus a
                                // read grant, and the MIME type is looked up from that URI.
                                Uri contentUri = FileProvider.getUriForFile(EntryActivity.this, getPackageName() + ".provider", mFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No viewer installed; ignore
                                }
							}
						}
					}
				});
			}
			return;
		}
		// Media entries pass every entry, group and tool field on, with the type prefixed by
		// "entry_" and an empty header.
		Intent intent = new Intent(EntryActivity.this, PlayerActivity.class);
		intent.putExtra("ch.quanorex.android.iof.APPIOFURL", appIofUrl);
		intent.putExtra("ch.quanorex.android.iof.LOCATIONLLA", locationLla);
		intent.putExtra("ch.quanorex.android.iof.ENTRYTYPE", "entry_" + entryType);
		intent.putExtra("ch.quanorex.android.iof.ENTRYTITLE", entryTitle);
		intent.putExtra("ch.quanorex.android.iof.ENTRYHEADER", "");
		intent.putExtra("ch.quanorex.android.iof.ENTRYCONTENT", entryContent);
		intent.putExtra("ch.quanorex.android.iof.ENTRYOPTIONS", entryOptions);
		intent.putExtra("ch.quanorex.android.iof.GROUPSTYPE", groupsType);
		intent.putExtra("ch.quanorex.android.iof.GROUPSNAME", groupsName);
		intent.putExtra("ch.quanorex.android.iof.GROUPSID", groupsId);
		intent.putExtra("ch.quanorex.android.iof.TOOLSID", toolsId);
		intent.putExtra("ch.quanorex.android.iof.TOOLSNAME", toolsName);
		intent.putExtra("ch.quanorex.android.iof.TOOLSTOOL", toolsTool);
		intent.putExtra("ch.quanorex.android.iof.TOOLSFLAGS", toolsFlags);
		intent.putExtra("ch.quanorex.android.iof.TOOLSFILE", toolsFile);
		intent.putExtra("ch.quanorex.android.iof.TOOLSTEMP", toolsTemp);
		startActivity(intent);
		return;
	}

	public void linkAction(View view) {
		Intent intent = new Intent(EntryActivity.this, WebActivity.class);
		// Opens the link tag in the app's WebActivity, with empty options and title.
		intent.putExtra("ch.quanorex.android.iof.WEBURL", AppUtils.getTagValue(entryOptions, "link"));
		intent.putExtra("ch.quanorex.android.iof.WEBOPTIONS", "");
		intent.putExtra("ch.quanorex.android.iof.WEBTITLE", "");
		startActivity(intent);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only setContentView runs before the extras are read; the views and buttons below are
		// found in this layout.
		setContentView(R.layout.iof_entry);

		//Set homebutton to close activity
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Get information from application intent
		Intent intent = getIntent();
		appIofUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
		entryType = intent.getStringExtra("ch.quanorex.android.iof.ENTRYTYPE");
		entryTitle = intent.getStringExtra("ch.quanorex.android.iof.ENTRYTITLE");
		setTitle(entryTitle);
		entryHeader = intent.getStringExtra("ch.quanorex.android.iof.ENTRYHEADER");
		entryContent = intent.getStringExtra("ch.quanorex.android.iof.ENTRYCONTENT");
		entryOptions = intent.getStringExtra("ch.quanorex.android.iof.ENTRYOPTIONS");
		groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
		groupsName = intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME");
		groupsId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
		toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
		toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
		toolsTool = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTOOL");
		toolsFlags = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFLAGS");
		toolsFile = intent.getStringExtra("ch.quanorex.android.iof.TOOLSFILE");
		toolsTemp = intent.getStringExtra("ch.quanorex.android.iof.TOOLSTEMP");
		locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

		// Prepare WebView
		WebView mWebView = findViewById(R.id.iof_mWebview);
		// JavaScript and a chrome client are switched on only when a header was supplied.
		if (!entryHeader.equals("")) {
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.setWebViewClient(new WebViewClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
		}
		LinearLayout mLayout = findViewById(R.id.iof_layout);
		// Links in the page whose URL contains "iof_cmd_fil" or "iof_cmd_lnk", in any case,
		// trigger the file or link action inside the app instead of loading. Any other URL,
		// including other "iof_cmd_" ones, returns false and is loaded by the WebView itself.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.toLowerCase().contains("iof_cmd_")) {
					if (url.toLowerCase().contains("iof_cmd_fil")) {	
						fileAction(null);
						return true;
					}
					else if (url.toLowerCase().contains("iof_cmd_lnk")) {
						linkAction(null);
						return true;
					}
				}
				return false;
			}
		});

		// Load content to WebView
		String html = "";
		html += "<HTML>\r";
		html += "<HEAD>\r";
		html += "<TITLE>iOf</TITLE>\r";
		html += "<STYLE TYPE=\"text/css\">\r";
		html += ".textsmall{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 11px; COLOR: #000000; LINE-HEIGHT: 13px;}\r";
		html += ".textnormal{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 13px; COLOR: #000000; LINE-HEIGHT: 15px;}\r";
		html += ".textlarge{FONT-FAMILY: Arial, Helvetica, sans-serif; FONT-SIZE: 15px; COLOR: #000000; LINE-HEIGHT: 18px;}\r";
		html += "</STYLE>\r";
		html += "<STYLE>body{background-color:transparent;}</STYLE>\r";
		// The header text is inserted as-is inside HEAD, after the built-in styles, so it can add
		// scripts or styles of its own.
		html += entryHeader;
		html += "</HEAD>\r";
		html += "\r";
		html += "<BODY LEFTMARGIN=\"0\" TOPMARGIN=\"0\" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" CLASS=\"textnormal\">\r";
		html += "<TABLE BORDER=0 CELLSPACING=0 CLASS=\"textnormal\" STYLE=\"padding:5px 7px 5px 7px;\">\r";
		html += "<TR>\r";
		html += "<TD>";
		// The content text is inserted unescaped into a single padded table cell.
		html += entryContent;
		html += "</TD>\r";
		html += "</TR>\r";
		html += "</TABLE>\r";
		html += "</BODY>\r";
		html += "</HTML>\r";
		// Empty base and history URLs; the page is only the string built above.
		mWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

		// Show buttons according to options
		if (!entryOptions.equals("")) {
			mLayout.setVisibility(View.VISIBLE);
			ImageButton btnFile = findViewById(R.id.iof_cmd_file);
			View btnSave = findViewById(R.id.iof_cmd_save);
			if (!AppUtils.getTagValue(entryOptions, "file").equals("")) {
				btnFile.setEnabled(true);
				btnFile.setAlpha((float) 1.0);
				// Video and audio are streamed by the player, so share is enabled at once; other
				// files enable share only when already downloaded.
				if (AppUtils.getTagValue(entryOptions, "file").endsWith("mp4") ||
					AppUtils.getTagValue(entryOptions, "file").endsWith("m4v")) {
					btnFile.setImageResource(R.drawable.ic_action_img_download);
					btnSave.setEnabled(true);
					btnSave.setAlpha((float) 1.0);
				}
				else if (AppUtils.getTagValue(entryOptions, "file").endsWith("mp3") ||
						AppUtils.getTagValue(entryOptions, "file").endsWith("m4a")) {
					btnFile.setImageResource(R.drawable.ic_action_audio_download);
					btnSave.setEnabled(true);
					btnSave.setAlpha((float) 1.0);
				}
				else {
					File storageDir = MainActivity.getDocumentDir();
					File mFile = new File(storageDir, AppUtils.getTagValue(entryOptions, "file"));
					if (mFile.exists()) {
						btnFile.setImageResource(R.drawable.ic_action_download);
						btnSave.setEnabled(true);
						btnSave.setAlpha((float) 1.0);
					}
					else {
						btnFile.setImageResource(R.drawable.ic_action_download_grey);
						btnSave.setEnabled(false);
						btnSave.setAlpha((float) 0.25);
					}
				}
			}
			else {
				// An enabled button is drawn at alpha 1.0 and a disabled one at 0.25; this same
				// pattern repeats for each option below.
				btnFile.setEnabled(false);
				btnFile.setAlpha((float) 0.25);
				btnSave.setEnabled(false);
				btnSave.setAlpha((float) 0.25);
			}
			View btnLink = findViewById(R.id.iof_cmd_link);
			if (!AppUtils.getTagValue(entryOptions, "link").equals("")) {
				btnLink.setEnabled(true);
				btnLink.setAlpha((float) 1.0);
			}
			else {
				btnLink.setEnabled(false);
				btnLink.setAlpha((float) 0.25);
			}
			View btnEmail = findViewById(R.id.iof_cmd_email);
			if (!AppUtils.getTagValue(entryOptions, "email").equals("")) {
				btnEmail.setEnabled(true);
				btnEmail.setAlpha((float) 1.0);
			}
			else {
				btnEmail.setEnabled(false);
				btnEmail.setAlpha((float) 0.25);
			}
			View btnPhone = findViewById(R.id.iof_cmd_phone);
			if (!AppUtils.getTagValue(entryOptions, "phone").equals("")) {
				btnPhone.setEnabled(true);
				btnPhone.setAlpha((float) 1.0);
			}
			else {
				btnPhone.setEnabled(false);
				btnPhone.setAlpha((float) 0.25);
			}
			View btnDate = findViewById(R.id.iof_cmd_date);
			if (!AppUtils.getTagValue(entryOptions, "datestart").equals("")) {
				btnDate.setEnabled(true);
				btnDate.setAlpha((float) 1.0);
			}
			else {
				btnDate.setEnabled(false);
				btnDate.setAlpha((float) 0.25);
			}
			View btnCoords = findViewById(R.id.iof_cmd_coords);
			if (!AppUtils.getTagValue(entryOptions, "coords").equals("")) {
				btnCoords.setEnabled(true);
				btnCoords.setAlpha((float) 1.0);
			}
			else {
				btnCoords.setEnabled(false);
				btnCoords.setAlpha((float) 0.25);
			}
		}
		else {
			mLayout.setVisibility(View.GONE);
		}
	}

	// Prepare static menu for ActionBar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.iof_entry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home arrow closes this activity instead of navigating up.
		case  android.R.id.home:
			finish();
			return true;
		}
		// Any other menu item is left to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// No state is saved beyond the default, since everything is read again from the intent in
		// onCreate.
		super.onSaveInstanceState(savedInstanceState);    
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void phoneAction(View view) {
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, 
				Uri.parse("tel:" + AppUtils.getTagValue(entryOptions, "phone"))));
		return;
	}
	
	public void saveAction(View view) {
		File storageDir = MainActivity.getDocumentDir();
		File mFile = new File(storageDir, AppUtils.getTagValue(entryOptions, "file"));
		// Sharing needs the same two checks as downloadFile: the file must exist and must lie
		// inside the document directory.
		if (mFile.exists() && isInsideDir(storageDir, mFile)) {
			Uri path;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				String authority = getPackageName() + ".provider";
				path = FileProvider.getUriForFile(this, authority, mFile);
			}
			else {
				path = Uri.fromFile(mFile);
			}
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			// Only a ".pdf" ending gets a specific MIME type; everything else is shared as a
			// generic byte stream.
			if (AppUtils.getTagValue(entryOptions, "file").endsWith(".pdf")) {
				share.setType("application/pdf");
			}
			else {
				share.setType("application/octet-stream");
			}
			share.putExtra(Intent.EXTRA_STREAM, path);
			// The read grant lets the receiving app open the content URI.
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(share, "Share"));
		}
	}
}

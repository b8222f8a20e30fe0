/*
 * Lists the documents of one folder, or the top level when no folder name is given, and lets the
 * user filter them by title, download missing ones, open cached ones and delete every cached
 * document. On start or refresh, the entries for the folder are loaded from AppSession into the
 * static fileEntries. filterEntries then puts the chosen entry keys, as strings, into the adapter.
 * getView renders each key and tags its row with that key. The click handler reads the tag back to
 * decide whether to open a subfolder screen, start a background download or open the file.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;

public class CMDFilesActivity extends ListActivity implements
		SearchView.OnQueryTextListener {

	/**
	 * Maps integer keys to Maps of string fields (cmdfil_folder, cmdfil_title, cmdfil_file,
	 * cmdfil_id, cmdfil_size). filterEntries reads keys 0 to size()-1, so entries are expected
	 * under consecutive keys from 0.
	 */
	static SparseArray fileEntries = new SparseArray();

	private CmdFileAdapter adapter;

	/**
	 * Empty means the top-level list, where entries with a folder are shown as folder rows.
	 * Otherwise it holds the folder this screen shows.
	 */
	String folderName = "";
	/**
	 * Kept in a field so the runnable posted after a download can dismiss it.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Filter vorhandene Files nach Textfilter
	 * 
	 * @param filter Suchtext, leer zeigt alle Files
	 */
	void filterEntries(String filter) {		
		adapter.clear();
		if (fileEntries.size() > 0) {
			for (int i = 0; i < fileEntries.size(); i++) {

				// An empty filter adds every entry without checking the folder. Otherwise an entry
				// must be in this screen's folder and its title must contain the filter, ignoring
				// case. With folderName "A" and filter "plan", a title "Bauplan" in folder "A"
				// matches, but the same title in folder "B" does not.
				if (filter.equals("")
						|| (((String) ((Map) fileEntries.get(i)).get("cmdfil_folder"))
								.equals(folderName) && ((String) ((Map) fileEntries
								.get(i)).get("cmdfil_title")).toLowerCase()
								.contains(filter.toLowerCase()))) {
					
						// Stores the key as text; getView and the click handler parse it back with
						// Integer.parseInt.
						adapter.addItem(String.valueOf(i));						

				}
			}
		}
		adapter.notifyDataSetChanged();	
	}

	/**
	 * Starte den Download einer Entry (wenn nicht vorhanden)
	 * 
	 * @param index Position der Entry
	 */
	void startDownload(final int index) {		

		// When offline nothing happens: no dialog and no download.
		if (AppUtils.isOnline(getApplicationContext())) {

			progressDialog = ProgressDialog.show(this, null, "Wird geladen...",
					true, true);

			// Created on the calling (UI) thread, so the runnable posted to it runs there, where
			// the adapter and dialog may be touched.
			final Handler handler = new Handler();
			Runnable task = new Runnable() {
				public void run() {

					// ########################################
					// Ressource vom Webserver holen
					// ########################################

					downloadFile(index);
					
					

					handler.post(new Runnable() {
						@Override
						public void run() {

							// Redraws the rows so the fetched file's icon changes from download to
							// storage.
							adapter.notifyDataSetChanged();
							// The dialog is cancelable, so the user may already have closed it;
							// the window check avoids dismissing a dialog that is no longer shown.
							if (CMDFilesActivity.this != null
									&& progressDialog != null
									&& progressDialog.getWindow() != null) {
								progressDialog.dismiss();
							}

						}
					});
				}
			};
			Thread thread = new Thread(task);
			thread.start();

		}
	}

	void downloadFile(int pos) { // Für HTTP und HTTPS tauglich
		File cacheDir = MainActivity.getDocumentDir();
		File localFile = new File(cacheDir,
				(String) ((Map) CMDFilesActivity.fileEntries.get(pos))
						.get("cmdfil_file"));
		// An existing file is treated as cached and never fetched again. A name that resolves
		// outside the document directory is not fetched at all.
		if (!localFile.exists() && isInDocumentDir(cacheDir, localFile)) {

			try {
				// The hash is taken over this whole string, including the leading "?", and is
				// appended as cmdhash after the server URL and the request.
				String requestString = "?"
						+ "cmdact=fildld&cmdfil_id="
						+ (String) ((Map) CMDFilesActivity.fileEntries.get(pos))
								.get("cmdfil_id") + "&cmdusr_token="
						+ AppSession.getUserToken();
				String urlString = AppSession.getServerUrl() + requestString + "&"
						+ "cmdhash=" + AppUtils.hash(requestString);
				URL url = new URL(urlString);
				URLConnection conn = null;

				if (urlString.substring(0, 5).equals("https")) { // wenn https
					try {
						conn = (HttpsURLConnection) url
								.openConnection(Proxy.NO_PROXY);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(localFile);
						try {
							byte[] buffer = new byte[1024];
							int len;
							// read returns -1 at end of stream. A read of 0 bytes writes nothing
							// and the loop goes on.
							while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
				} else { // wenn http
					try {
						conn = (HttpURLConnection) url
								.openConnection(Proxy.NO_PROXY);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(localFile);
						try {
							byte[] buffer = new byte[1024];
							int len;
							while ((len = in.read(buffer, 0, buffer.length)) >= 0) {
								out.write(buffer, 0, len);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a partly written file, because existence alone marks a file as cached;
				// otherwise a later tap would open the truncated file.
				localFile.delete();
			}

		}
	}

	/**
	 * Compares canonical paths after adding a trailing separator to the base. With dir "/docs",
	 * "/docs/a.pdf" passes, but "/docs2/a.pdf" and "/docs/../a.pdf" fail. Any IOException counts
	 * as outside.
	 */
	private static boolean isInDocumentDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	void showDeleteAllDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alle Dokumente löschen");
		builder.setMessage("Sind Sie sicher, dass Sie alle geladenen Dokumente löschen möchten?");
		builder.setPositiveButton("Löschen",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						File cacheDir = MainActivity.getDocumentDir();
						SparseArray tmp = new SparseArray();
						// Uses all files of the session, not just this folder, so cached documents
						// from every folder are removed.
						tmp = AppSession.getAllFiles().clone();
						if (tmp.size() > 0) {

							for (int i = 0; i < tmp.size(); i++) {

								File localFile = new File(cacheDir,
										(String) ((Map) tmp.get(i))
												.get("cmdfil_file"));
								if (localFile.exists()
										&& isInDocumentDir(cacheDir, localFile)) {
									localFile.delete();
								}
							}

						}
						// Redraws so every file row shows the download icon again.
						adapter.notifyDataSetChanged();
					}
				});
		builder.setNegativeButton(this.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		builder.create();
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The extra holds the folder to show; an empty string means the top level.
		folderName = getIntent().getStringExtra("ch.quanorex.android.iof.CMDENTRYID");
		if(!folderName.equals("")) setTitle(folderName);
		adapter = new CmdFileAdapter();
		setListAdapter(adapter);

		ListView lv = getListView();
		
		lv.setBackgroundColor(Color.WHITE);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// Only file and folder rows get a tag in getView, so taps on separator rows do
				// nothing.
				if (view.getTag() != null) {

					String 	folder = (String) ((Map) CMDFilesActivity.fileEntries
							.get(Integer.parseInt(String.valueOf(view.getTag()))))
									.get("cmdfil_folder");
					
				// Only the top-level screen opens subfolders; inside a folder every entry is
				// handled as a file.
				if(folderName.equals("") && !folder.equals("")) {
					Intent folderIntent = new Intent(CMDFilesActivity.this,
							CMDFilesActivity.class);

					folderIntent.putExtra(
							"ch.quanorex.android.iof.CMDENTRYID", folder);

					startActivity(folderIntent);
					
				}
					else {

					File cacheDir = MainActivity.getDocumentDir();

					File localFile = new File(cacheDir,
							(String) ((Map) CMDFilesActivity.fileEntries
									.get(Integer.parseInt(String.valueOf(view
											.getTag())))).get("cmdfil_file"));

					// startDownload only fetches the file; the user taps again to open it once the
					// storage icon appears.
					if (!localFile.exists()) { // keine ressource im cache
														// vorhanden (download)
						startDownload(Integer.parseInt(String.valueOf(view
								.getTag())));
					} else {

						// The file is opened only in the scan callback, using the path the scanner
						// reports.
						MediaScannerConnection.scanFile(
								getApplicationContext(),
								new String[] { localFile.toString() },
								null,
								new MediaScannerConnection.OnScanCompletedListener() {
									public void onScanCompleted(String path,
											Uri uri) {
										File localFile = new File(path);
										if (localFile.exists()) {
											Uri shareUri = Uri.fromFile(localFile);

											// /// OPEN VIEWER
											if (localFile.getName()
													.endsWith("pdf")) {

												Intent pdfIntent = new Intent(
														CMDFilesActivity.this,
														PDFActivity.class);

												pdfIntent.putExtra("ch.quanorex.android.iof.PDF_TITLE", localFile.getName());												
												pdfIntent.putExtra("ch.quanorex.android.iof.PDF_URI", shareUri.toString());

												startActivity(pdfIntent);
												
											} else {
												Intent intent = new Intent(
														android.content.Intent.ACTION_VIEW);												
												// The authority is the package name plus
												// ".provider". The read-grant flag lets the
												// receiving app read the content Uri.
												Uri contentUri = FileProvider.getUriForFile(CMDFilesActivity.this, getPackageName() + ".provider", localFile);
												intent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
												intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
														| Intent.FLAG_ACTIVITY_CLEAR_TOP);
												
												// If no installed app handles the type, the tap is
												// ignored without a message.
												try {
												startActivity(intent);	
												} catch (android.content.ActivityNotFoundException anfe) {
													
												}
												
											}	

										} 
									}
								});
					} 
					
				}
				
			}

			}
		});
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		// Get the SearchView
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// onQueryTextSubmit uses this field, so it is only valid after the menu has been created.
		searchView = (SearchView) searchItem.getActionView();

		searchView.setIconifiedByDefault(true);

		searchView.setOnQueryTextListener(this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case R.id.action_delete_all:
			showDeleteAllDialog();
			return true;

		case R.id.action_refresh:

			// Refresh reloads only this screen's folder and then shows every entry, dropping any
			// active filter.
			fileEntries = new SparseArray();

			fileEntries = AppSession.getFiles(folderName).clone();

			filterEntries("");

			return true;

		case android.R.id.home:
			finish();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Searchview !
	private SearchView searchView;

	@Override
	public boolean onQueryTextChange(String s) {
		// Typing does not filter; only clearing the text restores the full list. Returning false
		// leaves the default SearchView handling in place.
		if (s.equals("")) {
			filterEntries("");
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// A non-empty submit filters and returns true, marking the query as handled. An empty
		// submit resets the field, collapses the view and shows all entries.
		if (!s.equals("")) {

			filterEntries(s);
			searchView.clearFocus();
			return true;
		} else {
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
			filterEntries("");
		}
		return false;
	}

	/**
	 * mData holds entry keys as strings, in display order; a position's row is built from
	 * fileEntries at that key.
	 */
	private class CmdFileAdapter extends BaseAdapter {
		private ArrayList mData = new ArrayList();
		/**
		 * Positions listed here render as section headers showing the mData text. clear empties
		 * this set together with the data.
		 */
		private TreeSet mSeparatorsSet = new TreeSet();
		private LayoutInflater mInflater;

		public CmdFileAdapter() {

			mInflater = (LayoutInflater) CMDFilesActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			mData.add(item);

			// Notifies after every item, so filterEntries triggers one notification per added
			// entry plus a final one.
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
			mSeparatorsSet.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 1 is a section header and type 0 a file or folder row, matching the count of 2
			// in getViewTypeCount.
			return mSeparatorsSet.contains(position) ? 1 : 0;
		}

		@Override
		public String getItem(int position) {
			return (String) mData.get(position);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			int type = getItemViewType(position);

			switch (type) {
			case 0:
				// A new row is inflated on each call and convertView is not reused.
				v = mInflater.inflate(R.layout.cmdfilerow, null);

				RelativeLayout rlstatus = v
						.findViewById(R.id.rlCmdDlStatus);
				TextView textTitle = v
						.findViewById(R.id.textCmdEntryTitle);

				textTitle.setTextColor(Color.parseColor("#" + "000000"));

				TextView textSize = v
						.findViewById(R.id.textCmdFileSize);

				ImageView ivIcon = v.findViewById(R.id.ivItemIcon);

				
				// On the top level an entry with a folder is drawn as that folder: its name, no
				// size and a folder icon.
				if (folderName.equals("") && !((String) ((Map) fileEntries.get(Integer.parseInt((String) mData.get(position)))).get("cmdfil_folder")).equals("")) {
					// hat subfolder
					textTitle.setText((String) ( (Map)fileEntries.get(Integer.parseInt( (String) mData.get(position)))).get("cmdfil_folder"));
					textSize.setVisibility(View.GONE);
					ivIcon.setImageResource(R.drawable.ic_folder_dark);
					
				} else {
					//set Data
					textTitle
					.setText((String) ((Map) fileEntries.get(Integer
							.parseInt((String) mData.get(position))))
							.get("cmdfil_title"));

					// cmdfil_size is parsed as an int before formatting, so a non-numeric value
					// throws here.
					textSize.setText(AppUtils.formatSize(Integer
							.parseInt((String) ((Map) fileEntries.get(Integer
									.parseInt((String) mData.get(position))))
									.get("cmdfil_size"))));
					textSize.setVisibility(View.VISIBLE);

					File cacheDir = MainActivity.getDocumentDir();
					File localFile = new File(cacheDir,
							(String) ((Map) fileEntries.get(Integer
									.parseInt((String) mData.get(position))))
									.get("cmdfil_file"));
					// The icon is chosen by the same existence check the click handler uses, so it
					// shows whether a tap will open or download.
					if (localFile.exists()) { // Resource im Localen Cache
						ivIcon.setImageResource(R.drawable.ic_action_storage);

					} else {

						ivIcon.setImageResource(R.drawable.ic_action_download);
					}
					
				}

				ImageView ivCmdDlStatus = v
						.findViewById(R.id.ivCmdDlStatus);

				ivCmdDlStatus.setVisibility(View.GONE);

				rlstatus.setVisibility(View.VISIBLE);

				// The click handler reads this tag to find the entry behind the row.
				v.setTag(mData.get(position));
				break;

			case 1:
				v = mInflater.inflate(R.layout.section, null);
				// adding data
				TextView textSeparator = v
						.findViewById(R.id.textSeparator);
				textSeparator.setText((String) mData.get(position));
				break;
			}

			return v;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// fileEntries is static and shared by every instance of this screen. Reloading on each
		// start makes the list match this screen's folderName again after returning from a folder
		// screen.
		fileEntries = new SparseArray();

		fileEntries = AppSession.getFiles(folderName).clone();		

		filterEntries("");		

	}

}

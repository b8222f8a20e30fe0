/*
 * Shows the user's inbox, outbox and chat messages in one list screen, switching between them with
 * a mode string ("in", "out" or "chat"). showTab copies the chosen data from AppSession into
 * static SparseArrays. filterList then fills the adapter with the string keys of entries that are
 * not flagged deleted and that match the search text. The adapter's getView looks each key back up
 * in those arrays to draw a row. Tapping a mail opens a dialog to reply, delete or mark it read;
 * each change queues a request with AppSession.addRequest and sends it. A local broadcast whose
 * "message" extra is "refresh", received while the activity is resumed, redraws the current tab.
 */
package ch.quanorex.android.iof;

import util.ByteEncoder;
import util.AppUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public class CMDMailsActivity extends ListActivity implements SearchView.OnQueryTextListener {
	/**
	 * Set in onCreate and returned by getInstance, so other code can reach the most recently
	 * created screen.
	 */
	private static CMDMailsActivity instance;
	/**
	 * Current tab. filterList, getView, the click listener and the list menu action all branch on
	 * it, so only "in", "out" and "chat" produce any rows.
	 */
	String mode = "in";
	/**
	 * Static, so it is shared by every instance of this activity. Holds a clone of the current
	 * mail box, and the adapter's items are keys into it.
	 */
	static SparseArray mails = new SparseArray(); 
	/**
	 * Same role as mails, for the chat tab; refilled only when showTab("chat") runs.
	 */
	static SparseArray chatMessages = new SparseArray();
	private CMDMailsActivity.MailListAdapter adapter;
	private SearchView searchView;

	  /**
	   * Registered in onResume and unregistered in onPause, so refresh broadcasts only reach a
	   * visible screen. The intent must carry a "message" extra.
	   */
	  private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	       String message = intent.getStringExtra("message");
	       if (message.equals("refresh")) {
	    	   showTab(mode);
	       }
	    }
	  };
	
	/**
	 * Order matters here: reset the button colours, highlight the chosen tab and reload its data,
	 * show the chat input bar only for chat, collapse the search, then rebuild the list with no
	 * filter. With any other mode string, no data is reloaded, the chat bar is hidden and
	 * filterList adds no rows.
	 */
	private void showTab(String mode) {
		this.mode = mode;
		Button btnMLSInbox = findViewById(R.id.btnMLSInbox);
		Button btnMLSOutbox = findViewById(R.id.btnMLSOutbox);
		Button btnCHTMessages = findViewById(R.id.btnCHTMessages);
		
		// All three buttons go back to white first, so only the current tab ends up in the accent
		// colour.
		btnMLSInbox.setTextColor(Color.parseColor("#ffffff"));
		btnMLSOutbox.setTextColor(Color.parseColor("#ffffff"));
		btnCHTMessages.setTextColor(Color.parseColor("#ffffff"));
		
		if (this.mode.equals("in")) {
			this.setTitle("Eingang");
			mails.clear();
			// Reloaded from AppSession on every tab switch. Local edits made through
			// AppSession.updateMail therefore appear here only after the next showTab call, which
			// is why the dialog handlers call showTab(mode) afterwards.
			mails = AppSession.getMails("in").clone();
			btnMLSInbox.setTextColor(Color.parseColor("#de3353"));
		}

		if (this.mode.equals("out")) {
			this.setTitle("Ausgang");
			mails.clear();
			mails = AppSession.getMails("out").clone();
			btnMLSOutbox.setTextColor(Color.parseColor("#de3353"));
		}

		LinearLayout layChatSend = findViewById(R.id.layChatSend);
		if (this.mode.equals("chat")) {
			this.setTitle("Chat");
			chatMessages.clear();
			chatMessages = AppSession.getChatMessages().clone();
			btnCHTMessages.setTextColor(Color.parseColor("#de3353"));
			layChatSend.setVisibility(View.VISIBLE);
		} else {
			layChatSend.setVisibility(View.GONE);
		}

		// searchView is null until onCreateOptionsMenu has run. Collapsing it and clearing its
		// query keeps the search box in step with the unfiltered list built just below.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setQuery("", false);
			searchView.clearFocus();
			searchView.setIconified(true);
		}
		filterList("");	
	}
	
	public static CMDMailsActivity getInstance() {
		return instance;
	}

	/**
	 * Rebuilds the adapter from scratch. The inbox skips entries whose cmdmls_toflag is "-1", and
	 * the outbox skips those whose cmdmls_fromflag is "-1"; these are the values the delete button
	 * writes. Chat has no such flag. Search is a case-insensitive substring test on the subject
	 * (mail) or text (chat), and an empty query keeps everything. Example: the entry at key 3 with
	 * subject "Meeting" and query "meet" adds the item "3".
	 */
	void filterList(String searchQuery) {
		adapter.clear();
		if (mode.equals("in")) {
			if (mails.size() > 0) {
				// Reads by key i for i from 0 to size()-1, so the entries are expected to be keyed
				// 0, 1, 2 and so on without gaps.
				for (int i = 0; i < mails.size(); i++) {
					if (!((String) ((Map) mails.get(i)).get("cmdmls_toflag")).equals("-1")) {
						boolean displayItem = true;
						if (!searchQuery.equals("")) {
							if (!((String) ((Map) mails.get(i)).get("cmdmls_subject")).toLowerCase().contains(searchQuery.toLowerCase())) {
								displayItem = false;
							}
						}
						if (displayItem) {
							adapter.addItem(String.valueOf(i));
						}
					}
				}
			}
		}

		if (mode.equals("out")) {
			if (mails.size() > 0) {
				for (int i = 0; i < mails.size(); i++) {
					if (!((String) ((Map) mails.get(i)).get("cmdmls_fromflag")).equals("-1")) {
						boolean displayItem = true;
						if (!searchQuery.equals("")) {
							if (!((String) ((Map) mails.get(i)).get("cmdmls_subject")).toLowerCase().contains(searchQuery.toLowerCase())) {
								displayItem = false;	
							}
						}
						if (displayItem) {
							adapter.addItem(String.valueOf(i));
						}
					}
				}
			}
		}

		if (mode.equals("chat")) {
			if (chatMessages.size() > 0) {
				for (int i = 0; i < chatMessages.size(); i++) {
					boolean displayItem = true;
					if (!searchQuery.equals("")) {
						if (!((String) ((Map) chatMessages.get(i)).get("cmdcht_text")).toLowerCase().contains(searchQuery.toLowerCase())) {
							displayItem = false;
						}
					}
					if (displayItem){
						adapter.addItem(String.valueOf(i));
					}
				}
			}
		}
		
		// Gives one final notification after the loops, which also covers the case where nothing
		// was added after clear.
		adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Maps the three tab buttons to showTab by view id; any other view does nothing.
	 */
	public void contentAction(View v)	{
		if (v.getId() == R.id.btnMLSInbox) {
			showTab("in");
		}
		
		if (v.getId() == R.id.btnMLSOutbox) {
			showTab("out");
		}

		if (v.getId() == R.id.btnCHTMessages) {
			showTab("chat");
		}
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The up arrow arrives as android.R.id.home in onOptionsItemSelected, which closes the
		// screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getIntent();
		instance = this;
		setContentView(R.layout.activity_cmdmails);
        // The adapter must exist before the showTab call below, because showTab ends in
        // filterList, which calls adapter.clear().
        adapter = new CMDMailsActivity.MailListAdapter();
        setListAdapter(adapter);		
        
        final ListView lv = getListView();
        lv.setBackgroundColor(Color.WHITE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		@Override public void onItemClick(AdapterView parent, final View view, int position, long id) {
	
					// getView tags each normal row with its key string, which is parsed back into
					// an int here to index mails.
					if (view.getTag() != null) {
						if (mode.equals("in") || mode.equals("out")) {
							// Captured as final so the dialog button callbacks, which run later,
							// can use the same key.
							final int mailKey = Integer.parseInt(String.valueOf(view.getTag()));
							AlertDialog.Builder messageDialog = new AlertDialog.Builder(CMDMailsActivity.this);
							
							String cmduserLastname;
							String cmduserFirstname;
							String cmduserRank;
							// Inbox rows name the sender (cmdusr_id), while outbox rows name the
							// recipient (cmdusr_toid).
							if (mode.equals("in")) {
								cmduserLastname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_lastname");
								cmduserFirstname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_firstname");
								cmduserRank = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_id"), "cmdusr_rank");
							} else {
								cmduserLastname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_lastname");
								cmduserFirstname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_firstname");
								cmduserRank = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdusr_toid"), "cmdusr_rank");
							}
							
							// The rank is only prepended when it is non-empty. For example, rank
							// R, last name L and first name F give "R L F"; with an empty rank the
							// title is "L F".
							if (!cmduserRank.equals("")) {
								messageDialog.setTitle(cmduserRank + " " + cmduserLastname + " " + cmduserFirstname);
							} else {
								messageDialog.setTitle(cmduserLastname + " " + cmduserFirstname);
							}
							
							// A non-empty subject comes first, followed by a blank line and then
							// the body; an empty subject leaves just the body.
							String dialogMessage = "";
							if (!((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_subject")).equals("")) {
								dialogMessage = ((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_subject")) + "\n\n";
							}
							dialogMessage += (String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_text");
							messageDialog.setMessage(dialogMessage);
							
							// Reply is offered only in the inbox, and it opens a new message to
							// the original sender.
							if (mode.equals("in")) {
								messageDialog.setPositiveButton("Anworten", new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface arg0, int arg1) {
											AppSession.openMessage(CMDMailsActivity.this, (String)((Map)mails.get(mailKey)).get("cmdusr_id"));
										}
								});
							}
							
							messageDialog.setNegativeButton(getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {

									}
							});
							
							// Queues and sends the server delete request, then writes "-1" into
							// the local flag for the side being shown (toflag for inbox, fromflag
							// for outbox). The showTab call that follows then hides the mail
							// without waiting for a server reload.
							messageDialog.setNeutralButton("Löschen", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AppSession.addRequest("?cmdact=mlschg&cmdmls_id=" + (String)((Map)mails.get(mailKey)).get("cmdmls_id") + "&mlschg=delete&cmdusr_token=" + AppSession.getUserToken());
										AppSession.sendRequests(true);
										if (mode.equals("in")) {
											AppSession.updateMail((String)((Map)mails.get(mailKey)).get("cmdmls_id"), "cmdmls_toflag", "-1");
										} else {
											AppSession.updateMail((String)((Map)mails.get(mailKey)).get("cmdmls_id"), "cmdmls_fromflag", "-1");
										}
										
										showTab(mode);
									}
							});
							
							messageDialog.create();
							messageDialog.show();

							// A read date of "0" marks unread mail, the same test getView uses for
							// the unread marker. Opening such a mail sends a read request, stores
							// AppUtils.formatDate("") as its read date and redraws the list so the
							// marker disappears.
							if (mode.equals("in")) {
								if (((String)((Map)mails.get(mailKey)).get("cmdmls_readdate")).equals("0")) {
									AppSession.addRequest("?cmdact=mlschg&cmdmls_id=" + (String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_id") + "&mlschg=read&cmdusr_token=" + AppSession.getUserToken());
									AppSession.sendRequests(true);
									AppSession.updateMail((String)((Map)mails.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdmls_id"), "cmdmls_readdate", AppUtils.formatDate(""));
									showTab(mode);
								}
							}
						}

						if (mode.equals("chat")) {
							
						}
					}
				}
			});
		
		// Draws from whatever AppSession already holds. The request below asks the server for
		// fresh mail and chat lists in a single call by joining both actions with a comma.
		showTab(mode);	
	       
		AppSession.addRequest("?cmdact=mlslst,chtlst&cmdusr_token=" + AppSession.getUserToken());
		AppSession.sendRequests(true);
	    
		EditText txtChatMessage = findViewById(R.id.txtChatMessage);
		// Only the keyboard's send action posts the chat message. Any other action returns false,
		// so default handling continues.
		txtChatMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendChat(v);
					handled = true;
				}
				return handled;
			}
		});
		
		txtChatMessage.setText("");
		txtChatMessage.clearFocus();		
	}
	
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate our menu from the resources by using the menu inflater.
	    getMenuInflater().inflate(R.menu.search_menu, menu);
	    // Get the SearchView
	    searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
	    // Assigning searchView here lets showTab's later check collapse the search; before this
	    // point that check is skipped.
	    searchView.setIconifiedByDefault(true);
	    searchView.setOnQueryTextListener(this);
	    return true;
	  }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 	int id = item.getItemId();
			switch(id) {
			case android.R.id.home:
				finish();
		        return true;
			// Asks the server again for the current tab's list: the chat list in chat mode, the
			// mail list otherwise.
			case R.id.menu_mlsSearch:
				if (mode.equals("chat")) {
					AppSession.addRequest("?cmdact=chtlst&cmdusr_token=" + AppSession.getUserToken());
				} else {
					AppSession.addRequest("?cmdact=mlslst&cmdusr_token=" + AppSession.getUserToken());
				}
				AppSession.sendRequests(true);
				return true;
			}
			return super.onOptionsItemSelected(item);
	}
	 
	 
	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so the receiver is never registered twice.
		super.onPause();
		// Unregister since the activity is not visible
		LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
	}

	/**
	 * Clearing the text restores the full list. Typing non-empty text does not filter until the
	 * query is submitted, and returning false leaves the default behaviour in place.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		if (newText.equals("")) {
			filterList("");
		}
		return false;
	}
		
	/**
	 * A non-empty submit filters the list and returns true as handled. An empty submit collapses
	 * the search, shows the full list and returns false.
	 */
	@Override
	public boolean onQueryTextSubmit(String searchQuery) {
		 if (!searchQuery.equals("")) {
		      filterList(searchQuery);
		      searchView.clearFocus();
		      return true;
		    } else {
		      // reset the list
		      searchView.setQuery("", false);
		      searchView.clearFocus();
	      	  searchView.setIconified(true);
		      filterList("");
		    }
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("CMDMailsActivityReceiver"));
	}	
	
	/**
	 * Does nothing when the raw text is empty. Otherwise the trimmed text's bytes are encoded with
	 * ByteEncoder before being placed in the query, then the input is cleared and the keyboard is
	 * hidden using the window token of v.
	 */
	public void sendChat(View v) {
		EditText txtChatMessage = findViewById(R.id.txtChatMessage);
		if (!txtChatMessage.getText().toString().equals("")) {
			String chtText = ByteEncoder.encode(txtChatMessage.getText().toString().trim().getBytes());
			AppSession.addRequest("?cmdact=chtsnd&cmdcht_text=" + chtText + "&cmdusr_token=" + AppSession.getUserToken());
			AppSession.sendRequests(true);
			txtChatMessage.setText("");
			txtChatMessage.clearFocus();
			
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Items are key strings into mails or chatMessages, chosen by the activity's current mode at
	 * draw time, so the mode and the item list must match; showTab keeps them matched by always
	 * ending in filterList. There are two row types: normal rows and separators.
	 */
	private class MailListAdapter extends BaseAdapter	{
		private ArrayList items = new ArrayList();
		/**
		 * List positions to be drawn with the separator layout; cleared together with items so the
		 * positions never point past the current list.
		 */
		private TreeSet separatorPositions = new TreeSet();
		private LayoutInflater inflater;		
	
		public MailListAdapter() {
			super();
			inflater = (LayoutInflater)CMDMailsActivity.this.getSystemService(CMDMailsActivity.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Notifies the list view after every single addition.
		 */
		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}
	
		public void clear() {
			items.clear();
			separatorPositions.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public String getItem(int position) {
			return (String)items.get(position);
		}
	
		@Override
		public int getCount() {
			return items.size();
		}
	
		/**
		 * Positions in separatorPositions are drawn as separators (type 1) and all others as normal
		 * rows (type 0).
		 */
		@Override
		public int getItemViewType(int position) {
			// return 0 if item is selectable, 1 if position is not selectable
			if (!separatorPositions.contains(position)) {
				return 0;
			} else {				
				return 1;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}	
		
		/**
		 * Type 0 rows are built according to mode, and each is tagged with its key string for
		 * onItemClick. Type 1 rows show the item text as a separator heading.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
		  View view = convertView;
		  int rowType = getItemViewType(position);
		  switch (rowType) {
			case 0:
				// The unread marker is shown while the mail's read date is still "0".
				if (mode.equals("in")) {
					view = inflater.inflate(R.layout.activity_cmdmails_row, null);
					LinearLayout layUnread = view.findViewById(R.id.layUnread);
					if (((String)((Map)(mails.get(Integer.parseInt((String)items.get(position))))).get("cmdmls_readdate")).equals("0")) {
						layUnread.setVisibility(View.VISIBLE);
					} else {
						layUnread.setVisibility(View.GONE);
					}
					TextView txtCmdUserName = view.findViewById(R.id.txtCmdUserName);
					String cmduserLastname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_lastname");
					String cmduserFirstname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_firstname");
					String cmduserRank = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_rank");
					if (!cmduserRank.equals("")) {
						txtCmdUserName.setText(cmduserRank + " " + cmduserLastname + " " + cmduserFirstname);
					} else {
						txtCmdUserName.setText(cmduserLastname + " " + cmduserFirstname);
					}
					TextView txtCmdDate = view.findViewById(R.id.txtCmdDate);
					txtCmdDate.setText(AppUtils.formatDate((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_date"), "dmhm"));
					TextView txtCmdSubject = view.findViewById(R.id.txtCmdSubject);
					if (!((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_subject")).equals("")) {
						txtCmdSubject.setText((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_subject"));
					} else {
						txtCmdSubject.setText((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_text"));
					}

					view.setTag((String)items.get(position));
				}
				// Uses the same layout as the inbox, but names the recipient. The marker shows
				// while that mail's read date is "0".
				if (mode.equals("out")) {
					view = inflater.inflate(R.layout.activity_cmdmails_row, null);
					LinearLayout layUnread = view.findViewById(R.id.layUnread);
					if (((String)((Map)(mails.get(Integer.parseInt((String)items.get(position))))).get("cmdmls_readdate")).equals("0")) {
						layUnread.setVisibility(View.VISIBLE);
					} else {
						layUnread.setVisibility(View.GONE);
					}
					TextView txtCmdUserName = view.findViewById(R.id.txtCmdUserName);
					String cmduserLastname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_toid"), "cmdusr_lastname");
					String cmduserFirstname = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_toid"), "cmdusr_firstname");
					String cmduserRank = AppSession.getUserValue((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_toid"), "cmdusr_rank");
					if (!cmduserRank.equals("")) {
						txtCmdUserName.setText(cmduserRank + " " + cmduserLastname + " " + cmduserFirstname);
					} else {
						txtCmdUserName.setText(cmduserLastname + " " + cmduserFirstname);
					}

					TextView txtCmdDate = view.findViewById(R.id.txtCmdDate);
					txtCmdDate.setText(AppUtils.formatDate((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_date"), "dmhm"));
					TextView txtCmdSubject = view.findViewById(R.id.txtCmdSubject);
					if (!((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_subject")).equals("")) {
						txtCmdSubject.setText((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_subject"));
					} else {
						txtCmdSubject.setText((String)((Map)mails.get(Integer.parseInt((String)items.get(position)))).get("cmdmls_text"));
					}

					view.setTag((String)items.get(position));
				}

				
				// Chat reuses the unread marker to flag messages whose cmdusr_id equals
				// AppSession.getUserId(). Chat dates use the "hm" format, whereas mails use
				// "dmhm".
				if (mode.equals("chat")) {
					view = inflater.inflate(R.layout.activity_cmdmails_row, null);
					LinearLayout layUnread = view.findViewById(R.id.layUnread);
					if (((String)(((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"))).equals(AppSession.getUserId())) {
						layUnread.setVisibility(View.VISIBLE);
					} else {
						layUnread.setVisibility(View.GONE);
					}
					TextView txtCmdUserName = view.findViewById(R.id.txtCmdUserName);
					String cmduserLastname = AppSession.getUserValue((String)((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_lastname");
					String cmduserFirstname = AppSession.getUserValue((String)((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_firstname");
					String cmduserRank = AppSession.getUserValue((String)((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdusr_id"), "cmdusr_rank");
					if (!cmduserRank.equals("")) {
						txtCmdUserName.setText(cmduserRank + " " + cmduserLastname + " " + cmduserFirstname);
					} else {
						txtCmdUserName.setText(cmduserLastname + " " + cmduserFirstname);
					}

					TextView txtCmdDate = view.findViewById(R.id.txtCmdDate);
					txtCmdDate.setText(AppUtils.formatDate((String)((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdcht_date"), "hm"));
					TextView txtCmdSubject = view.findViewById(R.id.txtCmdSubject);
					txtCmdSubject.setText((String)((Map)chatMessages.get(Integer.parseInt((String)items.get(position)))).get("cmdcht_text"));

					view.setTag((String)items.get(position));
				}	
				break;
			// Separator rows have no tag, so onItemClick ignores taps on them.
			case 1:
				view = inflater.inflate(R.layout.activity_cmdmails_separator, null);
				TextView txtSeparator = view.findViewById(R.id.textSeparator);
				txtSeparator.setText((String)items.get(position));
				break;
		  }
		return view;
		}
		
		@Override
		public long getItemId(int position) {
			// The row id is simply its position, so ids change whenever filterList rebuilds the
			// list.
			return position;
		}
	}
}

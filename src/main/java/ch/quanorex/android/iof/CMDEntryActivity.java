package ch.quanorex.android.iof;

import util.ByteEncoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Map;

/**
 * The editor of one report ("rep") or drawing ("drw"): its title and its symbol, picked with
 * CMDSymbolsActivity. A new one (CMDENTRYID "") is placed at CMDCOORDS ("lat,lng"); an existing one
 * shows its current values and keeps its place. Saving sends it to the server, whose answer brings
 * it into the session's lists and onto the map.
 */
public class CMDEntryActivity extends Activity {

	String symbolType = "";
	String entryId = "";
	String coords = "";
	String symbol = "";
	/** The keys of the type in the session's lists: cmdmsg_ for reports, cmddrw_ for drawings. */
	String prefix = "";
	EditText titleEdit;
	Button symbolButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_entry);

		Intent callingIntent = getIntent();
		symbolType = callingIntent.getStringExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE");
		entryId = callingIntent.getStringExtra("ch.quanorex.android.iof.CMDENTRYID");
		coords = callingIntent.getStringExtra("ch.quanorex.android.iof.CMDCOORDS");
		prefix = symbolType.equals("rep") ? "cmdmsg_" : "cmddrw_";
		setTitle(symbolType.equals("rep") ? "Ereignis" : "Markierung");

		titleEdit = findViewById(R.id.entryTitle);
		symbolButton = findViewById(R.id.entrySymbol);

		SparseArray<Map<String, String>> entries = symbolType.equals("rep") ? AppSession.getReports() : AppSession.getDrawings();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).get(prefix + "id").equals(entryId)) {
				titleEdit.setText(entries.get(i).get(prefix + "title"));
				symbol = entries.get(i).get(prefix + "symbol");
				coords = entries.get(i).get(prefix + "coords");
			}
		}
		showSymbol();
	}

	void showSymbol() {
		symbolButton.setText(symbol.equals("") ? getString(R.string.cmd_entry_symbol) : AppSession.getSymbolName(symbol));
	}

	public void symbolAction(View view) {
		Intent symbolsActivity = new Intent(this, CMDSymbolsActivity.class);
		symbolsActivity.putExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE", symbolType);
		startActivityForResult(symbolsActivity, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			symbol = data.getStringExtra("ch.quanorex.android.iof.CMDSYMBOLFILE");
			showSymbol();
		}
	}

	/**
	 * Sends the entry (repchg or drwchg; a new one without id) and asks for the positions and
	 * drawings of every type with it. The title goes through ByteEncoder.
	 */
	public void saveAction(View view) {
		AppSession.addRequest("?cmdact=" + symbolType + "chg,msgpos,drwlst&msgpos_type=usr,grp,bcn,trk,drw,rep,&" + prefix + "id=" + entryId
			+ "&" + prefix + "title=" + ByteEncoder.encode(titleEdit.getText().toString().trim().getBytes()) + "&" + prefix + "symbol=" + symbol
			+ "&" + prefix + "coords=" + coords + "&cmdusr_token=" + AppSession.getUserToken());
		AppSession.sendRequests(true);
		finish();
	}
}

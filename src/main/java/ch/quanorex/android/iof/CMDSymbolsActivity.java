/*
 * Lists the symbols of the requested type, grouped under category headers, and returns the chosen
 * symbol's file name to the caller. onCreate copies the session's symbols for that type into the
 * static array, and reloadSymbols turns it into a flat list of header titles and symbol keys. The
 * adapter draws that list, and a tap on a symbol row sets the result and finishes.
 */
package ch.quanorex.android.iof;

import util.AppUtils;
import imageloader.ImageLoader;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public class CMDSymbolsActivity extends ListActivity {
	
	String symbolType = "";
	/**
	 * Each value is a Map read through the keys cmdsym_category, cmdsym_name and cmdsym_file.
	 * Lookups use keys 0 to size-1, so the array must be keyed by consecutive positions starting
	 * at 0.
	 */
	static SparseArray symbols = new SparseArray();
	private SymbolAdapter adapter;
	
	/**
	 * A header is added whenever a non-empty category differs from the last header. Categories A,
	 * A, "", B give: header A, 0, 1, 2, header B, 3, and a category that comes back later gets a
	 * second header.
	 */
	void reloadSymbols() {
		adapter.clear();
		if (symbols.size() > 0) {
			String category = "";
			for (int i = 0; i < symbols.size(); i++) {
				if (!((String)((Map)symbols.get(i)).get("cmdsym_category")).equals(category) && !((String)((Map)symbols.get(i)).get("cmdsym_category")).equals("")) {
					adapter.addHeader((String)((Map)symbols.get(i)).get("cmdsym_category"));
					category = ((String)((Map)symbols.get(i)).get("cmdsym_category"));
				}
				// Symbol rows store their key as a string; getView and the click handler parse it
				// back.
				adapter.addItem(String.valueOf(i));
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent callingIntent = getIntent();
		symbolType = callingIntent.getStringExtra("ch.quanorex.android.iof.CMDSYMBOLTYPE");
		
		adapter = new SymbolAdapter();
		setListAdapter(adapter);
		ListView listview = this.getListView();
		
		listview.setBackgroundColor(Color.WHITE);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// Header rows get no tag, so tapping them does nothing.
				if (view.getTag() != null) {
					String symbolFile = (String)((Map)symbols.get(Integer.parseInt(String.valueOf(view.getTag())))).get("cmdsym_file");
					
					setResult(RESULT_OK, new Intent().putExtra("ch.quanorex.android.iof.CMDSYMBOLFILE", symbolFile));
					finish();
				}
			}
		});
		
		// clone copies the key-to-map pairs, but the Map objects are shared with the session.
		symbols = AppSession.getSymbols(symbolType).clone();
		
		reloadSymbols();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.menu_cmd_symbols, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Finishing here sets no result, so the caller receives RESULT_CANCELED.
	    case android.R.id.home:
			finish();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Adapter over a flat list mixing category titles and symbol keys; headerPositions tells the
	 * two apart.
	 */
	private class SymbolAdapter extends BaseAdapter {

		private ArrayList items = new ArrayList();
		/**
		 * Holds the list positions of header titles, so addHeader must record the index right
		 * after appending.
		 */
		private TreeSet headerPositions = new TreeSet();
		private LayoutInflater inflater;
		
		public SymbolAdapter() {
			inflater = (LayoutInflater) CMDSymbolsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addHeader(final String item) {
			items.add(item);
			headerPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		public void clear() {
			items.clear();
			headerPositions.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public String getItem(int position) {
			return (String)items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// View type 1 draws a category header and type 0 a symbol row, matching the count of 2
			// above.
			return headerPositions.contains(position) ? 1 : 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				// A fresh view is inflated on every call, and the recycled view passed in is not
				// reused.
				view = inflater.inflate(R.layout.cmd_symbol_list_entry, null);
				RelativeLayout cmdsymbol_view = view.findViewById(R.id.cmdsymbol_view);
				LinearLayout cmdsymbol_frame = view.findViewById(R.id.cmdsymbol_frame);
				TextView item_name = view.findViewById(R.id.item_name);
				item_name.setText((String)((Map)symbols.get(Integer.parseInt((String) items.get(position)))).get("cmdsym_name"));
				item_name.setTextColor(Color.parseColor("#000000"));
				
				TextView item_substitute = view.findViewById(R.id.item_substitute);
				item_substitute.setVisibility(View.GONE);
				
				ImageView item_symbol = view.findViewById(R.id.item_symbol);
				
				String symbolFileName = (String)((Map)symbols.get(Integer.parseInt((String) items.get(position)))).get("cmdsym_file");
				// The image is loaded only when the symbol has a file name; otherwise the image
				// and frame keep the visibility set in the layout.
				if (symbolFileName.length() > 0) {
					ImageLoader.with(item_symbol)
					.load(AppUtils.getAppServer("")+"iof/gfx/cmd_symbol/"+symbolFileName+"-64x64.png");
					item_symbol.setVisibility(View.VISIBLE);
					cmdsymbol_frame.setVisibility(View.VISIBLE);
				}
				
				ImageView item_favorite = view.findViewById(R.id.item_favorite);
				item_favorite.setVisibility(View.GONE);
				
				cmdsymbol_view.setVisibility(View.VISIBLE);
				
				// The tag carries the symbol key that the click handler uses to look up the file
				// name.
				view.setTag(items.get(position));
				break;
			case 1:
				view = inflater.inflate(R.layout.cmd_symbol_list_header, null);
				((TextView) view.findViewById(R.id.category_name)).setText((String) items.get(position));
				break;
			}
			return view;
		}

	}
	
}

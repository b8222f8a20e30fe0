package util;

import ch.quanorex.android.iof.R;
import imageloader.ImageLoader;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Map;

/**
 * List rows for GroupsActivity: each row shows a group's name and its image. The groups are the maps
 * at keys 0..n-1 of the SparseArray (grp_name, grp_image_s, ...).
 */
public class GroupsAdapter extends BaseAdapter {
	private Activity activity;
	private SparseArray groups;

	public GroupsAdapter(Activity activity, SparseArray groups) {
		this.activity = activity;
		this.groups = groups;
	}

	public int getCount() {
		return groups.size();
	}

	public Object getItem(int position) {
		return groups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A fresh row each time, so an image still loading never lands in a row reused for another group.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = activity.getLayoutInflater().inflate(R.layout.groups_row, parent, false);
		Map group = (Map) groups.get(position);
		((TextView) row.findViewById(R.id.groupName)).setText((String) group.get("grp_name"));
		if (!((String) group.get("grp_image_s")).equals("")) {
			ImageLoader.with(row.findViewById(R.id.groupImage)).load((String) group.get("grp_image_s"));
		}
		return row;
	}
}

/*
 * Click listener for the journal-type button in the add-entry dialog. It lists the names from
 * CMDReportActivity.journalTypes, and on a pick it writes the name to the button and the type's
 * cmdjrt_id into the activity's journalTypeId. "Keinen" clears the button and sets the id to an
 * empty string rather than the dialog's starting "0".
 */
package ch.quanorex.android.iof;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class JournalTypePicker implements View.OnClickListener {

	JournalTypePicker(CMDReportActivity activity,
			final Button button) {

		reportActivity = activity;
		this.button = button;
	}

	final CMDReportActivity reportActivity;

	final Button button;

	@Override
	@SuppressWarnings("unchecked")
	public void onClick(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(reportActivity);

		builder.setTitle("Journaltyp");

		final List<String> options = new ArrayList<String>();

		// Option i comes from journalTypes.get(i), which the selection handler relies on to map
		// the chosen position back to an id.
		for (int i = 0; i < CMDReportActivity.journalTypes.size(); ++i)
			options.add((String) ((Map) CMDReportActivity.journalTypes.get(i)).get("cmdjrt_name"));

		builder.setItems(
				options.toArray(new CharSequence[options.size()]),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {

						button.setText(options.get(item));
                        reportActivity.journalTypeId = (String) ((Map) CMDReportActivity.journalTypes.get(item)).get("cmdjrt_id");
					}

				});

		builder.setNegativeButton(reportActivity.getString(R.string.app_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Abbruch
					}
				});

		builder.setNeutralButton("Keinen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				button.setText("");
                reportActivity.journalTypeId = "";

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}

/*
 * Builds list rows for documents, one row per entry of the list it is given. Each entry is looked
 * up in DocsActivity.allDocs, and that index is used to read the parallel static lists docTitles,
 * docInfos, docFiles and docSizes, which fill in a title, an info line and an icon.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DocsAdapter extends BaseAdapter {
    private ArrayList items;
    /**
     * Static, so every instance shares it; each constructor replaces it with an inflater from its
     * own activity.
     */
    private static LayoutInflater inflater = null;

    public DocsAdapter(Activity activity, ArrayList items) {
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View vi, ViewGroup parent) {
        View v = vi;
        if(vi == null)
            v = inflater.inflate(R.layout.docitem, null);

        // Stays 0 when allDocs is empty, so the title and info then come from index 0 of the
        // parallel lists.
        int docAllPos = 0;
        if(!DocsActivity.allDocs.isEmpty())
            docAllPos = DocsActivity.allDocs.indexOf(items.get(position));
        TextView text = v.findViewById(R.id.itemText);
        text.setText((String) DocsActivity.docTitles.get(docAllPos));
        TextView text2 = v.findViewById(R.id.docText2);
        ImageView docIcon = v.findViewById(R.id.docImage);
        if(!DocsActivity.allDocs.isEmpty()) {
            String infoText = "";
            // An entry with a file name shows its size, parsed as a decimal integer and formatted
            // by AppUtils, either alone or after the info and a bullet, as in "info • size". An
            // entry without a file name shows only its info.
            if(((String) DocsActivity.docFiles.get(docAllPos)).length() > 0) {
                if(((String) DocsActivity.docInfos.get(docAllPos)).length() > 0) {
                    infoText = (String) DocsActivity.docInfos.get(docAllPos) + " \u2022 " + AppUtils.formatSize(Integer.parseInt((String) DocsActivity.docSizes.get(docAllPos)));
                } else {
                    infoText = AppUtils.formatSize(Integer.parseInt((String) DocsActivity.docSizes.get(docAllPos)));
                }
            } else {
                infoText = (String) DocsActivity.docInfos.get(docAllPos);
            }
            if(((String) DocsActivity.docFiles.get(docAllPos)).length() > 0) {
                File documentDir = MainActivity.getDocumentDir();
                File file = new File(documentDir,(String) DocsActivity.docFiles.get(docAllPos));
                // Blue when the named file is already in the document directory, and green when it
                // is named but not there. Entries without a file name get the web icon.
                if(file.exists())
                    docIcon.setImageResource(R.drawable.inbox_44_blue);
                else
                    docIcon.setImageResource(R.drawable.inbox_44_green);
            } else
                docIcon.setImageResource(R.drawable.icon_http);
            text2.setText(infoText);
        } else {
            text2.setText((String) DocsActivity.docInfos.get(docAllPos));
            docIcon.setImageResource(R.drawable.icon_http);
        }
        return v;
    }
}

/*
 * Builds list rows for news entries. The given list supplies each title, and NewsActivity's static
 * newsDates and newsImages supply the date line and an optional picture at the same position.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import imageloader.ImageLoader;

/**
 * Rows for news items. NewsActivity.newsDates and newsImages are read at the same position as items, so
 * all three must stay the same length.
 */
public class NewsAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList items;
    /**
     * Shared by all instances and replaced by each constructor.
     */
    private static LayoutInflater inflater = null;

    public NewsAdapter(Activity activity, ArrayList items) {
        this.activity = activity;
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
            v = inflater.inflate(R.layout.newsitem, null);

        TextView text2 = v.findViewById(R.id.itemText2);
        String dateTmp = NewsActivity.newsDates.get(position);
        // Reorders an eight-character YYYYMMDD value into DD.MM.YYYY using fixed offsets. A
        // shorter value makes substring throw.
        text2.setText(dateTmp.substring(6, 8) + "." + dateTmp.substring(4, 6) + "." + dateTmp.substring(0, 4));

        TextView text = v.findViewById(R.id.itemText);
        text.setText((String) items.get(position));

        ImageView newsImage = v.findViewById(R.id.newsImage);
        String imgUrl = NewsActivity.newsImages.get(position);
        // Visibility is set in both branches because a recycled row may still carry another
        // entry's state. GONE also frees the picture's space for entries without an image.
        if(imgUrl.length() > 0) {
            ImageLoader.with(newsImage).load(imgUrl);
            newsImage.setVisibility(View.VISIBLE);
        } else {
            newsImage.setVisibility(View.GONE);
        }

        return v;
    }
}

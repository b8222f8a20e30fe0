/*
 * Shows the media entries of a group gallery as a grid of thumbnails, from an XML string passed in
 * the intent. onCreate splits that XML on media tags and fills four parallel arrays per entry:
 * image, thumbnail, download URL and file name. ImageAdapter builds one grid cell per thumbnail
 * URL. Tapping a cell opens SlidesActivity with the whole XML and the tapped position.
 */
package ch.quanorex.android.iof;

import imageloader.ImageLoader;
import util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class GroupsGalleryActivity extends Activity {

    /**
     * Pixels per dp from onCreate; the adapter uses it to size 80dp cells.
     */
    float density = 1f;
    String appUrl = "";
	String groupsType = "";
	String groupsName = "";
	String groupsId = "";
	String galleryTitle = "";
	String galleryImagesXml = "";
	
	/**
	 * Parallel arrays sharing one index per media entry; they stay empty when the XML has no
	 * media, which leaves the grid empty.
	 */
	String fileNames[] = new String[0], imageUrls[] = new String[0], thumbUrls[] = new String[0], downloadUrls[] = new String[0];
	
	String toolsId = "";
	String toolsName = "";
	String locationLla = "";    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_gallery);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        
        Intent intent = getIntent();
        appUrl = intent.getStringExtra("ch.quanorex.android.iof.APPIOFURL");
        groupsType = intent.getStringExtra("ch.quanorex.android.iof.GROUPSTYPE");
        groupsName = intent.getStringExtra("ch.quanorex.android.iof.GROUPSNAME");
        galleryTitle = intent.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYTITLE");

        galleryImagesXml = intent.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES");
        setTitle(galleryTitle);
        
        groupsId = intent.getStringExtra("ch.quanorex.android.iof.GROUPSID");
        toolsId = intent.getStringExtra("ch.quanorex.android.iof.TOOLSID");
        toolsName = intent.getStringExtra("ch.quanorex.android.iof.TOOLSNAME");
        locationLla = intent.getStringExtra("ch.quanorex.android.iof.LOCATIONLLA");

        // arr[0] is the text before the first media tag, so n entries give n+1 parts and arrays of
        // length n.
        if (galleryImagesXml.contains("<media>")) {
            String[] arr = galleryImagesXml.split("<media>");
            fileNames = new String[arr.length-1];            
            imageUrls = new String[arr.length-1];
            thumbUrls = new String[arr.length-1];
            downloadUrls = new String[arr.length-1];
            for (int m=1; m<arr.length; m++) {
            	
            	imageUrls[m-1] = AppUtils.getTagValue(arr[m], "image");
            	thumbUrls[m-1] = AppUtils.getTagValue(arr[m], "thumb");
            	
            	// The download URL falls back to the image URL, then to an empty string.
            	if (!AppUtils.getTagValue(arr[m], "download").equals("")) {
            		downloadUrls[m-1] = AppUtils.getTagValue(arr[m], "download");
            	} else if (!AppUtils.getTagValue(arr[m], "image").equals("")) {
            		downloadUrls[m-1] = AppUtils.getTagValue(arr[m], "image");            		
            	} else {
            		downloadUrls[m-1] = "";
            	}
            	
            	// without an explicit file name, use the last path segment of the download URL
            	if (!AppUtils.getTagValue(arr[m], "grm_file").equals("")) {
            		fileNames[m-1] = AppUtils.getTagValue(arr[m], "grm_file");
            	} else if (!downloadUrls[m-1].equals("")) {
            		// e.g. "a/b/photo.jpg" gives "photo.jpg"; with neither a file tag nor a
            		// download URL the name stays null.
            		String [] dl = downloadUrls[m-1].split("/");
            		fileNames[m-1] = dl[dl.length-1];
            	}
            }
        }
        
        GridView gridView = findViewById(R.id.group_gallery_grid);
        // Built after the arrays are filled, since getCount reads thumbUrls.length.
        adapter = new ImageAdapter(getApplicationContext());
        gridView.setAdapter(adapter);
        
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
    			Intent intent = new Intent(GroupsGalleryActivity.this, SlidesActivity.class);
    			intent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES", galleryImagesXml);
    			// Grid positions match media indices one to one, so SlidesActivity can re-parse
    			// the same XML and open the tapped entry.
    			intent.putExtra("ch.quanorex.android.iof.GROUPSGALLERYPOS", position);
    			startActivity(intent);
            }
        });
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.groups_gallery, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}    
    
    private ImageAdapter adapter;
    
	/**
	 * Backs the grid from thumbUrls; items are identified only by position, as getItem and
	 * getItemId return fixed values.
	 */
	private class ImageAdapter extends BaseAdapter {
	    private Context context;

	    public ImageAdapter(Context c) {
	        context = c;
	    }
	    
	    public int getCount() {
            return thumbUrls.length;
	    }
	
	    public Object getItem(int position) {
	        return null;
	    }
	
	    public long getItemId(int position) {
	        return 0;
	    }
	    
	    /**
	     * Recycles convertView when given one; only new views get the 80dp square layout and
	     * center-crop scaling.
	     */
	    public View getView(int position, View convertView, ViewGroup grid) {
	        ImageView imageView;
	        if (convertView == null) {
	            imageView = new ImageView(context);
		        // AbsListView.LayoutParams is used because the GridView is the parent of each
		        // cell.
		        ViewGroup.LayoutParams lp = new AbsListView.LayoutParams((int)(80f * density), (int)(80f * density));
		        imageView.setLayoutParams(lp);
		        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        } else {
	            imageView = (ImageView) convertView;
	        }
	        
	        // Requested on every call, including recycled views, so a reused cell gets the
	        // thumbnail of its new position, resized to the cell's pixel size.
	        ImageLoader.with(imageView).resize((int)(80f * density), (int)(80f * density)).load(thumbUrls[position]);
	        
	        return imageView;
	    }
	    
	}    
    
}

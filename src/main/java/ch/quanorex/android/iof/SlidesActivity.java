/*
 * Shows a swipeable gallery of images, described by a markup string passed in the launching
 * intent, opening at a given position. onCreate splits the string into media blocks and fills
 * parallel arrays of image, thumbnail and download URLs and file names, one slot per block. The
 * pager's adapter starts with the image URLs. The menu switches the adapter between the image URLs
 * and the download URLs, and showOriginal keeps the menu in step.
 */
package ch.quanorex.android.iof;

import util.AppUtils;

import gallery.BaseGalleryAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class SlidesActivity extends FragmentActivity {
    private BaseGalleryAdapter galleryAdapter;
    String galleryImagesXml = "";
    int startPosition = 0;
    boolean showOriginal = false;
    String[] fileNames = new String[0];
    String[] imageUrls = new String[0];
    String[] thumbUrls = new String[0];
    String[] downloadUrls = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slides);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        galleryImagesXml = i.getStringExtra("ch.quanorex.android.iof.GROUPSGALLERYIMAGES");
        startPosition = i.getIntExtra("ch.quanorex.android.iof.GROUPSGALLERYPOS", 0);

        // The extra must be present, since contains is called on it. Without any media tag the
        // arrays keep length 0 and the pager stays empty. Text before the first tag is ignored, so
        // N tags give N slots.
        if (galleryImagesXml.contains("<media>")) {
            String[] mediaArray = galleryImagesXml.split("<media>");
            fileNames = new String[mediaArray.length - 1];
            imageUrls = new String[mediaArray.length - 1];
            thumbUrls = new String[mediaArray.length - 1];
            downloadUrls = new String[mediaArray.length - 1];
            for (int k = 1; k < mediaArray.length; k++) {
                imageUrls[k - 1] = AppUtils.getTagValue(mediaArray[k], "image");
                thumbUrls[k - 1] = AppUtils.getTagValue(mediaArray[k], "thumb");

                // The download URL falls back to the image URL, and then to an empty string.
                if (!AppUtils.getTagValue(mediaArray[k], "download").equals(""))
                    downloadUrls[k - 1] = AppUtils.getTagValue(mediaArray[k], "download");
                else if (!AppUtils.getTagValue(mediaArray[k], "image").equals(""))
                    downloadUrls[k - 1] = AppUtils.getTagValue(mediaArray[k], "image");
                else
                    downloadUrls[k - 1] = "";

                // A file name comes from the grm_file tag, or else from the last path segment of
                // the download URL, so "a/b/c.jpg" gives "c.jpg". With neither, the slot stays
                // null.
                if (!AppUtils.getTagValue(mediaArray[k], "grm_file").equals(""))
                    fileNames[k - 1] = AppUtils.getTagValue(mediaArray[k], "grm_file");
                else if (!downloadUrls[k - 1].equals(""))
                    fileNames[k - 1] = downloadUrls[k - 1].split("/")[downloadUrls[k - 1].split("/").length - 1];
            }
        }

        // One image at a time, swipeable, starting at startPosition.
        ViewPager pager = findViewById(R.id.contentLayout);

        galleryAdapter = new GalleryAdapter(getApplicationContext());
        galleryAdapter.setUrls(imageUrls);
        pager.setAdapter(galleryAdapter);
        pager.setCurrentItem(startPosition);
    }

    /**
     * Adds only a stored context to BaseGalleryAdapter, which receives its URLs through setUrls.
     */
    class GalleryAdapter extends BaseGalleryAdapter {
        private Context context;

        public GalleryAdapter(Context context) {
            this.context = context;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.slides, menu);
        // The menu offers the other choice: the originals while the images show, and back.
        menu.findItem(R.id.action_original).setVisible(!showOriginal);
        menu.findItem(R.id.action_original_hide).setVisible(showOriginal);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_original:
                showOriginal = true;
                galleryAdapter.setUrls(downloadUrls);
                // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the visible menu
                // item flips along with showOriginal.
                invalidateOptionsMenu();
                return true;
            case R.id.action_original_hide:
                showOriginal = false;
                galleryAdapter.setUrls(imageUrls);
                invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}

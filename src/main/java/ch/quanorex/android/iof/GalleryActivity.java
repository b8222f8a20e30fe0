/*
 * Shows a fixed set of drawable images, passed in the launching intent, as a horizontal strip of
 * thumbnails above a zoomable main image, with an optional PDF action. onCreate reads the image,
 * thumbnail, title and PDF extras, then builds one thumbnail per entry of the thumbnail array,
 * with 1dp spacers between them, and shows image 0. Tapping a thumbnail moves the highlight to it
 * and decodes the full image at the same index into the zoom view. The image array must therefore
 * have at least as many entries as the thumbnail array. The PDF menu item is shown only when a
 * nonzero PDF resource id was passed.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class GalleryActivity extends Activity {

	/**
	 * Pixels per dp, set in onCreate and multiplied into every size, so on a screen with density
	 * 2.0 a 75dp thumbnail is 150px wide.
	 */
	float density = 1f;
	
	/**
	 * These empty defaults are replaced by intent extras in onCreate; pdfResource stays 0 when no
	 * PDF extra is sent, which hides the PDF menu item.
	 */
	int galleryImages[] = new int[0];
	int galleryThumbs[] = new int[0];
	int pdfResource = 0;
	
	LinearLayout thumbStrip;
	
	private Bitmap currentBitmap;
	private ImageViewTouch imageView;
	
    /**
     * Builds a 75x75dp vertical cell holding a 75x73dp image with a 2dp spacer under it; the
     * listener captures index so each cell shows its own full image.
     */
    View createThumbnail(final int index) {
    	final LinearLayout layout = new LinearLayout(getApplicationContext());
        ViewGroup.LayoutParams lp = new LayoutParams((int)(75f * density), (int)(75f * density));
        layout.setLayoutParams(lp);
        layout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setOnClickListener(new OnClickListener() {
        	public void onClick (View v) {
        		// clear the highlight of all thumbnails, then mark the selected one
        		for (int i=0; i<thumbStrip.getChildCount(); i++) {
        			// Alpha 0x00 makes this the highlight colour fully transparent, so only the
        			// tapped cell keeps a visible background.
        			thumbStrip.getChildAt(i).setBackgroundColor(0x00DE3353);
				}
        		layout.setBackgroundColor(0xFFDE3353);
        		showImage(index);
        	}
        });
        // The first cell starts highlighted because onCreate shows image 0.
        if (index==0) {
        	layout.setBackgroundColor(0xFFDE3353);
        }
        
        ImageView iv = new ImageView(getApplicationContext());
        lp = new LayoutParams((int)(75f * density), (int)(73f * density));
        iv.setLayoutParams(lp);
        iv.setScaleType(ScaleType.FIT_XY);
        iv.setImageResource(galleryThumbs[index]);        
        layout.addView(iv);

	    View v = new View(getApplicationContext());
		v.setLayoutParams(new LayoutParams((int)(75f * density), (int)(2f * density)));
		layout.addView(v);        
        
        return layout;
    }
	
	/**
	 * Decodes the full-size resource synchronously on the calling thread each time and replaces
	 * the bitmap in the zoom view; index must be valid for galleryImages.
	 */
	void showImage(int index) {
		
		imageView = findViewById(R.id.view);
		
        currentBitmap = BitmapFactory.decodeResource(getResources(), galleryImages[index]);
        imageView.setImageBitmap(currentBitmap);
        
	}
	
	/**
	 * Hands the PDF resource id and a fixed title to PDFActivity through extras.
	 */
	public void openPdf() {
		Intent pdfIntent = new Intent(this, PDFActivity.class);
		pdfIntent.putExtra("ch.quanorex.android.iof.PDF_TITLE", "PDF");
		pdfIntent.putExtra("ch.quanorex.android.iof.PDF_RES", pdfResource);
		startActivity(pdfIntent);
	}
		
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
                
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Converting 1dp gives the pixel size of one dp on this display.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        
        Intent intent = getIntent();
        galleryImages = intent.getIntArrayExtra("ch.quanorex.android.iof.GALLERYIMAGES");
        galleryThumbs = intent.getIntArrayExtra("ch.quanorex.android.iof.GALLERYTHUMBS");
        String galleryTitle = intent.getStringExtra("ch.quanorex.android.iof.GALLERYTITLE");
        // Read only when present, so a missing extra leaves pdfResource at 0.
        if (intent.hasExtra("ch.quanorex.android.iof.GALLERYPDF")) {
        	pdfResource = intent.getIntExtra("ch.quanorex.android.iof.GALLERYPDF", 0);
        }
        setTitle(galleryTitle);
        
    	thumbStrip = findViewById(R.id.thumb_strip);
    	
	    // A spacer goes before every thumbnail but the first, so 3 thumbnails give thumb, spacer,
	    // thumb, spacer, thumb.
	    for (int i=0; i<galleryThumbs.length; i++) {
			if (i>0) {
			    View v = new View(getApplicationContext());
				v.setLayoutParams(new LayoutParams((int)(1f * density), (int)(75f * density)));
				thumbStrip.addView(v);
			}
			thumbStrip.addView(createThumbnail(i));
		}
		
		// Needs at least one entry in galleryImages.
		showImage(0);
        
    }
    
    MenuItem pdfMenuItem;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery, menu);

		pdfMenuItem = menu.findItem(R.id.action_pdf);
        // The menu is built after onCreate, so pdfResource already holds the intent value here.
        if (pdfResource == 0) {
            pdfMenuItem.setVisible(false);
            pdfMenuItem.setEnabled(false);
        } else {
        	pdfMenuItem.setVisible(true);
        	pdfMenuItem.setEnabled(true);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        // The action bar's up button simply closes this screen.
        case android.R.id.home:
            finish();
            return true;
        case R.id.action_pdf:
        	openPdf();
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}    
    
}

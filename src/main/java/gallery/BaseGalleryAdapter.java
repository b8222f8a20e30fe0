package gallery;

import imageloader.ImageLoader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The pages of a swipeable gallery: one image per page, loaded from the URL at the page's position.
 */
public class BaseGalleryAdapter extends PagerAdapter {
	private String[] urls = new String[0];

	/**
	 * Shows the images of these URLs; the pages already shown are built anew.
	 */
	public void setUrls(String[] urls) {
		this.urls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView page = new ImageView(container.getContext());
		container.addView(page);
		ImageLoader.with(page).load(urls[position]);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object page) {
		container.removeView((View) page);
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == page;
	}

	/**
	 * No page stays after setUrls, so each is built again with its new URL.
	 */
	@Override
	public int getItemPosition(Object page) {
		return POSITION_NONE;
	}
}

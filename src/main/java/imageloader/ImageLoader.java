package imageloader;

import android.widget.ImageView;

import imagebuilder.ImageViewLoader;

/**
 * An image request: with(view) names the view, resize(w, h) the size to scale to, and load(url)
 * fetches the image off the main thread and sets it on the view.
 */
public abstract class ImageLoader {

	protected int width = 0;
	protected int height = 0;

	public static ImageLoader with(ImageView view) {
		return new ImageViewLoader(view);
	}

	/** Scales the loaded image to w x h pixels. */
	public ImageLoader resize(int w, int h) {
		width = w;
		height = h;
		return this;
	}

	public abstract void load(String url);
}

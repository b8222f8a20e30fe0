package imagebuilder;

import java.io.InputStream;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import imageloader.ImageLoader;

/**
 * Loads an image into an ImageView: the download and decoding run on a worker thread, the view is
 * set on the main thread. A failed load leaves the view as it was.
 */
public class ImageViewLoader extends ImageLoader {

	private final ImageView view;

	public ImageViewLoader(ImageView view) {
		this.view = view;
	}

	@Override
	public void load(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					Bitmap decoded = BitmapFactory.decodeStream(in);
					if (decoded == null) return;
					final Bitmap bitmap = (width > 0 && height > 0) ? Bitmap.createScaledBitmap(decoded, width, height, true) : decoded;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				}
			}
		}).start();
	}
}

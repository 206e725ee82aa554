package com.utils.ace;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told on the main thread when ImageDownloader has an image.
 */
public interface OnImageDownload {
	/**
	 * This is called only with a decoded bitmap, never for a failed download.
	 */
	void onDownloadSucc(Bitmap bitmap, String c_url, ImageView imageView);
}

package com.utils.ace;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images in the background and keeps a copy of each under external storage plus the
 * given folder, so the next request for the same address reads the file.
 */
public class ImageDownloader {

	public void imageDownload(String url, ImageView imageView, String path, Context context,
			OnImageDownload download) {
		new ImageTask(url, imageView, path, download).execute();
	}

	private static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;
		private final String path;
		private final OnImageDownload download;

		ImageTask(String url, ImageView imageView, String path, OnImageDownload download) {
			this.url = url;
			this.imageView = imageView;
			this.path = path;
			this.download = download;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			File dir = new File(Environment.getExternalStorageDirectory() + path);
			// Addresses with the same last path part share one cached file.
			File file = new File(dir, url.substring(url.lastIndexOf("/") + 1));
			try {
				// An existing file is decoded without any network request, however old it is.
				if (!file.exists()) {
					dir.mkdirs();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					// Any status other than 200 gives up before a file is created.
					if (conn.getResponseCode() != 200) {
						conn.disconnect();
						return null;
					}
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					conn.disconnect();
				}
				// decodeFile gives null for data it cannot decode, which counts as a failure.
				return BitmapFactory.decodeFile(file.getPath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed download reaches neither the view nor the callback.
			if (bitmap == null) {
				return;
			}
			// A recycled row may show another book by now: only the view still tagged with this
			// address gets the image.
			if (url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
			// The callback runs even when the view now shows another address.
			download.onDownloadSucc(bitmap, url, imageView);
		}
	}
}

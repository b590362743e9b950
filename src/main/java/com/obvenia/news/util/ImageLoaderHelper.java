package com.obvenia.news.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.obvenia.news.system.MyApplication;

import java.io.File;

public class ImageLoaderHelper {

	private e_2 loaderConfig;
	private d_2 imageLoader;
	private File cacheDir;

	{
		imageLoader = d_2.a();
		cacheDir = com.a.a.c.e.a(MyApplication.getInstance(), "/co_for_news/caches/");

		loaderConfig = new e_2.a(
				MyApplication.getInstance())
				.a(1080, 1920)
				.a(2).b(2).a()
				.a(new com.a.a.a.b.a.c())
				.c(2 * 1048576).d(50 * 1024 * 1024)
				.a(new com.a.a.a.a.b.c()).a(com.a.a.b.a.g.LIFO)
				.e(100).a(new com.a.a.a.a.a.b(cacheDir))
				.a(c_2.t())
				.a(new com.a.a.b.d.a(MyApplication.getInstance(), 10 * 1000, 30 * 1000)).b();
	}

	public ImageLoaderHelper(Context context) {
		imageLoader.a(loaderConfig);
	}

	public void displayImage(String uri, ImageView image, int resourceId) {
		if (!uri.equals(image.getTag())) {
			c_2.a builder = new c_2.a();
			builder.a(resourceId);
			builder.c(resourceId);
			builder.b(resourceId);
			builder.a(false);
			builder.b(true);
			builder.a(com.a.a.b.a.d.IN_SAMPLE_INT);
			builder.a(Bitmap.Config.RGB_565);
			c_2 options = builder.a();
			try {
				imageLoader.a(uri, image, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		image.setTag(uri);
	}
}

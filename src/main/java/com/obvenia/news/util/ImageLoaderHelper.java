/*
 * Configures the shared Universal Image Loader singleton with two threads, a last-in-first-out
 * queue, a weak-reference memory cache and a disk cache in the app's own cache directory. It then
 * loads URLs into ImageViews with a single placeholder drawable. The instance initializer builds
 * the configuration before the constructor body passes it to init, so an instance must exist
 * before displayImage is used.
 */
package com.obvenia.news.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obvenia.news.system.MyApplication;

import java.io.File;

public class ImageLoaderHelper {

	private ImageLoaderConfiguration loaderConfig;
	private ImageLoader imageLoader;
	private File cacheDir;

	{
		imageLoader = ImageLoader.getInstance();
		cacheDir = StorageUtils.getOwnCacheDirectory(MyApplication.getInstance(), "/co_for_news/caches/");

		// Network fetches time out after 10 s to connect and 30 s to read. LIFO order starts the
		// most recently queued request first.
		loaderConfig = new ImageLoaderConfiguration.Builder(
				MyApplication.getInstance())
				.memoryCacheExtraOptions(1080, 1920)
				.threadPoolSize(2).threadPriority(2).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2 * 1048576).diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.diskCacheFileCount(100).diskCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(MyApplication.getInstance(), 10 * 1000, 30 * 1000)).build();
	}

	public ImageLoaderHelper(Context context) {
		imageLoader.init(loaderConfig);
	}

	public void displayImage(String uri, ImageView image, int resourceId) {
		// The view's tag remembers the last URI requested for it, so binding the same URI again
		// skips a new request. The tag is updated on both paths.
		if (!uri.equals(image.getTag())) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(resourceId);
			builder.showImageOnFail(resourceId);
			builder.showImageForEmptyUri(resourceId);
			// Images skip the memory cache but are kept on disk. RGB_565 uses two bytes per pixel
			// instead of four.
			builder.cacheInMemory(false);
			builder.cacheOnDisk(true);
			builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			DisplayImageOptions options = builder.build();
			try {
				imageLoader.displayImage(uri, image, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		image.setTag(uri);
	}
}

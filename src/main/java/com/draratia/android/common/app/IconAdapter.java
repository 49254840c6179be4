package com.draratia.android.common.app;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draratia.android.common.util.ImageLoader;

/**
 * A list adapter whose rows bind icons through an ImageLoader; the loader stops when the
 * activity is destroyed.
 */
public abstract class IconAdapter<K, T> extends BaseAdapter implements IconActivity.LifeCycleMoniter {
	private final boolean mEnabled;
	private final int mDefaultRes;
	private final int mLoadingRes;

	/**
	 * Both loads are forwarded to the subclass, so the loader itself does not decide where icons
	 * come from.
	 */
	private final ImageLoader<T> mLoader = new ImageLoader<T>() {
		@Override
		protected Bitmap loadImageLocal(String key, String url, T param) {
			return IconAdapter.this.loadImageLocal(key, url, param);
		}

		@Override
		protected Bitmap loadImageRemote(String key, String url, T param) {
			return IconAdapter.this.loadImageRemote(key, url, param);
		}
	};

	/**
	 * @param enabled when false, every row shows the default picture and nothing is loaded
	 */
	public IconAdapter(boolean enabled, int defaultRes, int loadingRes) {
		mEnabled = enabled;
		mDefaultRes = defaultRes;
		mLoadingRes = loadingRes;
	}

	/**
	 * A null key is passed on as null; any other key is used through toString(), so keys meant to
	 * stay apart need distinct strings.
	 */
	protected void bindImage(K key, String url, ImageView image, T param) {
		if (!mEnabled) {
			image.setImageResource(mDefaultRes);
			return;
		}
		mLoader.bindImage(key == null ? null : key.toString(), url, param, image, mDefaultRes, mLoadingRes);
	}

	protected abstract Bitmap loadImageLocal(String key, String url, T param);

	protected abstract Bitmap loadImageRemote(String key, String url, T param);

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	/**
	 * Stops the loader; the other lifecycle hooks do nothing here.
	 */
	public void onDestroy() {
		mLoader.stop();
	}
}

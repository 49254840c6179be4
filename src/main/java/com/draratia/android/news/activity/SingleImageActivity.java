/*
 * Shows one image full-screen from the "image_url" and "id" extras, and any tap on the layout
 * closes it. It first asks GraphManager for a stored file named "<id>_single.png" and shows that
 * image at once if it exists. Otherwise GetImageThread downloads and decodes the image, saves it
 * under that name and then shows it, so later opens of the same id read the file. If the url is
 * missing or empty, no load is attempted.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.news.GraphManager;
import com.draratia.android.news.R;

/**
 * 显示图片的 activity
 */
public class SingleImageActivity extends Activity {
	private ImageView mImage;
	private ProgressBar mProgressBar;
	/**
	 * Names the stored file. Bundle.getLong returns 0 when the "id" extra is absent.
	 */
	private long mId = 0;
	private String mUrl = "";
	private final GraphManager mGraphManager = new GraphManager();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_image_activity);

		Bundle bundle = this.getIntent().getExtras();
		mUrl = bundle.getString("image_url");
		mId = bundle.getLong("id");
		mImage = (ImageView) findViewById(R.id.detail_image);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});


		// If the stored-file lookup throws, both the image and the progress bar are hidden.
		if (mUrl != null && mUrl.length() > 0) {
			try {
				Bitmap originBitmap = getSinglePic(mId + "_single.png");
				if(null!=originBitmap){
					mImage.setImageBitmap(getSinglePic(mId + "_single.png"));
					mImage.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}else{
					// The image is hidden during the download, and the progress bar stays up until
					// the thread's finally block hides it.
					mImage.setVisibility(View.GONE);
					GetImageThread getImageThread = new GetImageThread();
					getImageThread.start();
				}
			} catch (Exception e) {
				mImage.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
			}
		}

	}
	
	private Bitmap getSinglePic(String fileName) throws Exception {
		return mGraphManager.getSinglePic(fileName);
	}
	
	private  void saveSinglePic(Bitmap bitmap, String fileName) {
		mGraphManager.saveSinglePic(bitmap, fileName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}


	/**
	 * Runs the download off the main thread and checks the url again before downloading.
	 */
	class GetImageThread extends Thread {
		@Override
		public void run() {
			try {
				if (mUrl != null && mUrl.length() != 0) {
					byte[] imageData = NetworkUtils.downLoadImage(mUrl);
					final Bitmap originBitmap = BitmapFactory.decodeByteArray(
							imageData, 0, imageData.length);
					// The file is saved before the image is shown. Any failure skips both, hides
					// the progress bar and says the load failed.
					saveSinglePic(originBitmap, mId + "_single.png");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mImage.setVisibility(View.VISIBLE);
							mImage.setImageBitmap(originBitmap);
						}
					});
				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SingleImageActivity.this, R.string.error_load, Toast.LENGTH_SHORT).show();
					}
				});
			} finally {
				// The progress bar is hidden once on every path
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			}

		}
	}
}

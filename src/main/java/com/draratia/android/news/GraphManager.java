/*
 * Saves and loads bitmaps as JPEG files on external storage under the app folder. Detail pictures
 * go into a subfolder per id and are named by the MD5 hex of their name, so any string maps to a
 * fixed-length file name; single pictures use the name as given. Each read and write first checks
 * that external storage is mounted and otherwise gives false or null.
 */
package com.draratia.android.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.draratia.android.common.util.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GraphManager {

	public static String FILE_FOLDER_PATH = News.APP_SDCARD_FOLDER + "/pic/";
	public static String DETAIL_FOLDER_PATH = News.APP_SDCARD_FOLDER + "/detail/";

	public boolean saveGuideDetailPic(Bitmap bitmap, String graphname, long id) {
		//md5带入进去
		String filename = DigestUtils.md5Hex(graphname);
		// For example, id 42 gives the folder FILE_FOLDER_PATH + "42/".
		return saveBitmap(bitmap, FILE_FOLDER_PATH + id + "/", filename);
	}

	public Bitmap getGuideDetailPic(String graphname, long id) throws Exception {
		String filename = DigestUtils.md5Hex(graphname);
		return getBitmap(FILE_FOLDER_PATH + id + "/", filename);
	}

	public boolean saveSinglePic(Bitmap bitmap, String graphname) {
		return saveBitmap(bitmap, FILE_FOLDER_PATH, graphname);
	}

	public Bitmap getSinglePic(String graphname) throws Exception {
		return getBitmap(FILE_FOLDER_PATH, graphname);
	}

	/**
	 * Creates the folder and file if needed, then writes the bitmap as JPEG at quality 100;
	 * returns true only when compress and flush ran without an exception.
	 */
	private boolean saveBitmap(Bitmap mBitmap, String FolderPath, String fileName) {
		boolean result = false;
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return result;
		}

		File file;
		File sdDir = null;

		sdDir = new File(FolderPath);
		if (!sdDir.exists()) {
			sdDir.mkdirs();
		}
		// The folder paths already end in "/", so this adds a second slash; java.io.File collapses
		// it, so getBitmap's FolderPath + fileName finds the same file.
		file = new File(FolderPath + "/" + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				return result;
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}

			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Returns null when storage is not mounted, the file is missing or decoding fails; close
	 * errors, including a null stream when opening fails, are swallowed.
	 */
	private Bitmap getBitmap(String FolderPath, String fileName) throws Exception {

		Bitmap mBitmap = null;
		File file;
		String sdStatus = Environment.getExternalStorageState();

		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return mBitmap;
		}

		String filePathStr = FolderPath + fileName;

		file = new File(filePathStr);
		if (file.exists()) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(file);

				mBitmap = BitmapFactory.decodeStream(fileInputStream);
			} catch (Exception e) {
				try {
					fileInputStream.close();
				} catch (Exception ee) {
				}
			} finally {
				try {
					fileInputStream.close();
				} catch (Exception e) {
				}
			}

		}
		return mBitmap;

	}

	/**
	 * A .nomedia file in the app folder keeps the Android media scanner from indexing the cached
	 * pictures.
	 */
	public static void saveNoMedia() {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return;
		}

		File file;
		File sdDir = null;

		sdDir = new File(News.APP_SDCARD_FOLDER);
		if (!sdDir.exists()) {
			sdDir.mkdirs();
		}
		file = new File(News.APP_SDCARD_FOLDER + "/.nomedia");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (Exception e) {
			}
		}

	}

}

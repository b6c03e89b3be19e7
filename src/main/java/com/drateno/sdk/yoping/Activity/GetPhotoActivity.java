/*
 * Lets the user pick an image and hands it to the static PhotoCallbackHolder.callback. onCreate
 * shows a full-screen wait layout and opens the system image picker under request 3021. When a
 * pick returns, a worker thread either starts a crop under request 3022, which writes its output
 * to a temp file on external storage, or resolves the picked URI to a file path and decodes it.
 * deliverResult calls the callback once, clears it and finishes. A cancelled pick also clears the
 * callback and finishes, so the callback must be set before this activity starts.
 */
package com.drateno.sdk.yoping.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.view.WindowManager;

import com.share.android.res.ResourceIds;
import com.drateno.image.cache.BitmapUtils;
import com.drateno.sdk.UIUtils;
import com.drateno.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 注意，使用到摄影功能，需要防置文件 <uses-permission
 * android:name="android.Manifest.permission.WRITE_EXTERNAL_STORAGE">
 */
@SuppressLint("NewApi")
public class GetPhotoActivity extends Activity {
	/**
	 * Boolean extra that asks for a crop step; onCreate keeps it only when external storage is
	 * mounted.
	 */
	public final static String BUNDLE_KEY_NEED_CROP = "need_crop";
	/**
	 * Boolean extra; on the non-crop path it skips decoding, so the callback gets a null bitmap
	 * and only the path.
	 */
	public final static String BUNDLE_KEY_PATHONLY = "path_only";

	private boolean needCrop;
	private boolean pathOnly;
	
	private final int maxWidth = 800;
	private final int maxHeight = 800;

	public  Bitmap cachedBitmap;

	/**
	 * Self reference that the worker thread's Runnable calls through.
	 */
	GetPhotoActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(ResourceIds.getLayoutId(this, "drateno_community_dialog_wait_layout"));
		
		Bundle b = getIntent().getExtras();
		// With no extras, both flags keep their default of false.
		if (b != null) {
			needCrop = b.containsKey(BUNDLE_KEY_NEED_CROP) ? b.getBoolean(BUNDLE_KEY_NEED_CROP) : false;
			// need crop will fail without sdcard
			needCrop = needCrop && getTempFile() != null;
			pathOnly = b.containsKey(BUNDLE_KEY_PATHONLY) ? b.getBoolean(BUNDLE_KEY_PATHONLY) : false;
		}
		activity = this;
		cachedBitmap = null;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 3021);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A non-OK result, such as a cancel, drops the callback so a later pick cannot reach it.
		if (resultCode == RESULT_OK) 
		{
			// File decoding runs off the UI thread, so the callback and finish() are also called
			// on this worker thread.
			new Thread(new Runnable() {
				public void run() {
					switch (requestCode) {
						case 3021:
							if (null != data) {
								if (needCrop) {
									// If the crop intent cannot be started, for example because no
									// activity handles it, the exception is logged and the
									// uncropped image is loaded instead.
									try {
										activity.startCrop(data.getData());
									} catch (Exception e) {
										Logger.error("GetPhotoActivity", "onActivityResult failed", e);
										activity.loadImage(data.getData());
									}
								} else {
									activity.loadImage(data.getData());
								}
							} else {
								finish();
							}
							break;
						case 3022: {
				        	// from tmp file
				        	String tfile = activity.getTempFile().toString();
				        	Bitmap bit = BitmapFactory.decodeFile(tfile);
				            activity.deliverResult(bit, tfile);
				        }
				        break;
		            default:
		            	break;
					}
				}
			}).start();
		} else {
			PhotoCallbackHolder.callback = null;
			finish();
		}
	}
	
	private void loadImage(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		String fileSrc = "";

        // URIs that begin with the configured file header are read as a direct file path. Any
        // other URI is resolved through the MediaStore DATA column.
        if (uri != null && uri.toString().startsWith(UIUtils.getStringByName(getApplicationContext(),
				"drateno_community_fileheader"))) { 
			fileSrc = uri.getPath();
		} else { 
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				fileSrc = cursor.getString(column_index);
			} else {
				fileSrc = null;
			}
		}
		// An empty cursor leaves no path, so the pick ends without calling the callback.
		if (fileSrc == null) {
			PhotoCallbackHolder.callback = null;
			finish();
			return;
		}
		Bitmap result = null;
		if (!pathOnly) {
			// BitmapUtils scales the decode against a 1024 by 1024 bound.
			result = BitmapUtils.decodeScaledBitmap(fileSrc, 1024, 1024);
        }
		deliverResult(result, fileSrc);
	}
	
	private void deliverResult(Bitmap result, String fileSrc) {
		int degree = readPictureDegree(fileSrc);
		
		if (cachedBitmap != null) {
			cachedBitmap = null;
		}

		// The callback is called at most once per pick, because it is cleared right after the
		// call.
		if (PhotoCallbackHolder.callback != null) {
			PhotoCallbackHolder.callback
					.onPhotoSelected(result, fileSrc);
		}
		PhotoCallbackHolder.callback = null;
		finish();
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees; for example, ORIENTATION_ROTATE_90 gives
	 * 90. A normal or flipped orientation, a missing tag or an IOException all give 0.
	 */
	public int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			Logger.error("GetPhotoActivity", "readPictureDegree failed", e);
		}
		return degree;
	}

	// crop
	public void startCrop(Uri uri) {
		// Asks for a 1:1 crop scaled to 256 by 256 and saved as JPEG to the temp file, not
		// returned in the intent. The result comes back as request 3022.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false); // 是否将数据保留在Bitmap中返回
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("outputX", 256); // 输出图片大小
		intent.putExtra("outputY", 256);

		intent.putExtra("aspectX", 1); // 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("output", getCropOutputUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); // 返回格式
		startActivityForResult(intent, 3022);
	}

	protected Uri getCropOutputUri() {
		return Uri.fromFile(getTempFile());
	}

	/**
	 * Returns one fixed path at the root of external storage, which each crop overwrites. It
	 * returns null when storage is not mounted.
	 */
	protected File getTempFile() {
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			return new File(Environment.getExternalStorageDirectory()
					+ "/kryptanium_tmp.jpg");
		}
		return null;
	}
}

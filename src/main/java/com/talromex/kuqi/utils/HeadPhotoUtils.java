/*
 * Stores a user's head photo as a JPEG named after the username and tells the rest of the app.
 * updatePhoto finds the file through getHeadPhotoFile, removes any old copy, compresses the bitmap
 * into it at full quality, then sends a local broadcast so other screens can reload the image.
 */
package com.talromex.kuqi.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;

import com.talromex.kuqi.controller.TaskController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HeadPhotoUtils {

	public static void updatePhoto(Context context, String username, BitmapDrawable bitmapDrawable) {
		File file = getHeadPhotoFile(username);

		if (file.exists()) {
			// The old file is deleted first so the new JPEG is written into an empty file.
			file.delete();
		}

		FileOutputStream stream = null;
		try {
			file.createNewFile();
			stream = new FileOutputStream(file);

			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (IOException e) {
			// A write failure is only printed, and the broadcast below is still sent.
			e.printStackTrace();
		} finally {
			IOUtils.closeSilently(stream);
		}

		// 发送广播跟新其它位置用到的头像
		Intent intent = new Intent(TaskController.ACTION_HEAD_PHOTO_CHANGED);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.sendBroadcast(intent);
	}

	public static File getHeadPhotoFile(String username) {
		String path = SDCardUtils.getHeadPhotoDirectoryPath();
		String fileName = getHeadPhotoFileName(username);

		return new File(path, fileName);
	}

	private static String getHeadPhotoFileName(String username) {
		// For example, username "bob" gives "bob.jpg".
		return username + ".jpg";
	}
}

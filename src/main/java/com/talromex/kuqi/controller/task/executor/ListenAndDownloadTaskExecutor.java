/*
 * Downloads a song by posting a JSON request and writing the body to a temporary file while the
 * app's player plays numbered copies of it. After each chunk, doPost() calls testMediaBuffer(),
 * which either starts playback from a first copy or swaps the player to a larger copy once enough
 * new data has arrived. When the transfer stops, fireDataFullyLoaded() hands over a final copy
 * unless the task was canceled, then deletes the temporary file. totalKbRead, transferredKb and
 * counter carry this state between calls.
 */
package com.talromex.kuqi.controller.task.executor;

import android.content.Context;

import com.google.gson.Gson;
import com.talromex.kuqi.IConstants;
import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.Song;
import com.talromex.kuqi.controller.request.Request;
import com.talromex.kuqi.controller.task.Task;
import com.talromex.kuqi.utils.IOUtils;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SDCardUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task executor which downloads a file by the HTTP Post method and feeds
 * the buffered data to the media player while downloading.
 */
public class ListenAndDownloadTaskExecutor implements IConstants, TaskExecutor {

	private Task task;

	private InputStream is = null;
	private OutputStream os = null;

	private HttpURLConnection connection;

	/**
	 * KB read so far, and the KB count at the last hand-off to the player; their difference is the
	 * new data since then.
	 */
	private int totalKbRead = 0;
	private int transferredKb = 0;

	private String fileDirPath;
	private File downloadingMediaFile;

	/**
	 * These evaluate to 240 KB and 1280 KB: the first-play threshold and the normal step between
	 * copies.
	 */
	private static final int INITIAL_KB_BUFFER = 96 * 10 / 4;
	private static final int TRANSFER_KB_BUFFER = 16 * 10 * 8;

	/**
	 * Number for the next playingMedia copy; the copy numbered counter - 1 is the one last handed
	 * to the player.
	 */
	private int counter = 0;

	private Song songInfo;

	public ListenAndDownloadTaskExecutor(Task task, Song songInfo) {
		this.songInfo = songInfo;
		this.task = task;
		fileDirPath = SDCardUtils.getDownloadMusicDirectoryPath();
	}

	@Override
	public void execute(Context context) {
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			task.onEnd(context);
			return;
		}

		try {
			task.onBegin(context);
			postJsonAndReceiveFile(context, task.getRequest());
			task.onExecuted(context, "");
		} catch (Exception e) {
			handleExecuteException(context, e);
		} finally {
			task.onEnd(context);
		}
	}

	private void handleExecuteException(Context context, Exception e) {
		if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
			LogUtils.w("DownloadTaskExecutor canceled.");
			return;
		}

		LogUtils.w("DownloadTaskExecutor exception.", e);
		int errorCode = TaskController.getErrorCodeByException(e);
		task.onError(context, errorCode);
	}

	@Override
	public void cancel() {
		IOUtils.closeSilently(os);
		IOUtils.closeSilently(is);
		IOUtils.closeSilently(out);
		IOUtils.disconnectSilently(connection);
	}

	/**
	 * Held as a field so cancel() can close it and end a write in progress.
	 */
	private FileOutputStream out;

	private void doPost(Context context, String json) throws IOException {
		LogUtils.d(">>>" + TaskController.SERVER_ADDRESS);
		LogUtils.d(">>>" + json);

		try {
			KuQiApp.mServiceManager.initialise();
			downloadingMediaFile = new File(fileDirPath + "/downloadingMedia.dat");

			// Always 0: there is no resume and no Range header, so the whole body is requested and
			// progress starts from zero.
			long offset = 0;
			URL url = new URL(TaskController.SERVER_ADDRESS);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestMethod("POST");

			os = connection.getOutputStream();
			byte[] bytes = json.getBytes();
			os.write(bytes);
			os.flush();

			int httpCode = connection.getResponseCode();

			if (httpCode / 100 != 2) {
				throw new IOException("Download failed. Server response HTTP code: " + httpCode);
			}

			long content_len = connection.getContentLength();
			long totalLen = offset + content_len;

			task.onProgress(context, offset, totalLen);

			is = connection.getInputStream();

			byte[] buffer = new byte[16 * 1024];
			int len;

			out = new FileOutputStream(downloadingMediaFile);
			while ((len = is.read(buffer)) != -1 ) {
				if (task.getTaskState() == Task.TASK_STATUS_CANCELED) {
					// If the state check sees cancellation first, breaking returns normally, so
					// execute() still calls onExecuted. fireDataFullyLoaded() then skips the
					// hand-off and only deletes the temporary file.
					break;
				}
				out.write(buffer, 0, len);
				offset += len;
				// Whole KB only. Example: with 16 KB chunks, totalKbRead reaches 240 after 15
				// chunks, which is 245760 bytes.
				totalKbRead = (int) (offset / 1024);
				testMediaBuffer();
				task.onProgress(context, offset, totalLen);
			}

		}  catch (Exception e) {
			e.printStackTrace();
			// execute() reports the failure through onError.
			throw e;
		}finally {
			IOUtils.closeSilently(os);
			IOUtils.closeSilently(is);
			IOUtils.closeSilently(out);
			fireDataFullyLoaded();
		}
	}

	private void fireDataFullyLoaded() {
		if (task.getTaskState() != Task.TASK_STATUS_CANCELED) {
			// After a failure, the copy handed over holds only the part received.
			transferBufferToMediaPlayer();
		}
		downloadingMediaFile.delete();
	}

	public void postJsonAndReceiveFile(Context context, Request req) throws IOException {
		String json = toJson(req);
		doPost(context, json);
	}

	public static String toJson(Request req) {
		Gson gson = new Gson();
		return gson.toJson(req);
	}

	/**
	 * Play states other than -1 and 4 switch the player to a larger copy. In states -1 and 4,
	 * playback starts once 240 KB are in. transferredKb marks the amount already handed over, so
	 * later thresholds count only new data.
	 */
	private void testMediaBuffer() {
		if (KuQiApp.mServiceManager.getPlayState() != -1 && KuQiApp.mServiceManager.getPlayState() != 4) {
			if (isNeedtoTransferBuffer()) {
				transferredKb = totalKbRead;
				transferBufferToMediaPlayer();
			}
		} else {
			if (totalKbRead >= INITIAL_KB_BUFFER) {
				try {
					transferredKb = totalKbRead;
					startMediaPlayer();
				} catch (Exception e) {
					LogUtils.w("Error copying buffered conent.", e);
				}
			}
		}
	}

	/*
	 * 当存在turn down 缓冲时，判断缓冲的下载数量，是否足够转移
	 */
	private boolean isNeedtoTransferBuffer() {
		// The smaller 240 KB step applies when duration is above 10 * 1000 * 1000 or at most 1000
		// remains before the end; otherwise 1280 KB of new data are needed. Example: with
		// transferredKb 300 in the near-end case, totalKbRead 541 gives 241 and triggers, while
		// 540 gives exactly 240 and does not.
		if (KuQiApp.mServiceManager.duration() > 10 * 1000 * 1000
				|| KuQiApp.mServiceManager.duration() - KuQiApp.mServiceManager.position() <= 1000) {
			if (totalKbRead - transferredKb > INITIAL_KB_BUFFER) {
				return true;
			} else {
				return false;
			}
		} else {
			if (totalKbRead - transferredKb > TRANSFER_KB_BUFFER) {
				return true;
			} else {
				return false;
			}
		}
	}

	private void startMediaPlayer() {
		try {
			File bufferedFile = new File(fileDirPath,
					"playingMedia" + (counter++) + ".dat");
			copyFile(downloadingMediaFile, bufferedFile);

			KuQiApp.mServiceManager.setCurMusicData(bufferedFile.getAbsolutePath());
			// Playback starts at position 0 of the copy. Only IOException is caught here; other
			// exceptions reach the catch in testMediaBuffer().
			KuQiApp.mServiceManager.prepareTo(0);
			KuQiApp.mServiceManager.rePlay();
		} catch (IOException e) {
			LogUtils.w("Error initializing the MediaPlayer.", e);
			return;
		}
	}
	private void transferBufferToMediaPlayer() {
		try {
			// Play state 2 means the player is currently playing.
			boolean isPlaying = KuQiApp.mServiceManager.getPlayState() == 2;
			// State and position are read before the swap, so playback can continue where it was.
			int curPosition = KuQiApp.mServiceManager.position();

			// Example: with counter 1, the old copy is playingMedia0.dat, the new one is
			// playingMedia1.dat, and counter becomes 2. On a first call with counter 0, the old
			// name ends in -1 and no such file exists.
			File oldBufferedFile = new File(fileDirPath,
					"playingMedia" + (counter - 1) + ".dat");
			File bufferedFile = new File(fileDirPath,
					"playingMedia" + (counter++) + ".dat");
			bufferedFile.deleteOnExit();

			copyFile(downloadingMediaFile, bufferedFile);
			LogUtils.e("<<<<<<<<<bufferedFile:"+bufferedFile.getAbsolutePath()+"    length:"+bufferedFile.length()/1024);

			KuQiApp.mServiceManager.justPause();
			KuQiApp.mServiceManager.setCurMusicData(bufferedFile.getAbsolutePath());
			KuQiApp.mServiceManager.prepareTo(curPosition);

			boolean isNearEnd = KuQiApp.mServiceManager.duration() - KuQiApp.mServiceManager.position() <= 1000;

			if ((isPlaying || isNearEnd) && task.getTaskState() != Task.TASK_STATUS_CANCELED) {
				KuQiApp.mServiceManager.rePlay();
			}

			// The old copy is deleted only after the player has moved to the new one.
			if (oldBufferedFile.exists())
				oldBufferedFile.delete();
		} catch (Exception e) {
			LogUtils.w("Error updating to newly loaded content.", e);
		}
	}

	/**
	 * Copies the whole file in 8 KB blocks, replacing any existing content at newLocation. A
	 * missing source throws IOException.
	 */
	public void copyFile(File oldLocation, File newLocation) throws IOException {

		if (oldLocation.exists()) {
			BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
			BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
			try {
				byte[] buff = new byte[8192];
				int numChars;
				while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
					writer.write(buff, 0, numChars);
				}
			} catch (IOException ex) {
				throw new IOException("IOException when transferring " + oldLocation.getPath() + " to "
						+ newLocation.getPath());
			} finally {
				if (reader != null) {
					try {
						writer.close();
						reader.close();
					} catch (IOException ex) {
						LogUtils.w("Error closing files when transferring " + oldLocation.getPath() + " to "
								+ newLocation.getPath(), ex);
					}
				}
			}
		} else {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to "
					+ newLocation.getPath());
		}
	}
}

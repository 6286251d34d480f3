/*
 * Prepares media for sending into a chat and for display in chat views, using one shared Picasso
 * instance that can also decode video frames. Sending paths copy or re-encode the file into the
 * account folder. Where needed, they build a ".thumb" JPEG beside it on a background thread, then
 * post a SendChatFile event and play the message sound. Display paths load those thumbnails, map
 * images and link previews into ImageViews and resolve where a received file lives. The single
 * instance comes from getInstance; setService must be called before link previews are decrypted,
 * while getFileSize tolerates a missing service.
 */
package com.obtenex.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.pelravex.core.action.LinkPreviewData;
import com.pelravex.core.action.SendChatFile;
import com.obtenex.App;
import com.obtenex.MainService;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.Utilities;
import com.squareup.picasso.BlurTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.VideoRequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import static android.graphics.Bitmap.CompressFormat.JPEG;
import static com.obtenex.utilities.UILog.i;
import static com.obtenex.utilities.Utilities.copyFile;
import static com.obtenex.utilities.Utilities.dp;
import static com.obtenex.utilities.Utilities.fileExists;
import static com.obtenex.utilities.Utilities.generateName;
import static com.obtenex.utilities.Utilities.getDuration;
import static com.obtenex.utilities.Utilities.getPathFromUri;
import static com.obtenex.utilities.Utilities.playMessageSound;
import static com.squareup.picasso.VideoRequestHandler.SCHEME_VIDEO;

public class MediaHelper {
	private static final int AVATAR_THUMB_DIMEN = 150;
	/**
	 * Longest edge, in pixels, that an outgoing image is scaled down to.
	 */
	public static final int EDGE_DIMEN = 1280;
	private static final String TAG = "MediaHelper";
	/**
	 * Appended to a media file's own name to form its thumbnail name in the account folder;
	 * sendFile writes and setMediaThumb reads by this same naming.
	 */
	public static final String THUMB_SUFFIX = ".thumb";
	/**
	 * Square size in pixels of thumbnails written to disk by createThumb and sendFile; avatars use
	 * AVATAR_THUMB_DIMEN instead.
	 */
	private static final int THUMB_WH = 250;
	private static final int THUMB_DIMEN = dp(96);
	public static final int LINK_PREVIEW_H = dp(96);
	public static final int LINK_PREVIEW_W = dp(192);

	public static MediaHelper getInstance() {
		return SingletonHolder.instance;
	}

	private MainService mService;
	private AppFolders appFolders;
	/**
	 * Picasso keeps only weak references to Targets, so this set holds them until loading
	 * finishes. A target is removed once its load succeeds or fails.
	 */
	private Set<Target> targets;
	private Picasso picasso;
	private boolean saveToGallery;

	public void setService(MainService service) {
		mService = service;
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class loading makes
	 * that creation happen once.
	 */
	private static class SingletonHolder {
		public static final MediaHelper instance = new MediaHelper();
	}

	public MediaHelper() {
		appFolders = AppFolders.getInstance();
		targets = new HashSet<>();
		// The video handler lets requests prefixed with SCHEME_VIDEO produce a frame of a video
		// file as a bitmap.
		picasso = new Picasso.Builder(App.getInstance())
				.addRequestHandler(new VideoRequestHandler())
				.build();

		saveToGallery = false;
	}

	public boolean saveImageFromBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
		// Uses quality 90.
		return saveImageFromBitmap(path, bitmap, 90, format);
	}

	/**
	 * Writes bitmap to path in the given format and quality; a null bitmap or path returns false
	 * without touching the disk.
	 */
	public boolean saveImageFromBitmap(String path,
									   Bitmap bitmap,
									   int quality,
									   Bitmap.CompressFormat format) {
		if (bitmap == null || path == null) {
			i(TAG, "saveImageFromBitmap(), failed to store image: bitmap is a " + bitmap);
			return false;
		}

		FileOutputStream stream = null;
		boolean saved;
		// Returns true only when compress, flush and close all succeed. An error from logging the
		// size also counts as a failure.
		try {
			stream = new FileOutputStream(path);
			saved = bitmap.compress(format, quality, stream);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (stream != null) {
					stream.flush();
					stream.close();
				}

				i(TAG, "saveImageFromBitmap(), " +
						path + " [" + Utilities.getFileSize(path) / 1000L + " kB]");
			} catch (Throwable ignore) {
				saved = false;
			}
		}

		return saved;
	}

	public void toggleSaveToGalleryOption(boolean option) {
		i(TAG, "toggleSaveToGalleryOption(), " + option);
		saveToGallery = option;
	}

	public boolean getSaveToGallery() {
		return saveToGallery;
	}

	/**
	 * Deletes the entries directly inside the temp folder on a new thread and returns that thread
	 * so a caller can join it. Non-empty subfolders stay, since File.delete fails on them.
	 */
	public Thread eraseTmpFolder() {
		i(TAG, "eraseTmpFolder()");
		Thread thread = new Thread(() -> {
			String folderPath = appFolders.TMP_FOLDER;
			if (!fileExists(folderPath)) return;

			File[] children = new File(folderPath).listFiles();
			for (File file : children) {
				i(TAG, "eraseTmpFolder()");
				file.delete();
			}
		});

		thread.start();

		return thread;
	}

	public void sendImage(Uri uri, int chatID) {
		if (uri == null) return;
		sendImage(getPathFromUri(uri), chatID);
	}

	/**
	 * Picasso scales the image, then the target saves it as a new JPEG in the account folder and
	 * hands it to sendFile as type 1. Caching is off, so the source is read fresh and the large
	 * bitmap is not kept in memory. For example, a 4000x3000 photo becomes 1280x960, while an
	 * 800x600 one keeps its size because of onlyScaleDown.
	 */
	public void sendImage(String filePath, int chatID) {
		i(TAG, "sendImage(), " + filePath);
		if (filePath == null) return;

		final Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				String newName = generateName(".jpg", chatID);
				String newPath = appFolders.ACC_FOLDER + newName;
				saveImageFromBitmap(newPath, bitmap, JPEG);
				sendFile(newPath, 1, chatID);
				targets.remove(this);
			}

			@Override
			public void onBitmapFailed(Drawable d) {
				i(TAG, "sendImage(), onBitmapFailed");
				targets.remove(this);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolder) {
			}
		};

		targets.add(target);

		File file = new File(filePath);
		picasso.load(file)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.resize(EDGE_DIMEN, EDGE_DIMEN)
				.onlyScaleDown()
				.centerInside()
				.into(target);

		i(TAG, "sendImage(), " + filePath);
	}

	public void sendVideo(String path, int chatID) {
		i(TAG, "sendVideo(), " + path);

		if (path == null) return;
		// A video is sent from its own path without copying; sendFile builds its thumbnail from a
		// video frame.
		sendFile(path, 5, chatID);
	}

	public void sendDoc(String path, int chatID) {
		sendDoc(path, chatID, null);
	}

	/**
	 * Copies the document into the account folder under a generated name that keeps the source's
	 * last dot-suffix, and posts it as type 6. For example, "/sdcard/report.v2.pdf" gives ".pdf".
	 * If the copy fails, nothing is posted and no sound plays. displayName defaults to the source
	 * file's name.
	 */
	public void sendDoc(String path, int chatID, String displayName) {
		if (path == null) return;
		String fileName;
		fileName = generateName("." + path.split("\\.")
				[path.split("\\.").length - 1], chatID);
		final String newPath = appFolders.ACC_FOLDER + fileName;

		if (displayName == null) displayName = new File(path).getName();
		if (!copyFile(path, newPath)) return;

		EventBus.getDefault().post(new SendChatFile(chatID, newPath, displayName, 6));
		playMessageSound(App.getInstance(), true);
	}

	/**
	 * The audio file is sent from its own path, with its duration as text in the field where
	 * sendDoc puts the display name.
	 */
	public void sendAudio(String path, int chatID) {
		if (path == null) return;

		final String durationInSeconds = String.valueOf(
				getDuration(App.getInstance(), path));

		EventBus.getDefault().post(new SendChatFile(chatID, path, durationInSeconds, 7));
		playMessageSound(App.getInstance(), true);
	}

	/**
	 * Synchronously writes a square, center-cropped JPEG thumbnail of path to thumbPath. Type 1
	 * reads an image at 250 px, type 0 an image at 150 px and type 2 a video frame at 250 px; any
	 * other type returns without writing. Picasso's get() blocks and refuses the main thread, so
	 * callers must run this in the background.
	 */
	public void createThumb(String path, String thumbPath, int type, boolean converted) {
		RequestCreator builder;
		Bitmap bitmap = null;
		int dimen = THUMB_WH;
		switch (type) {
			case 1:
				builder = picasso.load(new File(path));
				break;
			case 0:
				builder = picasso.load(new File(path));
				dimen = AVATAR_THUMB_DIMEN;
				break;
			case 2:
				builder = picasso.load(SCHEME_VIDEO + ":" + path);
				break;
			default:
				return;
		}

		// If loading fails, bitmap stays null and the save below returns false without creating a
		// file.
		try {
			bitmap = builder.resize(dimen, dimen)
					.centerCrop()
					.get();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Converted sources are stored at quality 75, others at 100.
		saveImageFromBitmap(thumbPath, bitmap, converted ? 75 : 100, JPEG);
	}

	/**
	 * Runs on its own thread because get() blocks. The thumbnail takes the last path segment plus
	 * THUMB_SUFFIX in the account folder, so ".../a1b2.jpg" gives "a1b2.jpg.thumb". Types other
	 * than 1 and 5 end before anything is posted.
	 */
	private void sendFile(String path, int type, int chatID) {
		new Thread(() -> {
			final String thumbName = path.split("/")
					[path.split("/").length - 1] + THUMB_SUFFIX;
			final String thumbPath = appFolders.ACC_FOLDER + thumbName;
			i(TAG, "sendFile(), thumb: " + thumbPath);
			RequestCreator builder;

			Bitmap bitmap = null;
			switch (type) {
				default:
					return;
				case 1:
					builder = picasso.load(new File(path));
					break;
				case 5:
					builder = picasso.load(SCHEME_VIDEO + ":" + path);
					break;
			}

			try {
				bitmap = builder.resize(THUMB_WH, THUMB_WH)
						.centerCrop()
						.get();
			} catch (IOException e) {
				e.printStackTrace();
			}

			boolean saveFlag = saveImageFromBitmap(thumbPath, bitmap, 50, JPEG);
			boolean fileExists = new File(thumbPath).exists();

			// The file is still sent if an earlier thumbnail already exists at that path even
			// though this save failed; if neither holds, nothing is posted.
			if (saveFlag || fileExists) {
				EventBus.getDefault().post(new SendChatFile(chatID, path, null, type));
				playMessageSound(App.getInstance(), true);
			}
		}).start();
	}

	/**
	 * Asks the media scanner to index the file so it appears in gallery apps; a failure to
	 * broadcast is only logged.
	 */
	public void launchMediaScanner(String path) {
		Uri fileUri = Uri.fromFile(new File(path));
		if (fileUri != null) {
			try {
				Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				scanFileIntent.setData(fileUri);
				App.getInstance().sendBroadcast(scanFileIntent);
			} catch (Exception e) {
				i(TAG, "launchMediaScanner(): " + e);
			}
		}
	}

	/**
	 * Decrypts the stored preview through the service and shows the decoded bitmap, so setService
	 * must have been called.
	 */
	public void setLinkPreview(String path, ImageView view) {
		byte[] data = mService.decryptMediaFile(path);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		view.setImageBitmap(bitmap);
	}

	/**
	 * The preview is requested twice. One request goes straight into the view; the other runs on a
	 * worker thread to get the bitmap, save it to path at quality 50 and post LinkPreviewData. Any
	 * failure in that second part is swallowed, and then no data event is sent.
	 */
	public void setLinkPreview(Uri url, String path, ImageView view, int chatID, int messageID) {
		RequestCreator creator = picasso.load(url)
				.resize(LINK_PREVIEW_W, LINK_PREVIEW_H)
				.centerCrop();

		// loads image into view
		creator.into(view);

		// stores bitmap to file and posts the preview data
		new Thread(() -> {
			try {
				Bitmap bitmap = creator.get();
				saveImageFromBitmap(path, bitmap, 50, JPEG);
				setLinkPreviewData(chatID, messageID, path);
			} catch (Throwable ignored) {
			}
		}).start();
	}

	public void setLinkPreviewData(int chatID, int messageID, String path) {
		LinkPreviewData data = new LinkPreviewData(chatID, messageID, path);
		EventBus.getDefault().post(data);
	}

	/**
	 * Takes the last path segment of encryptedMsg as the file name. It looks for the full file
	 * first in the image folder (type 1) or video folder (type 5), then in the account folder. It
	 * returns that path, or null when neither holds it or the type is something else. The view
	 * receives the stored ".thumb" file, not the original, blurred when tint is set.
	 */
	public String setMediaThumb(int type, String encryptedMsg, ImageView view, boolean tint) {
		final String fileName = encryptedMsg.split("/")
				[encryptedMsg.split("/").length - 1];
		final String thumbPath = appFolders.ACC_FOLDER + fileName + THUMB_SUFFIX;

		String originalFilePath;
		switch (type) {
			case 1:
				originalFilePath = appFolders.IMAGE_FOLDER + fileName;
				break;
			case 5:
				originalFilePath = appFolders.VIDEO_FOLDER + fileName;
				break;
			default:
				return null;
		}

		if (!fileExists(originalFilePath)) {
			if (!fileExists(appFolders.ACC_FOLDER + fileName)) {
				return null;
			} else {
				originalFilePath = appFolders.ACC_FOLDER + fileName;
			}
		}

		RequestCreator request = picasso.load(new File(thumbPath))
				.resize(THUMB_DIMEN, THUMB_DIMEN)
				.centerCrop();

		if (!tint)
			request.into(view);
		else request.transform(new BlurTransformation(THUMB_DIMEN))
				.into(view);

		return originalFilePath;
	}

	/**
	 * markers is read as two values joined by "_", such as "51.5_-0.12", used as the map center;
	 * any other count of parts leaves the view untouched. The map is fetched at 300x300 and then
	 * cropped to thumbnail size.
	 */
	public void setMapThumb(String markers, ImageView view, boolean tint) {
		final int zoom = 18;
		final int width = 300;
		final int height = 300;
		final String mapKey = "YOUR_GOOGLE_MAPS_API_KEY";
		String[] locs = markers.split("_");
		if (locs.length != 2) return;
		final String url = String.format("http://maps.google.com/maps/api/staticmap?center=%s,%s&zoom=%d&size=%dx%d&sensor=false&key=%s",
				locs[0], locs[1], zoom, width, height, mapKey);

		RequestCreator request = picasso.load(url)
				.resize(THUMB_DIMEN, THUMB_DIMEN)
				.centerCrop();

		if (!tint) request.into(view);
		else request.transform(new BlurTransformation(THUMB_DIMEN))
				.into(view);
	}

	/**
	 * Returns the doc-folder path when the file is there; otherwise it returns the account-folder
	 * path without checking that it exists.
	 */
	public String setDocThumb(String encryptedMsg) {
		final String fileName = encryptedMsg.split("/")
				[encryptedMsg.split("/").length - 1];
		return fileExists(appFolders.DOC_FOLDER + fileName) ?
				appFolders.DOC_FOLDER + fileName :
				appFolders.ACC_FOLDER + fileName;
	}

	/**
	 * Same lookup as setDocThumb, using the audio folder.
	 */
	public String setAudioThumb(String encryptedMsg) {
		final String fileName = encryptedMsg.split("/")
				[encryptedMsg.split("/").length - 1];
		return fileExists(appFolders.AUDIO_FOLDER + fileName) ?
				appFolders.AUDIO_FOLDER + fileName :
				appFolders.ACC_FOLDER + fileName;
	}

	/**
	 * Returns 0 until setService has supplied a service.
	 */
	public int getFileSize(String path) {
		return mService != null ? mService.getChatFileSize(path) : 0;
	}
}

/*
 * Stores bitmaps as JPEG files under the app cache path and reads them back, choosing one of two
 * subdirectories by key. Each public call first normalises the key with fixKey, then picks the
 * directory with getDirectoryForKey, which lazily creates it and remembers it in a field. After
 * each write the chosen directory's total size is measured and, at 2 MB or more, every file in it
 * is deleted rather than only the oldest. A file that fails to decode on read is deleted so it is
 * not served again.
 */
package com.brivovio.qandroidapp.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivovio.qandroidapp.QLog;
import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Disk cache for bitmaps; each directory is cleared once it grows past 2 MB.
 */
public class DiskLruCache {
	private Context mContext;
	private static String LOG_TAG = "Qalixa_DiskLruCache";

	private File categoryImageDirectory;
	private static final String catPathName = "category";// directory name for
	// category image cache
	private File imageDirectory;
	private static final String pathName = "images";

	public DiskLruCache(Context ctt) {
		mContext = ctt;
	}

	/**
	 * The normalised key is checked, so "a/categoryIcons/b.png" becomes "a_categoryIcons_b.png",
	 * still contains the marker, and goes to the category directory.
	 */
	private File getDirectoryForKey(String key) {
		File directory = null;
		if (key.contains("categoryIcons")) {
			directory = getCategoryImageDirectory();
		} else {
			directory = getImageDirectory();
		}
		return directory;
	}

	private File getCategoryImageDirectory() {
		categoryImageDirectory = getDir(categoryImageDirectory, catPathName);
		return categoryImageDirectory;
	}

	private File getImageDirectory() {
		imageDirectory = getDir(imageDirectory, pathName);
		return imageDirectory;
	}

	private File getDir(File directory, String dirName) {
		return createDirectoryIfNonExisting(directory, dirName);
	}

	/**
	 * The File is built only on the first call, from the cache path plus the subdirectory name,
	 * and the caller stores it back into its field. An error is reported only if the directory
	 * still does not exist after mkdirs fails, so a directory created in between is not reported.
	 */
	private File createDirectoryIfNonExisting(File directory, String dirPath) {
		if (directory == null) {
			String path = Utils.getCachePath(mContext);
			path += File.separator + dirPath;
			directory = new File(path);
		}
		if (!directory.exists()) {
			if (directory.mkdirs()) {
				QLog.i("Qalixa", "Created directory for disk cashe ["
						+ directory.getAbsolutePath() + "]");
			} else {
				if (!(directory.exists())) {
					getAnalytics().sendErrorReport(
							"Unable to create directory for disk cashe ["
									+ directory.getAbsolutePath() + "]");
				}
			}
		}
		return directory;
	}

	/**
	 * Returns the shared analytics instance
	 */
	private QAnalytics getAnalytics() {
		return QAnalytics.sharedInstance(mContext);
	}

	public boolean put(String key, Bitmap image) throws IOException {

		String c_key = fixKey(key);

		boolean isImageSaved = false;
		File directory = getDirectoryForKey(c_key);
		// If the directory could not be created, nothing is written and false is returned.
		if (directory.exists()) {

			QLog.v(LOG_TAG, "Adding to diskCache " + c_key);
			OutputStream fOut = null;
			File file = new File(directory, c_key);
			try {
				fOut = new FileOutputStream(file);
				// Quality 90 of 100 is used for every image; compress returns false when encoding
				// fails, which triggers the deletion below.
				isImageSaved = image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			} catch (FileNotFoundException e) {
				getAnalytics().sendErrorReport(
						"File was not available: " + file.getAbsolutePath());
			} catch (OutOfMemoryError oom) {
				String oomMsg = "OOM when saving image as JPEG 10% compression: "
						+ key
						+ " Stacktrace: "
						+ Utils.getStackTraceString();
				getAnalytics().sendErrorReport(oomMsg);
			} catch (Exception error) {
				getAnalytics().sendErrorReport(error);
			} finally {
				// A partly written or empty file is removed so contains will not report it; flush
				// and close can still throw IOException out of put.
				if (!isImageSaved) {
					if (!file.delete()) {
						QLog.e("Qalixa", "Error removing image that was not saved");
					}
				}
				if (fOut != null) {
					fOut.flush();
					fOut.close();
				}
			}

			// clear this directory once it grows past the limit
			long sizeInBytes = Utils.getSizeOfFile(directory);
			// The size check runs after every write attempt, so one large image can clear the
			// whole directory, including the file just written.
			final long maxBytes = Utils.megaBytesInBytes(2);
			if (sizeInBytes >= maxBytes) {
				QLog.d(LOG_TAG,
						"Image cache size: " + Utils.formatBytes(sizeInBytes)
								+ "/" + Utils.formatBytes(maxBytes));

				clear(directory);
			}
		} else {

			QLog.w("Qalixa",
					"Directory was null when trying to save image to disk.  Key: "
							+ c_key);
		}
		return isImageSaved;
	}

	public Bitmap get(String key) {
		String c_key = fixKey(key);
		File directory = getDirectoryForKey(c_key);
		Bitmap bmp = null;
		if (directory != null && directory.isDirectory()) {
			File file = new File(directory, c_key);
			if (file.exists()) {
				try {
					bmp = BitmapFactory.decodeFile(file.getAbsolutePath(),
							getImageOptions());
					// decodeFile returns null for an unreadable file; deleting it lets a later put
					// write it again.
					if (bmp == null) {
						QLog.w(LOG_TAG, "Error loading from diskCache " + key + " File: " 
						+ file.getAbsolutePath());
						if (!file.delete()) {
							QLog.e("Qalixa", "Error deleting file: " + file.getAbsolutePath());
						}
					}
				} catch (Exception e) {
					QLog.e("Qalixa", e.getMessage() + " - " + Utils.getStackTraceString());
				} catch (OutOfMemoryError oom) {
					QLog.w("Qalixa", oom.getMessage() + " - " + Utils.getStackTraceString());
				}
			}
		}

		return bmp;
	}

	/**
	 * @param lookupKey
	 * @return true if DiskCache contains the lookupKey
	 */
	public boolean contains(String lookupKey) {
		String c_key = fixKey(lookupKey);
		boolean contains = false;
		File directory = getDirectoryForKey(c_key);
		if (directory != null) {
			
			// Matches only a file whose name equals the normalised key exactly.
			FilenameFilter fnf = new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.equals(c_key);
				}
			};
			String[] list = directory.list(fnf);
			if (list != null && list.length > 0) {
				contains = true;
			}
		}
		return contains;
	}

	/**
	 * Removes all files from the given cache directory
	 * 
	 * @return true if all files are cleaned, false otherwise
	 */
	private boolean clear(File directory) {
		String fileNames[] = directory.list();

		// count starting values of cached files

		QLog.d(LOG_TAG, "Started clearing cache");
		int startSize = fileNames.length;
		List<String> unRemoved = new ArrayList<String>();

		for (String fileName : fileNames) {

			File file = new File(directory, fileName);
			boolean deleated = file.delete();

			if (!deleated) {
				unRemoved.add(fileName);
			}
		}
		// The removed count comes from listing again, so files that could not be deleted are
		// counted as kept.
		int endSize = directory.list().length;
		int removedSize = startSize - endSize;

		QLog.d(LOG_TAG, "Cleared cache removed " + removedSize
				+ " images and kept " + endSize + "images");

		return unRemoved.size() == 0;
	}

	private BitmapFactory.Options getImageOptions() {
		BitmapFactory.Options o = new BitmapFactory.Options();

		// RGB_565 stores two bytes per pixel instead of four and drops alpha; dithering softens
		// the banding from the reduced colour depth.
		o.inPreferredConfig = Bitmap.Config.RGB_565;
		o.inDither = true;

		return o;
	}

	private String fixKey(String key) {
		if (key == null) {
			throw new RuntimeException(
					"Trying to fix image key that is null");
		}
		String newKey = key.replace("/", "_").replace(":", "")
				.replace("?local", "");
		return newKey;
	}

}

package com.teldetor.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.twilio.client.Twilio;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Define a static class to route all application's log.
 */
public class Log
{
	/**
	 * Used to limit the total of saved application's logs.
	 */
	private static final int MAXIMUM_LOG_FILES_TO_KEEP = 10;

	/**
	 * An application instance.
	 */
	public static VisioApplication application;

	/**
	 * True if the user can hang up.
	 */
	static boolean canHangUp = true;

	/**
	 * Country code.
	 */
	static String countryCode;

	/**
	 * True if a critical error has been received.
	 */
	static boolean criticalErrorReceived;

	/**
	 * The thread where criticalErrorReceived is set.
	 */
	static Thread criticalErrorThread;

	/**
	 * Directory where to write data files.
	 */
	static String dataDirectory;

	/**
	 * True if sent files should be deleted.
	 */
	static boolean deleteSentFiles = true;

	/**
	 * True if received files should be deleted.
	 */
	static boolean deleteReceivedFiles;

	/**
	 * True if certificate validation is disabled by default.
	 */
	static boolean disableCertificateValidation;

	/**
	 * True if contacts should be used.
	 */
	static boolean useContacts;

	/**
	 * Display the logo at the login screen.
	 */
	static boolean displayLogoInLoginActivity;

	/**
	 * True if the application must be used in offline mode.
	 */
	static boolean offlineMode;

	/**
	 * True if whiteboard must be used in offline mode.
	 */
	static boolean offlineUseWhiteboard;

	/**
	 * True if GPS must be used in offline mode.
	 */
	static boolean useGpsInOfflineMode;

	/**
	 * True once init has completed successfully.
	 */
	static boolean initialized;

	/**
	 * Package name.
	 */
	static String packageName;

	/**
	 * Package version.
	 */
	static String packageVersion;

	/**
	 * Package build date.
	 */
	static String packageBuildDate;

	/**
	 * Permissions has been requested to the user.
	 */
	static boolean permissionsRequested;

	/**
	 * True if emails should be used.
	 */
	static boolean useEmail;

	/**
	 * True if the phone number form should be used.
	 */
	static boolean usePhoneNumber = true;

	/**
	 * True if international phone number (with country prefix: +1, +33...) should be used.
	 */
	static boolean useInternationalPhoneNumber;

	/**
	 * True if should display error while phone number has not been entered.
	 */
	static boolean useErrorWithoutPhoneNumber;

	/**
	 * The country code of the phone.
	 */
	static String phoneCountryCode;

	/**
	 * The base directory where files are written.
	 */
	private static String filesDirectory;

	/**
	 * The directory where logs text files can be found.
	 */
	static String logsDirectory;

	/**
	 * The directory where offline files can be found.
	 */
	private static String offlineDirectory;

	/**
	 * The directory where to read received photos.
	 */
	static String receivedFilesDirectory;

	/**
	 * Use DTLS protocol for signaling.
	 */
	static boolean useDTLS = true;

	/**
	 * True if using cart mode.
	 */
	static boolean useCartMode;

	/**
	 * True if the back camera should be used when called.
	 */
	static boolean useCameraBackWhenCalled;

	/**
	 * True if front camera should be enabled by default.
	 */
	static boolean useCameraFront;

	/**
	 * True if camera switch should be enabled.
	 */
	static boolean useCameraSwitch;

	/**
	 * Take a photo by clicking on the screen.
	 */
	static boolean useClickOnScreenPhoto;

	/**
	 * True if verbose logs should be used. If false, only more important logs will be used.
	 */
	static boolean useVerboseLogs;

	/**
	 * Twilio version.
	 */
	static String twilioVersion;

	/**
	 * The default endpoint.
	 */
	static String internalEndpoint;

	/**
	 * The user agent.
	 */
	static String userAgent;

	/**
	 * The application's name.
	 */
	static String appName;

	/**
	 * The application's name used in the user agent.
	 */
	static String appNameFixed;

	/**
	 * The application's unique identifier
	 */
	static String imei;

	/**
	 * The application's should reverse its landscape orientation.
	 */
	static boolean useReverseLandscapeScreenOrientation;

	/**
	 * Is this tests mode.
	 */
	static boolean tests;

	/**
	 * Contains details on a photo to send.
	 */
	static class PhotoDetails
	{
		/**
		 * The file name.
		 */
		String filename;

		/**
		 * File size.
		 */
		long size;

		/**
		 * File date.
		 */
		long date;
	}

	/**
	 * Log an error.
	 *
	 * @param error The log content
	 */
	public static void e(final String error)
	{
		// After a critical error all ordinary logging is dropped; the same check guards every
		// level below.
		if (criticalErrorReceived)
			return;
		VisioClientNative.logError(error);
	}

	/**
	 * Log a warning.
	 *
	 * @param warning The log content
	 */
	public static void w(final String warning)
	{
		if (criticalErrorReceived)
			return;
		VisioClientNative.logWarning(warning);
	}

	/**
	 * Log an info.
	 *
	 * @param info The log content
	 */
	public static void i(final String info)
	{
		if (criticalErrorReceived)
			return;
		VisioClientNative.logInfo(info);
	}

	/**
	 * Log a debug.
	 *
	 * @param debug The log content
	 */
	public static void d(final String debug)
	{
		if (criticalErrorReceived)
			return;
		VisioClientNative.logDebug(debug);
	}

	/**
	 * Log a verbose.
	 *
	 * @param verbose The log content
	 */
	public static void v(final String verbose)
	{
		if (criticalErrorReceived)
			return;
		VisioClientNative.logVerbose(verbose);
	}

	/**
	 * Log a critical under de critical alert mechanism.
	 *
	 * @param critical The log content
	 */
	public static void c(final String critical)
	{
		if (criticalErrorReceived)
			return;
		// Setting the flag first silences every later log call, including the error messages from
		// the upload below. The critical text is still written because it goes straight to the
		// native logger rather than through e().
		criticalErrorReceived = true;
		criticalErrorThread = Thread.currentThread();
		VisioClientNative.logError(critical);

		// If we are connected, let's try to upload the latest log, otherwise close the application.
		if (!WebClient.sInstance.isConnected() || !uploadLastLog())
			application.terminateApplication();
	}

	/**
	 * Log an error with a stack trace.
	 *
	 * @param throwable The throwable
	 */
	public static void e(final Throwable throwable)
	{
		if (criticalErrorReceived)
			return;

		// A null Throwable still produces one error line.
		if (throwable == null)
		{
			e("Unknown exception");
			return;
		}

		e("Exception: " + throwable.toString());
		final StackTraceElement[] stackTrace = throwable.getStackTrace();
		if (stackTrace == null)
			return;

		e("Stacktrace:");
		for (final StackTraceElement element : stackTrace)
			e("at " + element.toString());
		final Throwable cause = throwable.getCause();
		if (cause != null)
		{
			e("Caused by:");
			// Causes are logged by recursion, each with its own stack trace.
			e(cause);
		}
	}

	/**
	 * Log a critical under de critical alert mechanism.
	 *
	 * @param throwable The log content
	 */
	public static void c(final Throwable throwable)
	{
		if (criticalErrorReceived)
			return;

		// The Throwable is logged before the flag is set, because once criticalErrorReceived is
		// true every e() call returns without logging anything.
		e(throwable);
		criticalErrorReceived = true;
		criticalErrorThread = Thread.currentThread();

		// If we are connected, let's try to upload the latest log, otherwise close the application.
		if (!WebClient.sInstance.isConnected() || !uploadLastLog())
			application.terminateApplication();
	}

	/**
	 * Initialize the settings and the log directories.
	 *
	 * @param context The context
	 * @return True if setup if being done properly, false otherwise
	 */
	public static boolean init(final Context context)
	{
		try
		{
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
			packageName = pi.packageName;
			packageVersion = pi.versionName;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			// Initialization continues, leaving packageName null.
			e(e);
		}

		// Only the exact text "true" enables a flag; any other value, "True" included, yields
		// false.
		offlineMode = "true".equals(context.getString(R.string.app_use_offline_mode));
		usePhoneNumber = "true".equals(context.getString(R.string.app_use_phone_number));
		useCameraSwitch = "true".equals(context.getString(R.string.app_use_camera_switch));
		useCameraFront = "true".equals(context.getString(R.string.app_use_camera_front));
		useCameraBackWhenCalled = "true".equals(context.getString(R.string.app_use_camera_back_when_called));
		useInternationalPhoneNumber = "true".equals(context.getString(R.string.app_use_international_phone_number));
		useErrorWithoutPhoneNumber = "true".equals(context.getString(R.string.app_use_error_without_phone_number));
		displayLogoInLoginActivity = "true".equals(context.getString(R.string.app_display_logo_in_login_activity));
		useEmail = "true".equals(context.getString(R.string.app_use_email));
		deleteSentFiles = "true".equals(context.getString(R.string.app_delete_sent_files));
		deleteReceivedFiles = "true".equals(context.getString(R.string.app_delete_received_files));
		canHangUp = "true".equals(context.getString(R.string.app_can_hang_up));
		useContacts = "true".equals(context.getString(R.string.app_use_contacts));
		useGpsInOfflineMode = "true".equals(context.getString(R.string.app_use_offline_mode_gps));
		offlineUseWhiteboard = "true".equals(context.getString(R.string.app_use_offline_mode_whiteboard));
		tests = "true".equals(context.getString(R.string.app_tests));
		disableCertificateValidation = "true".equals(context.getString(R.string.preference_disable_certificate_validation_default));
		internalEndpoint = context.getString(R.string.preference_endpoint_default);
		// This returns null when external storage is unavailable, and internal storage is used
		// instead.
		final File baseDirectory = context.getExternalFilesDir(null);
		File directory;

		if (baseDirectory == null)
		{
			directory = context.getFilesDir();
			if (directory == null)
			{
				e("Unable to get a base directory to write files");
				return false;
			}
		}
		else
			directory = baseDirectory;
		filesDirectory = directory.getAbsolutePath();

		directory = new File(filesDirectory + "/logs");
		// Any failure here returns false before initialized is set. The directories not yet
		// assigned stay null, so the list methods return null for them.
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			e("Unable to create folder " + directory.getAbsolutePath());
			return false;
		}
		logsDirectory = directory.getAbsolutePath();
		directory = new File(filesDirectory + "/offline");
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			e("Unable to create folder " + directory.getAbsolutePath());
			return false;
		}
		offlineDirectory = directory.getAbsolutePath();

		directory = new File(filesDirectory + "/photos");
		if (!directory.isDirectory() && !directory.mkdirs())
		{
			e("Unable to create folder " + directory.getAbsolutePath());
			return false;
		}
		receivedFilesDirectory = directory.getAbsolutePath();

		// Always internal storage, regardless of which base directory was chosen above.
		dataDirectory = context.getFilesDir().getPath();
		deleteOldLogs();

		// The manifest's versionName, when the package info above could not be read.
		if (packageVersion == null)
			packageVersion = "1.7.1996";

		// Get the build date
		packageBuildDate = context.getString(R.string.app_build_date);

		// Get the Twilio version
		twilioVersion = Twilio.getVersion();

		appName = context.getString(R.string.app_name);

		appNameFixed = context.getString(R.string.app_user_agent);
		// An empty app_user_agent falls back to the app name without spaces, e.g. "My App" becomes
		// "MyApp".
		if (appNameFixed.isEmpty())
			appNameFixed = appName.replace(" ", "");

		// Example: "MyApp/1.7.1996 (Linux; U; Android 9; <model> Build/<id>)".
		userAgent = appNameFixed + "/" + packageVersion + " (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";

		initialized = true;
		return true;
	}

	/**
	 * Log all applications versions.
	 */
	static void logVersions()
	{
		i("Package: " + packageName + " " + packageVersion + " (" + packageBuildDate + ")");
		i("Twilio: " + twilioVersion);
		i("Device: " + Build.BRAND + " " + Build.PRODUCT + " (" + Build.BOARD + ")");
		i("OS: Android " + Build.VERSION.RELEASE + " (" + Build.HOST + "/" + Build.ID + ")");
		i("Base directory: " + filesDirectory);
		i("Verbose logs: " + (useVerboseLogs ? "yes" : "no"));
	}

	/**
	 * Get a list of saved logs
	 *
	 * @return The array of names
	 */
	private static String[] listLogs()
	{
		// Returns null before init has set the directory, or when the directory cannot be read.
		if (logsDirectory == null)
			return null;
		final File directory = new File(logsDirectory);
		final String[] list = directory.list();
		if (list == null)
			return null;
		// Lexicographic order. Callers treat the last entry as the most recent log and the first
		// entries as the oldest.
		Arrays.sort(list);
		return list;
	}

	/**
	 * List received files.
	 *
	 * @return The list
	 */
	static File[] listReceivedFiles()
	{
		if (receivedFilesDirectory == null)
			return null;
		final File directory = new File(receivedFilesDirectory);
		final File[] list = directory.listFiles(new Utils.PhotosFilter());
		if (list == null)
			return null;
		Utils.sortFilesByDate(list);
		return list;
	}

	/**
	 * List saved batches.
	 *
	 * @return The list
	 */
	static ArrayList<String> listBatches()
	{
		if (offlineDirectory == null)
			return null;

		final File rootDirectory = new File(offlineDirectory);
		final String[] batchesList = rootDirectory.list();

		if (batchesList == null)
			return null;

		final ArrayList<String> batches = new ArrayList<String>();

		for (final String batch : batchesList)
		{
			// Plain files at the top of the offline directory are ignored; only subdirectories
			// count as batches.
			final File file = new File(offlineDirectory + "/" + batch);
			if (file.isDirectory())
				batches.add(batch);
		}
		return batches;
	}

	/**
	 * List all offline photos.
	 *
	 * @return The list of photos
	 */
	static ArrayList<PhotoDetails> listOfflinePhotosToSendUsingWhiteboard()
	{
		final ArrayList<String> batches = listBatches();

		if (batches == null)
			return null;

		final ArrayList<PhotoDetails> photos = new ArrayList<PhotoDetails>();

		for (final String batch : batches)
		{
			i("Processing batch " + batch);

			// The photos used in whiteboard mode are just the ones having whiteboard.txt associated
			final File whiteboard = new File(offlineDirectory + "/" + batch + "/whiteboard.txt");
			// Batches without whiteboard.txt are left untouched and not listed.
			if (!whiteboard.exists())
				continue;

			final File directory = new File(offlineDirectory + "/" + batch);
			final String[] list = directory.list(new Utils.PhotosFilter());

			if (list == null || list.length == 0)
			{
				// A batch holding whiteboard.txt but no photos is removed outright, whiteboard.txt
				// included.
				deleteBatch(batch);
				continue;
			}

			for (final String file : list)
			{
				final PhotoDetails details = new PhotoDetails();
				details.filename = directory.getAbsolutePath() + "/" + file;
				final File f = new File(details.filename);
				details.size = f.length();
				details.date = f.lastModified();
				photos.add(details);
			}
		}
		Collections.sort(photos, new Comparator<PhotoDetails>()
		{
			@Override
			public int compare(final PhotoDetails lhs, final PhotoDetails rhs)
			{
				// Newest first, because rhs is compared to lhs. A file that vanished after listing
				// has lastModified 0 and sorts last.
				return Long.valueOf(rhs.date).compareTo(lhs.date);
			}
		});
		return photos;
	}

	/**
	 * Delete a saved batch directory.
	 *
	 * @param batchId The batch identifier
	 * @return True if it has been properly deleted, false otherwise
	 */
	static boolean deleteBatch(final String batchId)
	{
		if (batchId == null || batchId.isEmpty())
			return false;

		// getBatchDirectory creates the directory when it is absent, so an unknown batch id is
		// created and then removed.
		final String directory = getBatchDirectory(batchId);
		if (directory == null)
			return false;
		final File file = new File(directory);
		final String[] list = file.list(null);

		if (list != null)
		{
			// Only direct children are deleted. A non-empty subdirectory fails here, which then
			// makes the final directory delete fail and return false.
			for (final String name : list)
			{
				final String filename = directory + "/" + name;
				if (!new File(filename).delete())
					e("Unable to delete file " + filename);
			}
		}
		if (!file.delete())
		{
			e("Unable to delete directory " + directory);
			return false;
		}
		return true;
	}

	/**
	 * Delete any saved logs older than the most recent ones. This will keep MAXIMUM_LOG_FILES_TO_KEEP log files. It
	 * will delete the oldest ones.
	 */
	private static void deleteOldLogs()
	{
		final String list[] = listLogs();
		if (list == null || list.length <= MAXIMUM_LOG_FILES_TO_KEEP)
			return;

		// Removes the first entries in name order. Example: 13 files gives count 3, so list[0] to
		// list[2] are deleted and the last 10 remain. These are the oldest logs only if file names
		// sort chronologically.
		for (int i = 0, count = list.length - MAXIMUM_LOG_FILES_TO_KEEP; i < count; i++)
		{
			final File file = new File(logsDirectory + "/" + list[i]);
			if (!file.delete())
				e("Unable to delete file " + file.getAbsolutePath());
		}
	}

	/**
	 * Delete all received files.
	 */
	static void deleteReceivedFiles()
	{
		final File[] list = listReceivedFiles();
		if (list == null)
			return;
		for (final File file : list)
			if (!file.delete())
				e("Unable to delete file " + file.getAbsolutePath());
	}

	/**
	 * Close a closeable resource.
	 *
	 * @param closeable The resource. May be null.
	 */
	private static void closeStream(final Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (final IOException e)
		{
			w("Unable to close stream: " + e.toString());
		}
	}

	/**
	 * Get the content of a saved log file.
	 *
	 * @param fileName The file name
	 * @return The log content, null if it cannot be loaded
	 */
	private static String getLogContent(final String fileName)
	{
		BufferedReader reader = null;
		String content = null;

		try
		{
			reader = new BufferedReader(new FileReader(logsDirectory + "/" + fileName));
			final StringBuilder builder = new StringBuilder();
			String line;

			while ((line = reader.readLine()) != null)
			{
				// Lines are rejoined with "\n", so CRLF endings are normalized and a trailing
				// newline is always added. An empty file gives an empty string.
				builder.append(line);
				builder.append("\n");
			}
			content = builder.toString();
		}
		catch (final IOException e)
		{
			Log.e(e);
		}
		finally
		{
			if (reader != null)
				try
				{
					reader.close();
				}
				catch (final IOException e)
				{
					Log.w("Unable to close stream: " + e.toString());
				}
		}
		return content;
	}

	/**
	 * Get the content of the last saved log file.
	 *
	 * @return The log content, null if it cannot be loaded
	 */
	static String getLastLogContent()
	{
		final String list[] = listLogs();
		if (list == null || list.length < 1)
			return null;
		// Last in name order, the same file uploadLastLog sends.
		return getLogContent(list[list.length - 1]);
	}

	/**
	 * Get the directory of the specified batch, create it if it does not exist.
	 *
	 * @param batchId The batch identifier
	 * @return The directory
	 */
	static String getBatchDirectory(final String batchId)
	{
		final File directory = new File(offlineDirectory + "/" + batchId);
		// mkdirs also creates missing parents. Returns null only when creation fails.
		if (!directory.isDirectory())
			if (!directory.mkdirs())
			{
				e("Unable to create directory " + directory.getAbsolutePath());
				return null;
			}
		return directory.getAbsolutePath();
	}

	/**
	 * Upload the last log.
	 *
	 * @return True if has been uploaded, false otherwise
	 */
	private static boolean uploadLastLog()
	{
		final String[] list = listLogs();
		if (list == null || list.length < 1)
			return false;

		// Create a new batch
		final String batchId = Utils.getNewBatchId();
		final String batchDirectory = getBatchDirectory(batchId);

		if (batchDirectory == null)
			return false;

		// Add the last log to be uploaded
		final String filename = list[list.length - 1];
		// The log is copied into the batch, so the upload works on the copy and the original stays
		// in the logs directory.
		final String source = logsDirectory + "/" + filename;
		final String destination = batchDirectory + "/" + filename;
		if (!copy(source, destination))
		{
			e("Unable to copy " + source + " to " + destination);
			return false;
		}

		// Upload
		if (!WebClient.sInstance.uploadBatch(batchId))
			return false;
		return true;
	}

	/**
	 * Upload all logs.
	 *
	 * @return True if uploaded, false otherwise
	 */
	static boolean uploadLogs()
	{
		final String[] list = listLogs();
		if (list == null || list.length < 1)
			return false;

		// Create a new batch
		final String batchId = Utils.getNewBatchId();
		final String batchDirectory = getBatchDirectory(batchId);

		if (batchDirectory == null)
			return false;

		// Add all logs to be uploaded
		for (final String filename : list)
		{
			final String source = logsDirectory + "/" + filename;
			final String destination = batchDirectory + "/" + filename;
			// One failed copy aborts the whole upload and leaves the partly filled batch directory
			// on disk.
			if (!copy(source, destination))
			{
				e("Unable to copy " + source + " to " + destination);
				return false;
			}
		}

		// Marker file added next to the copied logs; its write result is not checked.
		Utils.putFileStringContent(batchDirectory + "/logs.txt", "crash");

		// Upload
		if (!WebClient.sInstance.uploadBatch(batchId))
			return false;
		return true;
	}

	/**
	 * Copy a file.
	 *
	 * @param src The file to copy
	 * @param dst Where to copy it
	 * @return True if copied, false otherwise
	 */
	public static boolean copy(final String src, final String dst)
	{
		final int buffer_size = 1024;
		File sourceFile;
		File destinationFile;
		FileInputStream input = null;
		OutputStream output = null;

		try
		{
			sourceFile = new File(src);
			input = new FileInputStream(sourceFile);

			destinationFile = new File(dst);
			// An existing destination file is overwritten.
			output = new FileOutputStream(destinationFile);

			final byte[] buffer = new byte[buffer_size];
			int count = 0;
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// does not return 0.
			while ((count = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, count);
			}
			return true;
		}
		catch (final IOException e)
		{
			Log.e(e);
		}
		finally
		{
			// Both streams are closed even after return true; a close failure only produces a
			// warning.
			closeStream(input);
			closeStream(output);
		}
		return false;
	}

	/**
	 * Method called when a native exception is received. The last log is uploaded.
	 */
	public static void nativeCrashed()
	{
		e("Exception in native code");

		// Log the current Java stack, skipping the first frame.
		final StackTraceElement[] stackTrace = new RuntimeException("").getStackTrace();
		if (stackTrace == null)
			return;

		e("Stacktrace:");
		// The first frame belongs to nativeCrashed itself, so the loop drops exactly one element
		// before logging.
		boolean skip = false;
		for (final StackTraceElement element : stackTrace)
			if (!skip)
				skip = true;
			else
				e("at " + element.toString());

		// If we are connected, let's try to upload the last log.
		if (!WebClient.sInstance.isConnected())
			return;
		// Unlike c(), a native crash never terminates the application here, and the upload result
		// is ignored.
		uploadLastLog();
	}
}

package com.draratro.playstation.NCUC80631_DL.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Utility {

	private static final String TAG = "Utility";

	public static boolean isDebug = false;

	public static final String FILE_PREFIX = "file:///mnt";
	public static final String SDCARD_PREFIX = "/sdcard/";
	public static final String GAME_DIR = "Android/data/";
	public static final String SAVED_DIR = "/files/save/";

	private static final String DATA_PATH = "/data/data/";
	private static final String PROTOCOL = "file://";
	private static final String CONTENT_PATH = "/files/content/";
	private static final String AUTO_SAVED_DATA = "autosave.dat";
	private static final String ZPAK_EXT = "zpak";

	/**
	 * check if the zpak file is stored into SD card
	 * @param url zpak url
	 * @return the zpak file could be accessible
	 */
	public static boolean isZpkPresent(String url) {
		if (url == null || isSdCardAvailable() == false) {
			return false;
		}

		File file;
		try {
			// The url must be a file URI. A syntax error or a zero-length file counts as absent.
			file = new File(new URI(url));

			if (file.exists()) {
				if(file.length() > 0L) {
					return true;
				}
			}
		} catch (URISyntaxException e) {
		}

		return false;
	}

	public static boolean isZpakValid(String url) {
		if (isSdCardAvailable() == false || isZpkPresent(url) == false) {
			return false;
		}

		boolean isValid = false;
		ZipFile zipfile = null;
		try {
			// Opening as a ZipFile only checks that the archive opens. Entries are not read.
			zipfile = new ZipFile(removeProtocol(url));
			isValid = true;
		} catch (ZipException e) {

		} catch (IOException e) {

		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
				}
			}
		}
		return isValid;
	}

	/**
	 * delete zpak
	 * @param strZpak zpak path
	 *
	 */
	public static void deleteZpak(String strZpak) {
		if(null == strZpak || isSdCardAvailable() == false) {
			return;
		}

		File file = null;
		StringBuffer sb = new StringBuffer();
		try {
			if(!strZpak.startsWith(FILE_PREFIX)) {
				sb.append(FILE_PREFIX);
			}
			sb.append(strZpak);
			file = new File(new URI(sb.toString()));
		} catch(Exception ex) {
			if(isDebug) {
				Log.e(TAG, "fail to delete zpak");
			}
		}

		if (null != file && file.exists()) {
			try{
				file.delete();
			} catch(Exception ex) {
				if(isDebug) {
					Log.e(TAG, "fail to delete zpak");
				}
			}
		}
	}
	/**
	 * get the version code of the application
	 * @param context context
	 * @param pkgName package name
	 * @return the version code as a string, empty if the package is not found
	 */
	public static String getVersionCode(Context context, String pkgName) {
		String versionCode = "";
		try {
			versionCode = String.valueOf(context.getPackageManager().getPackageInfo(
					pkgName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			if(isDebug) {
				Log.w(TAG, "Package not found. could not get version code.");
			}
		}
		return versionCode;
	}

	/**
	 * check if SD card is available
	 * @return SD card is available or not
	 */
	public static boolean isSdCardAvailable() {
		boolean rtn = false;
		// Only MEDIA_MOUNTED counts, so a read-only mount reports false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			rtn = true;
		}

		return rtn;
	}

	/**
	 * verify network connection
	 * @return if network is available
	 */
	public static boolean isConnected(Context context, String service) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(service);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * check if the network is connected with wifi
	 * @return if the network is wifi connection
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected() &&
				ni.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * makes folder
	 * @param pathstr string of the folder path
	 */
	public static void makeFolders(String pathstr) {
		if (isSdCardAvailable() == false) {
			return;
		}

		File path = null;
		Uri uri = Uri.parse(pathstr);
		path = new File(uri.getPath());

		if (!path.exists()) {
			// Only the parent directory is created. The last path segment is treated as a file
			// name.
			File parent = path.getParentFile();
			if (parent != null && !parent.exists()) {
				try {
					if(!parent.mkdirs()) {
						if(isDebug) {
							Log.e(TAG, "fail to create folder");
						}
					}
				}catch(Exception ex) {
					if (isDebug) {
						Log.e(TAG, "exception: " + ex.toString());
					}
				}
			}
		}
	}

	/**
	 * remove protocol from complete zpak url
	 * @param cmpUrl complete zpak url with protocol
	 * @return complete zpak url without protocol
	 */
	public static String removeProtocol(String cmpUrl) {
		if (cmpUrl != null) {
			// A URL under /mnt keeps what follows FILE_PREFIX; any other URL gives its path.
			String[] parts = cmpUrl.split(FILE_PREFIX);
			return parts.length > 1 ? parts[1] : Uri.parse(cmpUrl).getPath();
		}
		return null;
	}

	/**
	 * get the destination directory
	 * @param pkgName application package name
	 * @return destination directory URL string
	 */
	public static String getDestinationDirectory(String pkgName) {
		return new StringBuffer(PROTOCOL)
				.append(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append("/").append(GAME_DIR)
				.append(pkgName).append(CONTENT_PATH).toString();
	}

	/**
	 * get the destination URL of zpak
	 * @param from URL string
	 * @param pkgName application package name
	 * @return destination URL string
	 */
	public static String getDestinationURL(String from,String pkgName) {
		StringBuffer sb = new StringBuffer(getDestinationDirectory(pkgName));
		String dest = null;
		if (from != null) {
			// Only the last path segment is kept, and only if it ends in "zpak". Example:
			// "a/b/game.zpak" appends "game.zpak" to the destination directory.
			String[] list = from.split("/");
			if (list != null && list.length != 0) {
				if (list[list.length-1].endsWith(ZPAK_EXT)){
					dest = list[list.length-1];
				} else {
					if (isDebug) {
						Log.e(TAG, "invalid URL");
					}
				}
			} else {
				if (isDebug) {
					Log.e(TAG, "invalid URL");
				}
			}
		}
		if (dest != null) {
			sb.append(dest);
			makeFolders(SDCARD_PREFIX + GAME_DIR + pkgName + CONTENT_PATH + dest);
			return sb.toString();
		}
		return null;
	}

	/**
	 * get internal storage path
	 *
	 * @param context the context of the caller
	 * @return the internal storage path
	 */
	public static String getInternalPath(Context context) {
		return context.getApplicationContext().getApplicationInfo().dataDir + "/";
	}

	/**
	 * get the user account id
	 * @param context activity which this function is invoked
	 * @return user account id
	 */
	public static String getUserId(Context context) {
		Account[] accountArray = AccountManager.get(context).getAccounts();
		if (accountArray != null && accountArray.length > 0) {
			String userAccountId = null;

			for (int i = 0; i < accountArray.length; i++) {
				// The last "com.google" account wins, and the result is null if there is none.
				if (accountArray[i].type.equals("com.google")) {
					userAccountId = accountArray[i].name;
				}
			}
			return userAccountId;
		} else {
			return null;
		}

	}

	/**
	 * delete the auto saved data files in the folder and its sub folders
	 * @param strSavedDataFolderPath saved data folder path
	 *
	 */
	public static void removeSavedDataFolder(String strSavedDataFolderPath) {
		// Recurses into subdirectories and deletes only files named autosave.dat. A path that is
		// not a readable directory ends in the catch block with nothing deleted.
		File fSavedDataFolder = new File(strSavedDataFolderPath);
		File[] fSavedDataFolderList = fSavedDataFolder.listFiles();
		try {
			for(int i = 0 ; i < fSavedDataFolderList.length ; i++) {
				if(null == fSavedDataFolderList[i]) {

				} else if(fSavedDataFolderList[i].isDirectory()) {
					removeSavedDataFolder(fSavedDataFolderList[i].getAbsolutePath());
				} else if (fSavedDataFolderList[i].getName().equals(AUTO_SAVED_DATA)) {
					// deleteZpak prefixes this absolute path with FILE_PREFIX before resolving it
					// as a URI.
					deleteZpak(fSavedDataFolderList[i].getAbsolutePath());
				}
			}
		} catch(Exception ex){
			if(isDebug) {
				Log.e(TAG, "exception happens : " + ex.getMessage());
			}
		}

	}
}

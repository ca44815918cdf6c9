/*
 * Keeps a static registry of game modules keyed by mod id, and downloads, unpacks and verifies
 * their files on a background thread. The init methods fill the registry. installGame then runs
 * installMod for each requested id, which fetches each pak through downloadFile, optionally
 * fetches and unzips an assets archive, and recurses into required modules, before modInstalled
 * checks file sizes. Progress text and the progress bar are static views bound by installStart and
 * cleared by installDone. Every UI update is posted through the caller's Handler.
 */
package core.install;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import core.util.DialogTool;
import core.util.GameTools;
import core.util.WebDownload;

import game.engine.core.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipException;

public class ModInstaller {
	static final String TAG = "ModInstaller";

	/**
	 * When true, modInstalled accepts a pak only at its exact recorded size; when false, any file
	 * at least that size passes.
	 */
	public static boolean USE_STRICT_FILE_SIZES = true;

	/**
	 * Bound in installStart and set to null in installDone; the download listener and the posted
	 * runnables write to them.
	 */
	private static ProgressBar mProgressBar;
	private static TextView mInstallMessage;

	/**
	 * GZIP is the only value that sets the decompression flag on WebDownload.doGet, ZIP triggers
	 * processZipFile after the download, and NONE also changes how progress sizes are shown.
	 */
	public enum eCompression {NONE, GZIP, ZIP};

	// MODs for each game
	public static final String MOD_QUAKE = "base";
	public static final String MOD_QUAKE_RT = "id0";
	public static final String MOD_QUAKE_MP1 = "mp1";
	public static final String MOD_QUAKE_MP2 = "mp2";
	public static final String MOD_QUAKE2 = "baseq2";
	public static final String MOD_TDK = "tdk";
	public static final String MOD_BEYOND_BELIEF = "bbelief";
	public static final String MOD_SOF = "sof";
	public static final String MOD_ATF = "atf";
	public static final String MOD_OUM = "oum";
	public static final String MOD_XMEN = "xmen";
	public static final String MOD_QUOTH = "quoth";
	public static final String MOD_ALIENS = "aliens";
	public static final String MOD_H2 = "data1";
	public static final String MOD_BORG = "borg";
	/**
	 * Registry shared by all installer methods and by Module.dump; every id in a module's requires
	 * array must be a key here before installMod or modInstalled reach it.
	 */
	public static HashMap<String, Module> mods = new HashMap<String, Module>();

	// Core Game Modules
	public static Module initQuakeSW(String DOWNLOAD_BASE_URL) {
		// Registers the base module: one gzip-compressed pak of 18689235 bytes in folder base,
		// with no dependencies, assets or maps; calling again replaces the entry.
		mods.put(MOD_QUAKE, new Module(MOD_QUAKE, "Core Engine", "base",
				new String[] { "pak0.pak" },
				new long[] { 18689235 },
				new String[] { DOWNLOAD_BASE_URL + "/f01_pak0.pak" + ".gz" },
				new String[0], null, null, null));

		return mods.get(MOD_QUAKE);
	}

	public static Module initQuakeRT(String DOWNLOAD_BASE_URL) {
		// The base module is registered first because this module lists it in requires; both use
		// folder base, so installing this one also fetches pak0 through the dependency.
		initQuakeSW(DOWNLOAD_BASE_URL);
		mods.put(MOD_QUAKE_RT, new Module(MOD_QUAKE_RT, "extensions", "base",
				new String[] { "pak1.pak" },
				new long[] { 34257856 },
				new String[] { DOWNLOAD_BASE_URL + "/f01_pak1.pak" + ".gz" },
				new String[] { MOD_QUAKE }, null, null, null));

		return mods.get(MOD_QUAKE_RT);
	}

	public static Module initBaseQ2(String DOWNLOAD_BASE_URL) {
		// Registers the baseq2 module with one pak and no dependencies; its URL is the base URL
		// plus the pak name and a .gz suffix.
		mods.put(MOD_QUAKE2,
				new Module(MOD_QUAKE2, "Extensions", "baseq2",
						new String[] { "pak0.pak" },
						new long[] { 91171659 },
						new String[] { DOWNLOAD_BASE_URL + "/bq2_pak0.pak" + ".gz" },
						new String[0], null, null, null));
		return mods.get(MOD_QUAKE2);
	}

	// random multiplayer map from the selected environment
	public static String randomMultiPlayerMap(String modName) {
		// An unknown id gives null rather than an exception.
		Module m = mods.get(modName);
		if (m == null)
			return null;

		return m.randomDMMap();
	}

	// random map for a game type
	public static String randomSinglePlayerMap(String modName) {
		Module m = mods.get(modName); 
		if (m == null)
			return null;

		return m.randomMap();
	}

	// workhorse called to download/install/update files
	public static void installGame(final String ROOT_FOLDER, final Context ctx, final String[] modNames, final boolean force, final Handler handler, final InstallListener listener) {
		// Runs on the caller's thread, which must hold an Activity, so the views are bound before
		// the worker starts touching them.
		installStart(ctx);
		// Mods install in array order; the first failure of any kind stops the loop and is shown
		// in an error dialog posted through the handler.
		Thread t = new Thread(new Runnable() {
			public void run() {
				boolean installFailed = false;
				try {
					for (int i = 0; i < modNames.length; i++) {
						Module m = ModInstaller.mods.get(modNames[i]);
						if (m == null)
							throw new Exception("Invalid mod " + modNames[i]);

						ModInstaller.installMod(ROOT_FOLDER, m, force, ctx, handler);
						// On a bad file this throws an IOException listing every bad file, which
						// becomes the failure dialog.
						modInstalled(ROOT_FOLDER, m); // exact sizes: a wrong file is deleted and fails the install
					}

				} catch (Exception e) {
					installFailed = true;
					DialogTool.PostSysErrorMessageBox(handler, ctx, "Installer Error", e.getMessage());

				} finally {
					// Runs on success and failure alike, so the next install binds the views
					// again.
					installDone();

					if (!installFailed)
						handler.post(new Runnable() {
							public void run() {
								CleanUpTempFiles(ROOT_FOLDER); // remove temp files
								listener.OnModInstalled();
								return;
							}
						});
				}
			}
		});
		t.start();
	}

	/**
	 * Fetches this module's paks, then its assets, then recurses into each dependency with force
	 * off, so a dependency whose files already exist is not downloaded again. A null module only
	 * logs and returns; any download failure propagates as an Exception.
	 */
	static public void installMod(final String INSTALL_FOLDER, final Module m, boolean force, final Context ctx, final Handler handler) throws Exception {
		if (m == null) {
			Log.e(TAG, "Install Module: NULL mod detected! (Module initialized?)");
			return;
		}

		Log.d(TAG, "InstallMod: Installing " + m + " @ " + INSTALL_FOLDER + " Module Dir:" + m.dir + " Force:" + force);
		// A failed mkdirs is only logged here; downloadFile creates the parent folder again before
		// writing.
		File dir = new File(INSTALL_FOLDER + File.separator + m.dir);
		if (!dir.exists()) {
			Log.d(TAG, "InstallMod: Creating dest dir: " + dir);
			if (!dir.mkdirs())
				Log.e(TAG, "InstallMod: Unable to create " + dir);
		}

		if (m.paks != null) {
			for (int i = 0; i < m.paks.length; i++) {
				// paks, urls and pakLens are parallel arrays indexed together; the label shows the
				// position, such as file 1/1.
				downloadFile(handler, m.name+" [file "+(i+1)+"/"+m.paks.length+"]", 
						m.urls[i],
						new File(INSTALL_FOLDER + File.separator + m.dir + File.separator + m.paks[i]),
						m.compression, null, force);
			}
		} else 
			Log.w(TAG, m + " has no paks defined!");

		if (m.assetsUrl != null) {
			// The archive is saved as assets.zip in the install root and unpacked into that same
			// folder.
			String ASSETS_FOLDER = INSTALL_FOLDER;
			Log.d(TAG, "Installing assets " + m.assetsUrl + " -> " + ASSETS_FOLDER);
			downloadFile(handler, "assets", m.assetsUrl,
					new File(ASSETS_FOLDER + File.separator + "assets.zip"),
					eCompression.ZIP, new File(ASSETS_FOLDER + File.separator), force);
		} else
			Log.d(TAG, "Assets URL is NULL for mod " + m.name);

		if (m.requires != null) {
			Log.d(TAG, m.name + " has " + m.requires.length + " dependencies");
			for (int i = 0; i < m.requires.length; i++) {
				// A dependency id that was never registered aborts the install instead of being
				// skipped.
				if (!mods.containsKey(m.requires[i]))  {
					Log.e(TAG, "Dependency "+m.requires[i]+" has not been initalized!");
					throw new Exception("Dependency "+m.requires[i]+" not initalized!");               
				}

				installMod(INSTALL_FOLDER, mods.get(m.requires[i]), false, ctx, handler);
			}
		} else
			Log.w(TAG, "Module " + m.name + " has NO DEPENDENCIES.");

	}

	// All done. Remove all temp files
	public static void CleanUpTempFiles(final String INSTALL_FOLDER) {
		// Only the assets archive is treated as temporary; paks stay.
		File f = new File(INSTALL_FOLDER + File.separator + "assets.zip");
		if (f.exists()) {
			Log.d(TAG, "Clean Temp file: "+f);
			if (!f.delete())
				Log.e(TAG, "Unable to delete temp file: " + f);
		}
	}

	// download a file over an internet connection
	private static void downloadFile(final Handler handler, final String name, String url,
			final File dest, final eCompression compression, final File folder, boolean force) throws Exception {
		// Skips the download when dest exists and force is off, but a ZIP is still unpacked in
		// that case. On any failure the partial file is deleted, along with its parent folder if
		// that is left empty, and a new Exception with a user-facing reason is thrown.
		Log.d(TAG, "WGET:" + url + " -> " + dest + " Compressed: " + compression + " folder=" + folder + " force:" + force);
		final File destParent = dest.getParentFile();

		try {
			if (dest.exists() && !force) {
				Log.d(TAG, "Not fetching " + dest + " already exists.");
			} else {
				if (force) Log.d(TAG, "Forcing download!");

				Log.d(TAG, "Destination folder:" + destParent + " Dir? " + (destParent.isDirectory()));
				final String msg = "Installing " + name;
				WebDownload wd = new WebDownload(url);
				wd.setListener(new WebDownload.DownloadListener() {
					public void onDownload(int current, int total) {
						String size;

						// Compressed downloads show an estimated unpacked size of 2.1 times the
						// transfer size: a total of 10485760 bytes prints /21504 KB (est.).
						// Without a known total, only the current KB count is shown.
						if (compression == eCompression.NONE)
							size = " - " + (current / 1024) + "/" + (total / 1024) + " KB";
						else
							size = " - " + (current / 1024) + 
							(total > 0 ? "/" + (int)(total * 2.1 / 1024) + " KB (est.)" : " KB");    					

						postProgressMessage(handler, msg + size);

						// A total of 0 means the size is unknown, so the bar switches to
						// indeterminate.
						if (total == 0)
							mProgressBar.setIndeterminate(true);
						else
							mProgressBar.setProgress(current);
					}

					public void onDownloadSize(int total) {
						// The maximum uses the same 2.1 factor for compressed data, so it matches
						// the estimate shown in the text.
						mProgressBar.setMax(compression == eCompression.NONE ? total : (int)(total * 2.1));
					}    	            	
				});

				try {
					// Opening the output stream fails if the folder is missing, which would
					// surface as the FileNotFoundException below.
					if(!destParent.exists()) {
						Log.d(TAG, "Creating dest folder " + destParent);
						destParent.mkdirs();
					}

					// The flag is true only for GZIP modules.
					wd.doGet(new FileOutputStream(dest), compression == eCompression.GZIP);
				} catch (FileNotFoundException e) {
					// This plain Exception lands in the general handler below, where it gets the
					// connection-advice reason.
					throw new Exception(dest + " can't be opened for writting.");
				}
			}

			// Check if the file is compressed, if so, decompress it and remove compressed
			if (compression == eCompression.ZIP)
				processZipFile(handler, folder, dest);

		} catch (ZipException ze) {
			// ZipException is caught before the general handler so unpack errors get their own
			// message. Deleting the archive forces a fresh download next time, since an existing
			// file is otherwise reused.
			Log.e(TAG, "ZIP Error:" + ze.toString());
			dest.delete();
			throw new Exception("Error unpacking assests: " + ze.toString() + ". Please try again. If the error persists, contact support.");

		} catch (Exception e) {
			String reason = "Check your WWW connection and try again.";
			Log.e(TAG, "WebDownload Error:" + e + " removing " + dest);

			// For exceptions whose string names an IOException, such as a java.io.IOException, the
			// exception's own message replaces the default advice.
			if (e.toString() != null && e.toString().contains("IOException"))
				reason = e.getMessage();

			// Removing the partial file matters because a later run without force would otherwise
			// keep it as if complete.
			if (dest.exists()) {
				Log.d(TAG, "Deleting " + dest);
				dest.delete();
			}

			// remove the parent folder only when it is left empty
			String[] left = destParent.list();
			if (destParent.exists() && left != null && left.length == 0) {
				Log.d(TAG, "Deleting " + destParent);
				destParent.delete();
			}

			throw new Exception("Download failed for " + name + ". " + reason);
		}
	}

	private static void processZipFile(final Handler handler, File folder, final File dest) throws Exception {
		Log.d(TAG, "Zip detected for " + dest);
		// ZIP downloads need a target folder; downloadFile receives null for paks, so only the
		// assets call arrives here with one.
		if (folder == null) {
			throw new Exception("Invalid destination folder for ZIP " + dest);
		}
		
		Log.d(TAG, "Trying to create destination folder " + folder);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				Log.e(TAG, "Unable to create " + folder);
				throw new IOException("Unable to create local folder " + folder);
			} 
			Log.d(TAG, "Created " + folder);
		} else
			Log.d(TAG, folder + " already exists");
			
		postProgressMessage(handler, "Unpacking assets. This may take a while. Please wait.");
		// The bar is filled and hidden before unzipping because unpacking reports no progress.
		postHideProgress(handler);				
		GameTools.unzip(new FileInputStream(dest), folder);
		// The archive is removed after a successful unzip; CleanUpTempFiles covers the case where
		// it is still present.
		dest.delete();
	}

	/**
	 * Posts through the handler so text changes happen on its thread; a null view, as after
	 * installDone, turns the update into a no-op.
	 */
	private static void postProgressMessage(final Handler handler,
			final CharSequence message) {
		handler.post(new Runnable() {
			public void run() {
				if (mInstallMessage != null) 
					mInstallMessage.setText(message);
			}
		});
	}

	private static void postHideProgress(final Handler handler) {
		handler.post(new Runnable() {
			public void run() {
				if (mProgressBar != null) {
					mProgressBar.setProgress(mProgressBar.getMax());
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Checks every pak before failing, so the IOException lists all missing or wrong-sized files,
	 * and deletes wrong-sized ones so the next install downloads them again. Dependencies are
	 * checked recursively after the module's own paks. Returns true when all pass; a null module
	 * gives false.
	 */
	public static boolean modInstalled(String INSTALL_FOLDER, Module m) throws IOException  {

		if (m == null) {
			Log.e(TAG, "Install mod cannot be NULL!");
			return false;
		}

		boolean installed = true;
		String msg = "";
		if (m.paks != null) {
			for (int i = 0; i < m.paks.length; i++) {
				File f = new File(INSTALL_FOLDER + File.separator + m.dir + File.separator + m.paks[i]);
				Log.d(TAG, m.name + " file " + i + " len:" + m.pakLens[i] + " exists @ "+f+"? " + f.exists() + " File size:" + f.length());
				if (!f.exists()) {
					msg += (m.name + " file " + f + " missing\n");
					installed = false;
				} else {
					if (USE_STRICT_FILE_SIZES) { // ===== you must use exact file size
						// Example: base expects 18689235 bytes, so a file of 18689234 or 18689236
						// bytes fails here.
						if (f.length() != m.pakLens[i]) {
							Log.e(TAG, "STRICT SIZE: Corrupt file " + f + " for " + m + " deleted.");
							f.delete();
							msg += (m.name + ". Invalid file size for " + f + "\n");
							installed = false;
						}					
					} else {	// ================= can be any size bigger than demo, allows updates to data
						// Here only a shorter file fails, so a larger data file is kept.
						if (f.length() < m.pakLens[i]) {
							Log.e(TAG, "STRICT SIZE: Corrupt file " + f + " for " + m + " deleted.");
							f.delete();
							msg += (m.name + ". Invalid file size for " + f + "\n");
							installed = false;
						} else			
							Log.w(TAG, "NON-STRICT SIZE file " + f + " >= " + m.pakLens[i] + ". Assuming demo/retail data.");
					}
				}
			}
		} else
			Log.w(TAG, "No pak files for " + m);

		if (!installed)
			throw new IOException(msg);

		// is there any dependencies?
		if (m.requires != null) {
			Log.d(TAG, "Checking installed dependencies for " + m);
			for (int i = 0; i < m.requires.length; i++) {
				Module dep = mods.get(m.requires[i]);
				if (dep == null)
					throw new IOException("Dependency key " + m.requires[i] + " not found in registry.");
				if (!modInstalled(INSTALL_FOLDER, dep))
					throw new IOException(m.name + ": missing dependency " + dep.name);
			}
		}

		return true;
	}

	/**
	 * Wraps the check for UI callers: an unknown name shows an error dialog, and any exception,
	 * including a size failure, is logged and turned into false.
	 */
	public static boolean modInstalled(Context ctx, String INSTALL_FOLDER, String name) {
		boolean result = false;

		try {
			Module m = mods.get(name);
			if (m == null) {
				Log.e(TAG, "Bug: Module "+name+" is missing!");
				DialogTool.SysErrorMessageBox(ctx, "System Error", "Module "+name+" not defined. Please contact support.");
			} else
				result = modInstalled(INSTALL_FOLDER, m);

		} catch (Exception e) {
			Log.e(TAG, "modInstalled: " + e.toString());
		}

		return result;
	}

	/**
	 * Views are looked up only when unset, so ctx must be an Activity whose layout holds
	 * tv_install and pb_install.
	 */
	private static void installStart(Context ctx) {
		if (mInstallMessage == null) {
			mInstallMessage = (TextView) ((Activity) ctx).findViewById(R.id.tv_install);
			mInstallMessage.setText(ctx.getString(R.string.inst3));
		}

		if (mProgressBar == null) {
			mProgressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.pb_install);
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clearing both fields makes later progress posts skip their view updates and lets the next
	 * install bind to a fresh Activity.
	 */
	static void installDone() {
		mInstallMessage = null;
		mProgressBar = null;
	}

	// Returns the size of a mod in bytes
	public static int getSize(String modName) {
		// Sums the recorded pak sizes of a registered module; for example, base gives 18689235
		// bytes.
		Module m = mods.get(modName);

		int modSize = 0;
		if (m.pakLens != null) {
			for (int i = 0; i < m.pakLens.length; i++)  {
				modSize += m.pakLens[i];
			}
		} else {
			Log.w(TAG, "Module " + modName + " has no pak files. Returning size is Zero!");
			return 0;
		}

		return modSize;
	}

	public static int getSizeinMB(String modName) {
		// Integer division truncates, so 18689235 bytes gives 17 MB.
		return getSize(modName) / (1024 * 1024);
	}

	public static boolean hasFreeSpace(String modName, String folder) {
		long modSize = getSize(modName); // returns bytes
		long available = GameTools.getFreeSpaceInBytes(folder);
		Log.d(TAG, "Free space @ " + folder +
				" Available=" + available +
				" Game Size=" + modSize +
				" Enough free space? " + (available > modSize));
		// Requires strictly more free bytes than the recorded pak total; equal space reports
		// false.
		return (available > modSize);
	}

	/**
	 * Implemented by the caller of installGame; OnModInstalled runs on the handler's thread after
	 * a successful install.
	 */
	public static interface InstallListener { 
		void OnModInstalled();
		boolean isLicensed();
	} 
}

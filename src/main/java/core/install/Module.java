/*
 * Describes one installable module: its folder, parallel arrays of pak names, expected sizes and
 * download URLs, the ids of modules it requires, an optional assets archive, and its single-player
 * and multiplayer map lists. ModInstaller builds these through the full constructor, looks
 * dependencies up in its registry by id, and picks random maps from them.
 */
package core.install;

import android.util.Log;

import java.util.ArrayList;

public class Module {
	private static final String TAG = "Module";

	public String id;
	public String name;
	public String dir;
	public String price;
	public String[] paks;
	public long[] pakLens;
	public String[] urls;
	public String[] requires;
	public String assetsUrl;

	public ModInstaller.eCompression compression;

	public ArrayList<Map> maps;
	public String[] dmmaps;

	public Module() {}

	/**
	 * Single-player names become Map entries with no icon or description. maps is never null after
	 * this constructor, while dmmaps may be. Compression defaults to GZIP, so downloads are
	 * flagged for decompression.
	 */
	public Module(String id, String name, String moddir, String[] paks, long[] paksizes, String[] urls, String[] reqs, String assetsUrl, String[] maps, String[] dmmaps) {
		this.id = id;
		this.name = name;
		this.dir = moddir;
		this.paks = paks;
		this.pakLens = paksizes;
		this.urls = urls;
		this.requires = reqs;
		this.assetsUrl = assetsUrl;

		this.maps = new ArrayList<Map>();
		if (maps != null)
			for (int i = 0; i < maps.length; i++)
				this.maps.add(new Map(maps[i], null, null));

		this.dmmaps = dmmaps;
		this.compression = ModInstaller.eCompression.GZIP; // default all binary installs to GZIP
	}

	public String getFirstMap() {
		// Throws on an empty list; hasSPMaps tells callers whether a first map exists.
		return maps.get(0).name;
	}

	public boolean hasSPMaps() {
		return !maps.isEmpty();
	}

	public String toString() {
		return name + " Game Dir:" + dir + " Compression:" + compression;
	}

	public String randomMap() {
		if (maps == null || maps.isEmpty())
			return null;

		// Math.random is in [0,1), so the truncated index runs from 0 to size-1; with three maps,
		// 0.9 gives index 2.
		int idx = (int) (Math.random() * maps.size());
		return maps.get(idx).name;
	}

	public String randomDMMap() {
		if (dmmaps == null)
			return null;

		int idx = (int) (Math.random() * dmmaps.length);
		return dmmaps[idx];
	}

	public void dump() {
		Log.d("ModInstaller", "Module [" + name + "/" + id + "]");
		Log.d("ModInstaller", "Module dir:" + dir + " Compression:" + compression + " Price:" + price);
		if (paks != null)
			for (int i = 0; i < paks.length; i++)
				Log.d(TAG, "Module pak[" + i + "]:" + paks[i] + " len:" + pakLens[i] + " u:" + urls[i]);
		else
			Log.w(TAG, "No paks for "+name);

		if (requires != null) {
			Log.d(TAG, "Module " + dir + " dependencies: " + requires.length);
			for (int i = 0; i < requires.length; i++) {
				Log.d(TAG, "Module " + dir + " dependency: " + requires[i]);
				// Dependencies are dumped recursively through the shared registry; unregistered
				// ids are skipped.
				Module dep = ModInstaller.mods.get(requires[i]);
				if (dep != null)
					dep.dump();
			}
		}

		Log.d(TAG, "Module " + dir + " assets: " + assetsUrl);
		for (Map map : maps)
			Log.d(TAG, map.toString());

		String tmp = "";
		if (dmmaps != null) {
			// Names are joined with no separator.
			for (int i = 0; i < dmmaps.length; i++)
				tmp += dmmaps[i];

			Log.d(TAG, "Module " + dir + " MP maps:" + tmp);
		} else
			Log.w(TAG, "Module " + dir + " has NO MP maps!");
	}

	public static class Map {
		public String name;
		public String icon;
		public String description;

		public Map() {}

		public Map(String name, String icon, String description) {
			this.name = name;
			this.icon = icon;
			this.description = description;
		}

		public String toString() {
			return "{map:" + name + ", icon:" + icon + ", desc:" + description + "}";
		}
	}
}

/*
 * Application subclass that exposes itself statically and can wipe the app data directory
 * recursively, keeping only "lib".
 */
package cl.MVZ.utils;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {

	/**
	 * Assigned in onCreate; getInstance() returns null before that.
	 */
	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Borra los datos que la aplicación guarda en su directorio, excepto 'lib'
	 */
	public void clearApplicationData() {
		File appDir = new File(getApplicationInfo().dataDir);
		// list() returns null when the path is not a readable directory, so nothing is deleted.
		String[] hijos = appDir.list();
		if (hijos != null) {
			for (String hijo : hijos) {
				if (!hijo.equals("lib")) {
					borrarDirectorio(new File(appDir, hijo));
					Utils.log("Borrado: " + hijo);
				}
			}
		}
	}

	private static void borrarDirectorio(File dir) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		String[] hijos = dir.isDirectory() ? dir.list() : null;
		if (hijos != null) {
			for (String hijo : hijos) {
				borrarDirectorio(new File(dir, hijo));
			}
		}
		dir.delete();
	}
}

package com.daldavel.ovensource;

import com.daldavel.ovenbreak.normal.freefull.google.cn.android.common.OvenBreakX;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native engine, which is not part of this project: a Robolectric
 * shadow of JniJsource's native methods. It keeps what it is given, so that a run can read it back.
 */
@Implements(JniJsource.class)
public class ShadowJniJsource {
	public static final List<Integer> scoreupdates = new CopyOnWriteArrayList<>();
	public static final List<String> imagerequests = new CopyOnWriteArrayList<>();
	public static final List<String> imagesaves = new CopyOnWriteArrayList<>();

	@Implementation
	protected static void hubscoreupdate(int state) {
		scoreupdates.add(state);
	}

	/** Writes a placeholder picture where the engine's download would put the player's picture. */
	@Implementation
	protected static void gethubuserimage(String username, long uid) {
		imagerequests.add(username);
		try {
			File dir = new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName());
			dir.mkdirs();
			Files.copy(Paths.get("stubs/hub_picture.png"), new File(dir, username + ".hub").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			e.printStackTrace();
		}
		OvenBreakX.hubuserimgstate = 1;
	}

	@Implementation
	protected static void hubimageinfosave(String username) {
		imagesaves.add(username);
	}

	public static void reset() {
		scoreupdates.clear();
		imagerequests.clear();
		imagesaves.clear();
	}
}

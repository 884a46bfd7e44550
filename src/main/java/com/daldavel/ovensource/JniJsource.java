package com.daldavel.ovensource;

// The Java side of the game's native engine, which is not part of this project.
public class JniJsource {
	/**
	 * Native methods. Under Robolectric the tests replace them with ShadowJniJsource.
	 */
	public static native void hubscoreupdate(int state);
	public static native void gethubuserimage(String username, long uid);
	public static native void hubimageinfosave(String username);
}

package com.lanrimex.passwordyeti;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}

/*
 * Static hooks for about-dialog setup, activity start and activity results; each body is empty, so
 * calls do nothing.
 */
package com.melvevex.memevoicevk;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Hooks for flavor-specific behaviour.
 */
public class Flavors {

	public static void onAboutDialogShow(final Activity c, AlertDialog.Builder builder) {
	}

	public static void onStart(Activity c) {
	}


	public static void onActivityResult(Activity c, int requestCode, String[] permissions, int[] grantResults) {

	}
}

/*
 * Confirms sign-out in a dialog, and on OK deletes an image path, clears stored preferences and
 * finishes the hosting activity. For a stored account type of google_plus, it first clears the
 * default Plus account, connecting the Google API client if needed and resuming through the
 * connection callbacks via the google_sing_out flag. If that connection fails, the wipe still goes
 * ahead.
 */
package com.zaltetec.cards.churches;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.zaltetec.cards.churches.logic.Preferences;

import java.io.File;

public class SignOutDialog extends DialogFragment implements DialogInterface.OnClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private String message = "";
	private Preferences prefs;
	private Context context;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Call before showing; onCreateDialog falls back to getActivity() when no context was given,
	 * and the message defaults to empty.
	 */
	public void putData(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (context == null)
			context = getActivity();
		prefs = new Preferences(context);

		if (prefs.getType().equals("google_plus")) {
			mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Plus.API)
					.addScope(Plus.SCOPE_PLUS_LOGIN)
					.build();
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setPositiveButton(R.string.ok, this)
				.setNeutralButton(R.string.cancel, this)
				.setMessage(message);

		return adb.create();

	}

	/**
	 * Any button other than the positive one, here the neutral Cancel, dismisses without signing
	 * out.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			signOut();
		} else {
			this.dismiss();
		}

	}

	private void signOut() {
		if (prefs.getType().equals("google_plus")) {
			google_sing_out = true;
			if (mGoogleApiClient.isConnected()) {

				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				onExit();
			} else {
				// Sign-out resumes in onConnected
				mGoogleApiClient.connect();
			}
		} else {
			onExit();
		}
	}

	/**
	 * Deletes the image path under external storage if it exists, clears the churches_prefs shared
	 * preferences and finishes the activity, so context must be an Activity.
	 */
	private void onExit() {
		File direct = new File(Environment.getExternalStorageDirectory() + "/data/Wallpapers Russian Churches online/image");

		if (direct.exists()) {
			direct.delete();
		}

		SharedPreferences prefs = context.getSharedPreferences("churches_prefs", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();

		((Activity) context).finish();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (google_sing_out) {
			onExit();
		}
	}

	/**
	 * Set once sign-out is requested, so the connection callbacks carry it on instead of ignoring
	 * the connection.
	 */
	private boolean google_sing_out = false;

	@Override
	public void onConnected(Bundle connectionHint) {
		if (google_sing_out) {
			signOut();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects after a suspension; if a sign-out is pending, onConnected then resumes it.
		mGoogleApiClient.connect();
	}
}

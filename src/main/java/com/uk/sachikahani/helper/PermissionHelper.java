/*
 * Every dialog goes through show, which first closes the previous one, so a new message or
 * permission prompt replaces whatever this helper had up. showMessage uses a short Toast instead
 * and leaves the dialog untouched.
 */
package com.uk.sachikahani.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.desi.hindi.kahani.sachchi.kahaniya.R;

public class PermissionHelper
{
	// The one dialog this helper has on screen, whichever kind it is.
	private AlertDialog dialog;

	/**
	 * The OK button has no handler; AlertDialog closes the dialog when it is pressed.
	 */
	public void showDialog(Context context, String title, String message)
	{
		show(new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok, null));
	}

	public void showMessage(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Works when no dialog exists or one is already closed. It always clears the field afterwards,
	 * so a second call does nothing.
	 */
	public void dismissDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		dialog = null;
	}

	public void showReadWritePermissionDialog(Activity activity)
	{
		showPermissionDialog(activity, R.string.permission_storage_msg);
	}

	public void showLocationPermissionDialog(Activity activity)
	{
		showPermissionDialog(activity, R.string.permission_location_msg);
	}

	// Explains the permission and offers the app's system settings page, where it can be granted.
	private void showPermissionDialog(final Activity activity, int messageRes)
	{
		show(new AlertDialog.Builder(activity)
				.setTitle(R.string.permission_title)
				.setMessage(messageRes)
				.setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Uri.fromParts builds a package: URI holding this app's package name,
						// which ACTION_APPLICATION_DETAILS_SETTINGS needs to open this app's own
						// details page.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null));
	}

	private void show(AlertDialog.Builder builder)
	{
		// Closing first keeps at most one of this helper's dialogs on screen, and keeps the
		// reference to a showing dialog from being lost.
		dismissDialog();
		dialog = builder.create();
		dialog.show();
	}
}

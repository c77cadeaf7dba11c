/*
 * Wraps a ProgressDialog that shows the loading text. show and close check isShowing first, so
 * repeated calls to either change nothing.
 */
package com.android.views;

import android.app.ProgressDialog;
import android.content.Context;

import com.desi.hindi.kahani.sachchi.kahaniya.R;

public class LoadingDialog
{
	private final ProgressDialog progressDialog;

	public LoadingDialog(Context context)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.loading));
		// The back key cannot close the dialog; only close() dismisses it.
		progressDialog.setCancelable(false);
	}

	public void show()
	{
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	public void close()
	{
		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
}

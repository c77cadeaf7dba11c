/*
 * Activity base that, after each setContentView with a layout id, looks up a toolbar view and
 * installs it as the framework action bar.
 */
package com.uk.sachikahani.base;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toolbar;

import com.desi.hindi.kahani.sachchi.kahaniya.R;

public class BaseActivity extends AppCompatActivity
{
	// Null on a screen whose layout has no toolbar.
	private Toolbar toolbar;

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Only the layout-id overload is overridden, so setContentView(View) leaves the toolbar
		// field as it was.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setActionBar(toolbar);
		}
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}
}

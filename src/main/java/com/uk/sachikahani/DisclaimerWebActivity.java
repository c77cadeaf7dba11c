/*
 * Shows the disclaimer page in a WebView with accept and cancel buttons, and reports the user's
 * choice to the caller through the activity result. onCreate makes the window transparent, full
 * size and unanimated, reads the URL from RequestBuilder, then calls setupViews. setupViews wires
 * the buttons, the toggle image and the WebView, and loads the page only when the network is
 * available. The terms layout stays hidden until a page finishes loading. Accept finishes with
 * RESULT_OK only when the toggle image is selected; cancel and back both finish with
 * RESULT_CANCELED.
 */
package com.uk.sachikahani;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.uk.sachikahani.base.BaseActivity;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.api.RequestBuilder;

public class DisclaimerWebActivity extends BaseActivity
{
	private String TAG = "DisclaimerWebActivity";
	private WebView webView;
	private String url = "";
	ProgressBar progressBar;
	/**
	 * termsLayout is hidden at setup and is revealed only in onPageFinished; buttonLayout is
	 * visible from the start.
	 */
	LinearLayout termsLayout, buttonLayout;
	/**
	 * Its selected state serves as the agreement checkbox: onClickTerms flips it and the accept
	 * button reads it.
	 */
	ImageView toggleImage;
	Button acceptButton, cancelButton;

	private Activity getActivity()
	{
		return this;
	}

	public void showProgress()
	{
		try
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

	public void hideProgress()
	{
		try
		{
			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer_web);
		// With animations off, a transparent background and a match-parent layout in both
		// directions, the activity covers the screen with no transition.
		getWindow().setWindowAnimations(0);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if (getToolbar() != null)
		{
			getToolbar().setTitle(R.string.disclaimer);
		}
		url = RequestBuilder.getDisclaimerUrl(getActivity());
		// Must follow the url assignment, because setupViews loads url straight away.
		setupViews();
	}

	private void setupViews()
	{
		termsLayout = (LinearLayout) findViewById(R.id.lay_terms);
		termsLayout.setVisibility(View.GONE);
		buttonLayout = (LinearLayout) findViewById(R.id.lay_button);
		buttonLayout.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.progressAppInfo);
		progressBar.setVisibility(View.GONE);
		acceptButton = (Button)findViewById(R.id.btn_accept);
		// Both buttons share clickListener, which tells them apart by reference; as a field
		// initialiser it already exists when onCreate runs.
		acceptButton.setOnClickListener(clickListener);
		cancelButton = (Button)findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(clickListener);
		toggleImage = (ImageView)findViewById(R.id.toggleTermsCond);
		webView = (WebView) findViewById(R.id.webViewTerms);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				showProgress();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				try
				{
					hideProgress();
					// This is the only place the terms become visible, so they stay hidden when
					// the network check fails and no load starts.
					termsLayout.setVisibility(View.VISIBLE);
					buttonLayout.setVisibility(View.VISIBLE);
				}
				catch (Exception e)
				{
					ErrorReporter.logException(e);
				}
				// Detaching after the first finish means later navigations neither show the
				// progress bar nor reveal anything again.
				webView.setWebViewClient(null);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				try
				{
					hideProgress();
				}
				catch (Exception e)
				{
					ErrorReporter.logException(e);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		ErrorReporter.logDebug(TAG, "url:" + url);
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			webView.loadUrl(url);
		}
		else
		{
			Toast.makeText(getActivity(), R.string.connection_title,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes a View, the signature an android:onClick attribute requires; each call inverts the
	 * toggle's selected state.
	 */
	public void onClickTerms(View view){
		if(toggleImage.isSelected()){
			toggleImage.setSelected(false);
		}else{
			toggleImage.setSelected(true);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(v == acceptButton){
				if(toggleImage.isSelected()){
					// The preference is written before finish, so it is stored whether or not the
					// caller reads the result.
					AppUtils.saveBoolean(getApplicationContext(), "accept_disclaimer_offer", false);
					setResult(RESULT_OK);
					finish();
				}else{
					// Without the toggle selected, the activity stays open and only a toast
					// explains why.
					Toast.makeText(getActivity(), R.string.error_terms_conditions_offer_wall, Toast.LENGTH_SHORT).show();
				}
			}else if(v == cancelButton){
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};
	
	@Override
    public void onBackPressed() {
        // Back behaves exactly like the cancel button.
        setResult(RESULT_CANCELED);
        finish();
    }
	
	@Override
	protected void onDestroy()
	{
		hideProgress();
		super.onDestroy();
	}
}

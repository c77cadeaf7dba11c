/*
 * Shows the disclaimer page inside a WebView. onCreate sets the layout and toolbar title, reads
 * the URL from RequestBuilder, then calls setupWebView, which attaches a WebViewClient and loads
 * the page only when the network check passes. The client shows the progress bar when a page
 * starts and hides it when the page finishes or fails; onDestroy also hides it. The client
 * detaches itself after the first finished page, so later loads no longer drive the progress bar.
 */
package com.uk.sachikahani;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.uk.sachikahani.base.BaseActivity;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.api.RequestBuilder;

/**
 * Shows the disclaimer page in a WebView, loaded from the URL that RequestBuilder.getDisclaimerUrl
 * returns.
 */
public class DisclaimerActivity extends BaseActivity
{
	private String TAG = "DisclaimerActivity";
	private WebView webView;
	/**
	 * Stays empty until onCreate assigns it, and setupWebView loads whatever this holds at that
	 * moment.
	 */
	private String url = "";
	ProgressBar progressBar;
	
	private Activity getActivity()
	{
		return this;
	}
	
	/**
	 * The null check lets this run before setupWebView has found the view; any exception from the
	 * view is logged instead of thrown.
	 */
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
		setContentView(R.layout.activity_disclaimer);
		if (getToolbar() != null)
		{
			getToolbar().setTitle(R.string.disclaimer);
		}
		// Must be assigned before setupWebView, otherwise the empty default string would be passed
		// to loadUrl.
		url = RequestBuilder.getDisclaimerUrl(getActivity());
		setupWebView();
	}

	private void setupWebView()
	{
		// The bar starts hidden and appears only once onPageStarted fires.
		progressBar = (ProgressBar) findViewById(R.id.progressAppInfo);
		progressBar.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.webViewTerms);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(true);
		
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		        showProgress();
		        super.onPageStarted(view, url, favicon);
		    }

		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	try
				{
		    		hideProgress();
				}
				catch (Exception e)
				{
					ErrorReporter.logException(e);
				}
		    	// Clearing the client after the first finished page stops these callbacks for any
		    	// later navigation in this WebView.
		    	webView.setWebViewClient(null);
		    }

		    @Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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
		if (AppUtils.isNetworkAvailable(getActivity()))
		{
			webView.loadUrl(url);
		}
		else
		{
			// When offline, the WebView stays blank and only a toast is shown; nothing retries the
			// load.
			Toast.makeText(getActivity(), R.string.connection_title, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy()
	{
		hideProgress();
		super.onDestroy();
	}
}

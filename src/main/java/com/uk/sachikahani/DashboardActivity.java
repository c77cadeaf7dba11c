/*
 * Shows a paged list of stories fetched by HTTP POST, adds the next page when the list is scrolled
 * to its bottom, and opens a story's detail screen when it is tapped. The flow runs from onCreate
 * to initCache, then setupList, then loadStories; each request's StoryHandler appends parsed
 * stories to the shared stories list and hands that list back to the adapter. The flags
 * canLoadMore and reachedEnd are shared by loadStories, StoryHandler and scrollListener, and they
 * allow only one scroll-triggered load at a time. The options menu and the frequency dialog store
 * their choices through AppUtils.
 */
package com.uk.sachikahani;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.objects.Category;
import com.android.objects.StoryResponse;
import com.android.views.LoadingDialog;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.startapp.android.publish.StartAppSDK;
import com.uk.sachikahani.adapter.StoryAdapter;
import com.uk.sachikahani.analytics.AnalyticsTracker;
import com.uk.sachikahani.api.RequestBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.uk.sachikahani.dialog.AppDialog;
import cz.msebera.android.httpclient.Header;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.gson.reflect.TypeToken;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.util.RequestCodes;
import com.uk.sachikahani.util.ShareHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Members such as handler, permissionHelper, rotateAd, loadBanner and the permission and
 * interstitial methods are not declared here, so they come from AdManagerActivity or its
 * supertypes.
 */
public class DashboardActivity extends AdManagerActivity {

	private LoadingDialog loadingDialog;
	public ListView storyList;
	public StoryAdapter storyAdapter;
	AsyncHttpClient storyRequest;
	ImageLoader imageLoader;
	AppDialog frequencyDialog;
	private String logTag = "DashboardActivity";
	/**
	 * This single list is shared by the response handler and the adapter, and its size is the
	 * offset for the next page request.
	 */
	public ArrayList<StoryResponse> stories = new ArrayList<StoryResponse>();
	/**
	 * Passed to buildParams after the current count; for example, with 20 stories loaded the next
	 * call sends "20" and "10".
	 */
	private int pageSize = 10;
	/**
	 * Stays false until a request finishes, or fails to start, so scrolling cannot load before
	 * the first page ends.
	 */
	private boolean canLoadMore = false;
	/**
	 * Set when a response has no stories or a status code other than 1, and never cleared here, so
	 * scroll loading stops for the rest of this activity's life.
	 */
	private boolean reachedEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
		} catch (Exception e) {
			ErrorReporter.reportException(getActivityContext(), "StartAppSDK Init", e);
		}
		setContentView(R.layout.activity_dashboard);
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(R.string.title_dashboard);
		AnalyticsTracker.trackScreen(getActivityContext(), "Dashboard");
		// Must run before setupList, which hands imageLoader to the adapter; if getInstance
		// throws, the adapter gets null.
		initCache();
		setupList();
		if (!hasStoragePermission()) {
			requestStoragePermission();
		}
		// A value of -1, saved when the rate option is chosen, freezes the counter; otherwise each
		// creation adds one, so 3 becomes 4.
		if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1)
			AppUtils.saveInt(getActivityContext(), "rateus_count",AppUtils.getInt(getActivityContext(), "rateus_count", 0) +1);
		// Removing before posting keeps at most one pending refreshTask, which runs about three
		// seconds after creation unless onDestroy removes it first.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 3000L);
		loadBanner();
	}

	private void setupList() {
		storyList = (ListView) findViewById(R.id.lststory);
		storyAdapter = new StoryAdapter(getActivityContext(), imageLoader);
		storyList.setAdapter(storyAdapter);
		// Cleared before the first load so that the first request asks for offset 0; the adapter
		// holds this same list object.
		stories.clear();
		storyAdapter.setStories(stories);
		storyList.setOnItemClickListener(itemClickListener);
		storyList.setOnScrollListener(scrollListener);
		loadStories(true);
	}

	/**
	 * The dialog is created on first show and reused after that; a hide request before any show
	 * does nothing, and failures are only logged.
	 */
	private void setRotateLoading(boolean show) {
		try {
			if (show) {
				if (loadingDialog == null) {
					loadingDialog = new LoadingDialog(getActivityContext());
				}
				loadingDialog.show();
			} else {
				if (loadingDialog != null) {
					loadingDialog.close();
				}
			}
		} catch (Exception e) {
			try {
				ErrorReporter.logException(e);
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
		}
	}

	/**
	 * The offset comes from how many stories are already held. When no request starts, because
	 * there is no network or setup threw, canLoadMore is restored here so that a later scroll can
	 * try again.
	 */
	private void loadStories(boolean showProgressOnStart) {
		if (AppUtils.isNetworkAvailable(getActivityContext())) {
			try {
				RequestParams formData = RequestBuilder.buildParams(getActivityContext(),
						String.valueOf(stories.size()),
						String.valueOf(pageSize));
				// Cancels anything still running on the previous client for this context before it
				// is replaced.
				if (storyRequest != null) {
					storyRequest.cancelRequests(getActivityContext(), true);
				}
				// A new client is built for each load, with a 60-second timeout and the saved user
				// agent, which falls back to an empty string.
				storyRequest = new AsyncHttpClient();
				storyRequest.setTimeout(60000);
				storyRequest.setUserAgent(
						AppUtils.getString(getActivityContext(), "USER_AGENT", ""));
				storyRequest.post(getActivityContext(),
						RequestBuilder.getStoriesUrl(getActivityContext()), formData,
						new StoryHandler(showProgressOnStart));
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
				canLoadMore = true;
			}
		} else {
			canLoadMore = true;
		}
	}

	private void initCache() {
		try {
			imageLoader = ImageLoader.getInstance();
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			permissionHelper.dismissDialog();
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}

		// Both request codes lead to the same call; item clicks start the detail screen with
		// requestCodeMarket.
		if (requestCode == RequestCodes.requestCodeMarket) {
			maybeShowInterstitialOnStart();
		} else if (requestCode == 108) {
			maybeShowInterstitialOnStart();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		final MenuItem item = menu.findItem(R.id.txt_disclaimer);
		// The disclaimer entry appears only when the saved flag is true; the default of false
		// hides it.
		item.setVisible(AppUtils.getBoolean(getActivityContext(), "disclaimer_data", false));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.tvClearCache) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.setting_clear_cache));
				clearCache();
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
			return true;
		}
		if (id == R.id.tvSettingRateus) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us));
				// Saving -1 stops onCreate from counting further launches.
				AppUtils.saveInt(getActivityContext(), "rateus_count", -1);
				ShareHelper.openMarketPage(getActivityContext());
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
			return true;
		}
		if (id == R.id.tvSettingNotification) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.send_notification));
				showFrequencyDialog();
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}

			return true;
		}

		if (id == R.id.more_from_us) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.more_apps));
				ShareHelper.openPublisherPage(getActivityContext());
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}

			return true;
		}

		if (id == R.id.tell_a_friend_btn) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.tell_a_friend));
				ShareHelper.shareAppGeneric(getActivityContext());
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
			return true;
		}

		if (id == R.id.send_feedback) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.send_feedback));
				ShareHelper.sendFeedbackEmail(getActivityContext());
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}

			return true;
		}

		if (id == R.id.txt_disclaimer) {
			try {
				AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.disclaimer));
				startActivity(new Intent(getActivityContext(), DisclaimerActivity.class));
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showFrequencyDialog() {
		// Any earlier dialog is dismissed so that only one is shown at a time.
		if (frequencyDialog != null) {
			frequencyDialog.dismiss();
		}
		try {
			// The pre-selected index is 1 when push is on, which is also the default, and 0 when
			// it is off. Choosing item 0 turns push off, any other item turns it on, and the
			// notification service is restarted after either choice.
			int selected = (AppUtils.getBoolean(getActivityContext(), "send_push", true)) ? 1 : 0;
			frequencyDialog = new AppDialog.DialogBuilder(AppUtils.getDialogThemeWrapper(getActivityContext()))
					.setTitleRes(R.string.freq).setItems(R.array.freq_notification).setSingleChoice(selected, new AppDialog.OnSelectionListener() {

						@Override
						public boolean onSelection(AppDialog dialog, View view, int which, CharSequence text) {
							if (which == 0) {
								AppUtils.saveBoolean(getActivityContext(), "send_push", false);
							} else {
								AppUtils.saveBoolean(getActivityContext(), "send_push", true);
							}
							AppUtils.restartNotificationService(true, getApplicationContext());
							return false;
						}
					}).build();

			frequencyDialog.show();
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

    /**
     * Clears the memory and disk caches and records the clear as a day-month-year string under
     * last_user_update.
     */
    public void clearCache() {
		try {
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null) {
				imageLoader.clearMemoryCache();
				imageLoader.clearDiskCache();
				imageLoader.clearDiscCache();
				AppUtils.saveString(getApplicationContext(), "last_user_update",
						AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy"));
			}
		} catch (Exception ex) {
			// A failed clear returns before the confirmation.
			try {
				ErrorReporter.logException(ex);
			} catch (Exception logEx) {
				ErrorReporter.logException(logEx);
			}
			return;
		}
		try {
			permissionHelper.showMessage(getActivityContext(), getString(R.string.cache_cleared));
		} catch (Exception ex) {
			ErrorReporter.logException(ex);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Stops a still-pending refreshTask from running after destroy and closes the
			// frequency dialog if it is open.
			handler.removeCallbacks(refreshTask);
			if (frequencyDialog != null) frequencyDialog.dismiss();
		} catch (Exception e) {
			ErrorReporter.logException(e);
		}
		super.onDestroy();
	}

	/**
	 * One handler is made per request. Every call site in this class passes true, so the spinner
	 * is shown at the start of each load.
	 */
	private class StoryHandler extends AsyncHttpResponseHandler {
		boolean showProgressOnStart;

		private StoryHandler(boolean showProgress) {
			showProgressOnStart = showProgress;
		}

		@Override
		public void onStart() {
			super.onStart();
			if (showProgressOnStart) {
				setRotateLoading(true);
			}
			if (reachedEnd) {
				setRotateLoading(true);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				// A null body throws here and is only logged; an empty body leaves both the list
				// and reachedEnd unchanged.
				String response = new String(responseBody, "UTF-8");
				if (response.length() > 0) {
					ErrorReporter.logDebug(logTag, "StoryHandler response:" + response);
					Type type = new TypeToken<Category>() {
					}.getType();
					Category category = new Gson().fromJson(response, type);
					// Stories are appended only for status 1 with a non-empty storyData, so a
					// status-1 reply with an empty list also ends paging.
					if (category != null && category.statuscode == 1 && category.storyData != null
							&& !category.storyData.isEmpty()) {
						for (int i = 0; i < category.storyData.size(); i++) {
							stories.add(category.storyData.get(i));
						}
					} else {
						reachedEnd = true;
					}
					// The same list object is passed again so that the adapter picks up the
					// appended items.
					storyAdapter.setStories(stories);
				}
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}
		}

		/**
		 * Runs after both success and failure. It hides the spinner, rotates the ad and sets
		 * canLoadMore back to true, so a failed page can be requested again by scrolling.
		 */
		@Override
		public void onFinish() {
			super.onFinish();
			setRotateLoading(false);
			rotateAd();
			if (showProgressOnStart) {
				setRotateLoading(false);
			}
			canLoadMore = true;
			if (reachedEnd) {
				setRotateLoading(false);
			}
		}

		/**
		 * Leaves stories and reachedEnd untouched, so the next load repeats the same offset.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			try {
				ErrorReporter.logDebug(logTag, "error:" + error.getMessage());
				setRotateLoading(false);
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}

		}
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The count check skips an empty list, whose first page is already requested by
			// setupList.
			if (totalItemCount > 0 && canLoadMore && !reachedEnd) {
				// True when the last row is visible; for example, with 30 rows, 5 visible and the
				// first visible at 25, 30 - 5 - 25 = 0.
				if ((totalItemCount - visibleItemCount - firstVisibleItem) == 0) {
					// Cleared before loading because onScroll keeps firing while the bottom stays
					// visible; onFinish, or loadStories when no request starts, sets it back.
					canLoadMore = false;
					loadStories(true);
				}
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {

			try {
				// The tapped position indexes stories directly, and the story is sent to the
				// detail screen as JSON in the "data" extra.
				String storyObj = new Gson().toJson(stories.get(position));
				ErrorReporter.logDebug(logTag, "storyDetails::" + storyObj);
				Intent intent = new Intent(getActivityContext(), StoryDetailsActivity.class);
				intent.putExtra("data", storyObj);
				// Returning from this screen reaches the requestCodeMarket branch of
				// onActivityResult.
				startActivityForResult(intent, RequestCodes.requestCodeMarket);
			} catch (Exception ex) {
				ErrorReporter.logException(ex);
			}

		}
	};


	/**
	 * Posted once from onCreate; it requests location permission if it is missing, then calls
	 * maybeShowInterstitialOnResume.
	 */
	Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			if (!hasLocationPermission()) {
				requestLocationPermission();
			}
			maybeShowInterstitialOnResume();
		}
	};

}

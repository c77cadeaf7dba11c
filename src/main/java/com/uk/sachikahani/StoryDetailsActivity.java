/*
 * Displays one story, passed as JSON in the launching intent's data extra, with its title,
 * description and optional image inside an ad-hosting activity. onCreate initialises StartApp,
 * sets the layout, parses the story, binds the views, schedules an interstitial check 1.5 seconds
 * later and loads a banner. The text-size and share buttons log an analytics event and rotate the
 * ad. Each options menu item also logs an event, then handles cache clearing, notification
 * frequency, rating, publisher page, sharing, feedback or the disclaimer screen. onDestroy cancels
 * the pending runnable and dismisses any open dialog.
 */
package com.uk.sachikahani;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.StoryResponse;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.startapp.android.publish.StartAppSDK;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.uk.sachikahani.dialog.AppDialog;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.util.ShareHelper;
import com.uk.sachikahani.analytics.AnalyticsTracker;

import java.util.Date;

public class StoryDetailsActivity extends AdManagerActivity
{
	/**
	 * Holds the notification-frequency dialog so that reopening it or destroying the activity can
	 * dismiss the old one.
	 */
	AppDialog dialog;
	private StoryResponse story;
	private TextView titleView,descView;
	private ImageView imageView;
	ImageLoader imageLoader;
	private String TAG = "StoryDetailsFragmant";
	
	/**
	 * Parses the data extra with Gson. If the extra is missing or parsing yields null,
	 * onBackPressed is called, but onCreate still goes on, so bindViews must cope with a null
	 * story.
	 */
	private void loadStoryFromIntent(){
		if (getIntent() != null && getIntent().getExtras() != null)
		{
			Intent intent = getIntent();
			if (intent.hasExtra("data"))
			{
				String storyDetails = intent.getStringExtra("data");
				ErrorReporter.logDebug(TAG, "storyDetails::"+storyDetails);
				story = new Gson().fromJson(storyDetails, StoryResponse.class);
			}
		}
		if(story == null){
			onBackPressed();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// A failure is reported and does not stop the screen from being built.
			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", false);
		}
		catch (Exception e)
		{
			ErrorReporter.reportException(getActivityContext(), "StartAppSDK Init", e);
		}		
		setContentView(R.layout.activity_story_details);
		if (getToolbar() != null) {
			getToolbar().setTitle(R.string.title_dashboard);
		}
		// Must run before bindViews, which reads story.
		loadStoryFromIntent();
		AnalyticsTracker.trackScreen(getActivityContext(), "Story Details");
		// Must run before bindViews, which calls displayImage on imageLoader.
		setupImageLoader();
		bindViews();
		// Removing the runnable first leaves only one interstitial check queued, 1500 ms after
		// creation.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 1500L);
		loadBanner();
	}

	private void setupImageLoader(){
		try
		{
			imageLoader = ImageLoader.getInstance();
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	/**
	 * A missing or empty title or description leaves the layout's own text in place; both text
	 * sizes are applied either way.
	 */
	private void bindViews(){
		titleView = (TextView)findViewById(R.id.txttitle);
		if(story != null && story.s_title != null && story.s_title.length() >0){
			titleView.setText(story.s_title);
		}
		descView = (TextView)findViewById(R.id.txtdesc);
		if(story != null && story.description != null && story.description.length() >0){
			descView.setText(story.description);
		}
		// Field initialisers have already run, so these start at 32 and 24 scaled pixels.
		titleView.setTextSize(titleTextSize);
		descView.setTextSize(descTextSize);
		imageView = (ImageView)findViewById(R.id.img);
		// The image is shown only for a non-empty URL. The placeholder is set when loading starts,
		// fails or is cancelled, and on success the loader puts the bitmap into imageView itself.
		if(story != null && story.image != null && story.image.length() >0){
			imageView.setVisibility(View.VISIBLE);
			imageLoader.displayImage(story.image, imageView, new ImageLoadingListener()
	        {
	            @Override
	            public void onLoadingStarted(String s, View view)
	            {
	            	imageView.setImageResource(R.drawable.place_holder);
	            }
	
	            @Override
	            public void onLoadingFailed(String s, View view, FailReason failReason)
	            {
	            	imageView.setImageResource(R.drawable.place_holder);
	            }
	
	            @Override
	            public void onLoadingComplete(String s, View view, Bitmap bitmap)
	            {
	            	
	            }
	
	            @Override
	            public void onLoadingCancelled(String s, View view)
	            {
	            	imageView.setImageResource(R.drawable.place_holder);
	            }
	        });
		}else{
			// With no image URL, the view is hidden and reset to the placeholder.
			imageView.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.place_holder);
		}
	}
	Runnable refreshRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			maybeShowInterstitialOnResume();
		}
	};

	/**
	 * Both sizes change together in steps of 4, so the title always stays 8 larger than the
	 * description.
	 */
	private float descTextSize = 24, titleTextSize = 32;
	
	/**
	 * The event is logged, the ad rotated and an interstitial requested on every press, even when
	 * the size is already at its floor.
	 */
	public void onClickTextMinus(View view){
		try
		{
			AnalyticsTracker.trackEvent(getActivityContext(), 
					"Google Play Store",
					"Story Details",
					getString(R.string.txt_minus));
			
			rotateAd();
			
			maybeShowInterstitialOnResume();
			// From 24 the description goes to 20, 16 and 12, then stops because 12 fails the
			// greater-than-12 test; the title ends at 20.
			if(descTextSize > 12){
				descTextSize = descTextSize -4f;
				titleTextSize = titleTextSize - 4f;
				ErrorReporter.logDebug(TAG, "txtDescriptionSize:"+descTextSize);
				ErrorReporter.logDebug(TAG, "txtTitleSize:"+titleTextSize);
				titleView.setTextSize(titleTextSize);
				descView.setTextSize(descTextSize);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	public void onClickTextPlus(View view){
		try
		{
			AnalyticsTracker.trackEvent(getActivityContext(), 
					"Google Play Store",
					"Story Details",
					getString(R.string.txt_plus));
			
			rotateAd();
			
			maybeShowInterstitialOnResume();
			// From 24 the description rises to 28, 32, 36, 40 and 44, then stops because 44 fails
			// the less-than-44 test; the title ends at 52.
			if(descTextSize < 44){
				descTextSize = descTextSize + 4f;
				titleTextSize = titleTextSize + 4f;
				ErrorReporter.logDebug(TAG, "txtDescriptionSize:"+descTextSize);
				ErrorReporter.logDebug(TAG, "txtTitleSize:"+titleTextSize);
				titleView.setTextSize(titleTextSize);
				descView.setTextSize(descTextSize);
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	public void onClickWhatsApp(View view){
		try
		{
			AnalyticsTracker.trackEvent(getActivityContext(), 
					"Google Play Store",
					"Story Details",
					getString(R.string.txt_whatsapp));
			
			rotateAd();
			
			// A missing or empty short description falls back to the generic app share instead of
			// sending empty text.
			if(story != null && story.short_description != null && story.short_description.length() >0){
				ShareHelper.shareAppTextViaWhatsApp(getActivityContext(), story.short_description);
			}else{
				ShareHelper.shareAppGeneric(getActivityContext());
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	public void onClickShareCopy(View view){
		try
		{
			AnalyticsTracker.trackEvent(getActivityContext(), 
					"Google Play Store",
					"Story Details",
					getString(R.string.txt_copy));
			
			if(story != null && story.short_description != null && story.short_description.length() >0){
				ShareHelper.shareAppText(getActivityContext(), story.short_description);
			}else{
				ShareHelper.shareAppGeneric(getActivityContext());
			}
			rotateAd();
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_story, menu);
		// The disclaimer item is visible only when the stored disclaimer_data flag is true; with
		// no stored value it is hidden.
		menu.findItem(R.id.txt_disclaimer).setVisible(AppUtils.getBoolean(getActivityContext(), "disclaimer_data", false));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.tvClearCache)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.setting_clear_cache));
				clearCache();
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.tvSettingRateus)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.btn_rate_us));
				AppUtils.saveInt(getActivityContext(), "rateus_count", -1);
				ShareHelper.openMarketPage(getActivityContext());
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.tvSettingNotification)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.send_notification));
				showFrequencyDialog();
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.more_from_us)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.more_apps));
				ShareHelper.openPublisherPage(getActivityContext());
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.tell_a_friend_btn)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.tell_a_friend));
				ShareHelper.shareAppGeneric(getActivityContext());
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.send_feedback)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(), 
						"Google Play Store",
						"Story Details",
						getString(R.string.send_feedback));
				ShareHelper.sendFeedbackEmail(getActivityContext());
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		else if (id == R.id.txt_disclaimer)
		{
			try
			{
				AnalyticsTracker.trackEvent(getActivityContext(),
						"Google Play Store",
						"Story Details",
						getString(R.string.disclaimer));
				// Opens the read-only DisclaimerActivity, not the accept or cancel variant.
				startActivity(new Intent(getActivityContext(), DisclaimerActivity.class));
			}
			catch (Exception e)
			{
				ErrorReporter.logException(e);
			}
			return true;
		}
		// Ids not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	private void showFrequencyDialog()
	{
		// Any dialog already open is dismissed first, so only one frequency dialog exists at a
		// time.
		if (dialog != null)
		{
			dialog.dismiss();
		}
		try
		{
			// Preselects position 1 when send_push is true, and it defaults to true; position 0 is
			// false. The order of freq_notification must match this, because selecting position 0
			// disables push and any other position enables it.
			int selectedIndex = AppUtils.getBoolean(getActivityContext(),
					"send_push", true) ? 1 : 0;
			dialog = new AppDialog.DialogBuilder(
					AppUtils.getDialogThemeWrapper(getActivityContext()))
					.setTitleRes(R.string.freq)
					.setItems(R.array.freq_notification)
					.setSingleChoice(selectedIndex,
							new AppDialog.OnSelectionListener() {
								@Override
								public boolean onSelection(AppDialog dialog,
										View view, int position,
										CharSequence data) {
									if (0 == position) {
										AppUtils.saveBoolean(
												getActivityContext(),
												"send_push", false);
									} else {
										AppUtils.saveBoolean(
												getActivityContext(),
												"send_push", true);
									}
									// The notification service is restarted after every selection,
									// even when the stored value did not change.
									AppUtils.restartNotificationService(true,
											getApplicationContext());
									return false;
								}
							}).build();
			dialog.show();
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

	public void clearCache()
	{
		try
		{
			ImageLoader loader = ImageLoader.getInstance();
			if (loader != null)
			{
				loader.clearMemoryCache();
				loader.clearDiskCache();
				loader.clearDiscCache();
				// Records the current time, formatted as dd-MM-yyyy, under last_user_update.
				AppUtils.saveString(getApplicationContext(),
						"last_user_update", AppUtils.formatTimestamp(
								new Date().getTime(),
								"dd-MM-yyyy"));
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
			// Any failure while clearing skips the confirmation message.
			return;
		}
		// The confirmation is shown even when no loader existed, because it sits in its own try
		// block.
		try
		{
			permissionHelper.showMessage(getActivityContext(),
					getString(R.string.cache_cleared));
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	@Override
	public void onDestroy()
	{
		try
		{
			// Cancelling the runnable stops a queued interstitial check from running after
			// destruction.
			handler.removeCallbacks(refreshRunnable);
			if (dialog != null)
			{
				dialog.dismiss();
			}
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Any permission dialog is dismissed on every result, whatever the request code.
			permissionHelper.dismissDialog();
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
		// Only request code 108 triggers the interstitial check; other codes get no further
		// handling here.
		if (requestCode == 108)
		{
			maybeShowInterstitialOnStart();
		}
	}
}

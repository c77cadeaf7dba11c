/*
 * Wraps an AlertDialog that DialogBuilder assembles in one go from the title, message, buttons,
 * colours, custom layout and list it has collected. build returns the dialog still hidden; the
 * builder's show builds the dialog and shows it. Button presses and single-choice picks call the
 * caller's listener first and then close the dialog only if autoDismiss is set, so a listener can
 * keep it open to validate input.
 */
package com.uk.sachikahani.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

public class AppDialog
{
	private AlertDialog alertDialog;
	/**
	 * Null unless a non-zero custom layout was set. When the layout is wrapped in a ScrollView,
	 * this holds the inflated layout, not the ScrollView.
	 */
	private View customView;

	/**
	 * Only DialogBuilder creates instances, and build assigns alertDialog before returning, so
	 * show, dismiss and isShowing always have a dialog to work on.
	 */
	private AppDialog()
	{
	}

	public void show()
	{
		alertDialog.show();
	}

	public void dismiss()
	{
		alertDialog.dismiss();
	}

	public boolean isShowing()
	{
		return alertDialog.isShowing();
	}

	public View getCustomView()
	{
		return customView;
	}

	public interface DialogListener
	{
		void onPositive(AppDialog dialog);

		void onNegative(AppDialog dialog);
	}

	/**
	 * After a pick the dialog closes according to autoDismiss alone.
	 */
	public interface OnSelectionListener
	{
		boolean onSelection(AppDialog dialog, View view, int which, CharSequence text);
	}

	public static class DialogBuilder
	{
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		// 0 means no such button, colour, layout or list.
		private int positiveText;
		private int negativeText;
		private int positiveColor;
		private int negativeColor;
		private boolean cancelable = true;
		private boolean autoDismiss = true;
		private DialogListener listener;
		private DialogInterface.OnDismissListener onDismissListener;
		private int customLayout;
		private boolean wrapInScrollView;
		private int itemsRes;
		/**
		 * -1 preselects no row in the single-choice list.
		 */
		private int selectedIndex = -1;
		private OnSelectionListener selectionListener;

		public DialogBuilder(Context context)
		{
			this.context = context;
		}

		public DialogBuilder setTitle(CharSequence title)
		{
			this.title = title;
			return this;
		}

		/**
		 * The text is resolved now through the builder's context; a later setTitle or setTitleRes
		 * replaces it.
		 */
		public DialogBuilder setTitleRes(int titleRes)
		{
			this.title = context.getText(titleRes);
			return this;
		}

		public DialogBuilder setMessage(CharSequence message)
		{
			this.message = message;
			return this;
		}

		public DialogBuilder setMessageRes(int messageRes)
		{
			this.message = context.getText(messageRes);
			return this;
		}

		public DialogBuilder setPositiveText(int textRes)
		{
			this.positiveText = textRes;
			return this;
		}

		public DialogBuilder setNegativeText(int textRes)
		{
			this.negativeText = textRes;
			return this;
		}

		public DialogBuilder setPositiveColor(int colorRes)
		{
			this.positiveColor = colorRes;
			return this;
		}

		public DialogBuilder setNegativeColor(int colorRes)
		{
			this.negativeColor = colorRes;
			return this;
		}

		public DialogBuilder setCancelable(boolean cancelable)
		{
			this.cancelable = cancelable;
			return this;
		}

		public DialogBuilder setAutoDismiss(boolean autoDismiss)
		{
			this.autoDismiss = autoDismiss;
			return this;
		}

		public DialogBuilder setListener(DialogListener listener)
		{
			this.listener = listener;
			return this;
		}

		public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
		{
			this.onDismissListener = onDismissListener;
			return this;
		}

		/**
		 * The layout is inflated at build time with no parent, so the layout params of its root
		 * view are dropped.
		 */
		public DialogBuilder setCustomView(int layoutRes, boolean wrapInScrollView)
		{
			this.customLayout = layoutRes;
			this.wrapInScrollView = wrapInScrollView;
			return this;
		}

		public DialogBuilder setItems(int arrayRes)
		{
			this.itemsRes = arrayRes;
			return this;
		}

		/**
		 * Takes effect only together with setItems. Without a selection listener, the items show
		 * as a plain list with no click handler.
		 */
		public DialogBuilder setSingleChoice(int selectedIndex, OnSelectionListener selectionListener)
		{
			this.selectedIndex = selectedIndex;
			this.selectionListener = selectionListener;
			return this;
		}

		public AppDialog build()
		{
			final AppDialog appDialog = new AppDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (title != null)
			{
				builder.setTitle(title);
			}
			if (message != null)
			{
				builder.setMessage(message);
			}
			builder.setCancelable(cancelable);

			if (customLayout != 0)
			{
				View view = LayoutInflater.from(context).inflate(customLayout, null);
				// Kept so that callers can find their widgets through getCustomView after build.
				appDialog.customView = view;
				if (wrapInScrollView)
				{
					// The ScrollView lets a tall layout scroll inside the dialog instead of being
					// cut off.
					ScrollView scrollView = new ScrollView(context);
					scrollView.addView(view);
					builder.setView(scrollView);
				}
				else
				{
					builder.setView(view);
				}
			}

			if (itemsRes != 0)
			{
				final CharSequence[] items = context.getResources().getTextArray(itemsRes);
				if (selectionListener != null)
				{
					builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// alertDialog is read inside the click, after create has assigned it,
							// so it is set before any row can be tapped. items[which] is the
							// tapped row's text; which 2 gives the third entry.
							selectionListener.onSelection(appDialog, appDialog.alertDialog.getListView(), which, items[which]);
							if (autoDismiss)
							{
								appDialog.dismiss();
							}
						}
					});
				}
				else
				{
					// With no selection listener, the rows are only displayed.
					builder.setItems(items, null);
				}
			}

			// The buttons get their real click handlers once shown, so that autoDismiss decides
			// whether a press closes the dialog.
			if (positiveText != 0)
			{
				builder.setPositiveButton(positiveText, null);
			}
			if (negativeText != 0)
			{
				builder.setNegativeButton(negativeText, null);
			}

			appDialog.alertDialog = builder.create();
			// Set on the AlertDialog itself, so it runs on every dismissal, whether from a button,
			// a cancel or dismiss().
			if (onDismissListener != null)
			{
				appDialog.alertDialog.setOnDismissListener(onDismissListener);
			}
			appDialog.alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface dialog)
				{
					if (positiveText != 0)
					{
						// getButton finds the buttons only after the dialog has been shown, which
						// is why the colours and handlers are applied here.
						setupButton(appDialog, AlertDialog.BUTTON_POSITIVE, positiveColor);
					}
					if (negativeText != 0)
					{
						setupButton(appDialog, AlertDialog.BUTTON_NEGATIVE, negativeColor);
					}
				}
			});
			return appDialog;
		}

		public AppDialog show()
		{
			AppDialog appDialog = build();
			appDialog.show();
			return appDialog;
		}

		/**
		 * Replaces the button's View click listener, and with it AlertDialog's own close-on-press.
		 * The listener runs before any dismissal, so it can still read the dialog's views.
		 */
		private void setupButton(final AppDialog appDialog, final int which, int colorRes)
		{
			Button button = appDialog.alertDialog.getButton(which);
			if (colorRes != 0)
			{
				// colorRes is a colour resource id, looked up here, not a packed colour value.
				button.setTextColor(context.getResources().getColor(colorRes));
			}
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
					{
						// Only the positive and negative buttons are ever set up, so any other
						// value takes the negative branch.
						if (which == AlertDialog.BUTTON_POSITIVE)
						{
							listener.onPositive(appDialog);
						}
						else
						{
							listener.onNegative(appDialog);
						}
					}
					if (autoDismiss)
					{
						appDialog.dismiss();
					}
				}
			});
		}
	}
}

/*
 * Static helpers shared by the album screens: progress dialogs, image dimming, returning to the
 * root activity, a connection alert and a short bounce animation. clearTask is the shared step for
 * launching a new entry point: it broadcasts the clear action and marks the intent to start in a
 * new task, and both startRootIfBackground and showAlert go through it.
 */
package com.kakao.album.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.kakao.album.R;
import com.kakao.album.application.GlobalApplication;
import com.kakao.album.task.CancelCallback;
import com.kakao.album.ui.activity.RootActivity;
import com.kakao.api.ConnectDialog;
import com.kakao.common.log.Log2;
import com.kakao.common.log.Logger;

public final class UIUtil {

	private static final Logger log = Logger.getLogger("UIUtil");

	public static final ColorMatrix grayscaleMatrix = new ColorMatrix();

	public static Dialog createProgressDialog(final Activity activity, final CancelCallback callback) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_Album_ProgressDialog);
		final LayoutInflater inflater =
			(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog.setContentView(inflater.inflate(R.layout.dialog_progress, null));

		// Without a callback, back cannot dismiss the dialog; with one, cancelling dismisses it,
		// calls the callback, then finishes the owning activity.
		if (callback == null) {
			dialog.setCancelable(false);
		} else {
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					callback.cancel();
					activity.finish();
				}
			});
		}

		return dialog;
	}

	public static Dialog createEmptyProgressDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_Album_ProgressDialog);
		final LayoutInflater inflater =
			(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog.setContentView(inflater.inflate(R.layout.dialog_empty_progress, null));
		dialog.setCancelable(false);
		return dialog;
	}

	public static void setDimmed(ImageView imageView, int dimmed) {
		// Any nonzero value overlays a semi-transparent white filter; zero removes the filter.
		if (dimmed != 0) {
			imageView.setColorFilter(Color.parseColor("#99ffffff"));
		} else {
			imageView.setColorFilter(null);
		}
	}

	/**
	 * setFlags replaces any flags the intent already had, leaving only FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void clearTask(final Intent i, final Activity activity) {
		final Intent clear = new Intent();
		clear.setAction("com.kakao.album.action.clear");
		activity.sendBroadcast(clear);
		if (i != null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}
	
	public static void startRootIfBackground(final Activity activity) {
		// Acts only while the app is not in the foreground, and then only if no user is logged in
		// or debug mode is on.
		if (!GlobalApplication.getInstance().isForeground()) {
			if (!GlobalApplication.getInstance().getLocalUser().isLoggedIn() || GlobalApplication.debugMode) {
				final Intent i = new Intent(activity, RootActivity.class);
				clearTask(i, activity);
				activity.startActivity(i);
			}
		}
	}
	
	public static void startRootAndForeground(Activity activity) {
		activity.startActivity(new Intent(activity, RootActivity.class));
		// Marking foreground right after launch makes a later startRootIfBackground do nothing.
		GlobalApplication.getInstance().setForeground(true);
	}

	public static void showAlert(final Activity activity, String message) {
		final ConnectDialog.Builder builder = new ConnectDialog.Builder(activity);
		builder.setMessage(message);
		try {
			ConnectDialog dialog = builder.build();
			// The activity is replaced only when the built dialog carries an intent; an exception
			// from building is logged, not thrown.
			if (dialog.hasIntent()) {
				Intent intent = dialog.getIntent();
				clearTask(intent, activity);
				activity.startActivity(intent);
				activity.finish();
			}
		} catch (Exception e) {
			Log2.error(log, e);
		}
	}
	
	public static void playBounceAnimation(View view) {
		// Scales from 80% to full size about the view's centre; the overshoot interpolator with
		// tension 0.5 lets it pass slightly beyond full size before settling, over 300 ms.
		final Animation animation = new ScaleAnimation(.80f, 1f, .80f, 1f, Animation.RELATIVE_TO_SELF, .5f,
				Animation.RELATIVE_TO_SELF, .5f);
		animation.setInterpolator(new OvershootInterpolator(0.5f));
		animation.setDuration(300);

		view.startAnimation(animation);
	}
}

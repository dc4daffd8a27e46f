package com.kakao.album.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of the account dialog. It opens KakaoTalk or its store listing.
 */
final class RootActivity$5
	implements android.content.DialogInterface.OnClickListener
{

	RootActivity$5(RootActivity rootactivity, boolean flag)
	{
		activity = rootactivity;
		isInstalledKakaoTalk = flag;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// The flag was captured when the dialog was built, so it reflects installation state at
		// that moment.
		if(isInstalledKakaoTalk)
		{
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.kakao.talk");
			activity.startActivity(intent);
		} else
		{
			Intent marketIntent = new Intent("android.intent.action.VIEW");
			marketIntent.setData(Uri.parse("market://details?id=com.kakao.talk"));
			activity.startActivity(marketIntent);
		}
	}

	final RootActivity activity;
	final boolean isInstalledKakaoTalk;
}

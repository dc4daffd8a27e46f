package com.kakao.album.ui.activity;

import android.content.DialogInterface;

/**
 * OK button of the notice popup. It only dismisses.
 */
final class RootActivity$6
	implements android.content.DialogInterface.OnClickListener
{

	RootActivity$6(RootActivity rootactivity)
	{
		rootActivity = rootactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	final RootActivity rootActivity;
}

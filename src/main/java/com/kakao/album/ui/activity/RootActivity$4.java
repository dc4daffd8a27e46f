package com.kakao.album.ui.activity;

import android.content.DialogInterface;

/**
 * Cancel button of the account dialog. It only dismisses.
 */
final class RootActivity$4
	implements android.content.DialogInterface.OnClickListener
{

	RootActivity$4(RootActivity rootactivity)
	{
		activity = rootactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}

	final RootActivity activity;
}

/*
 * Fills the pager's photos straight from the "photos" intent extra, replacing the inherited list;
 * the saved state is not read, because Android delivers the same intent again on recreation.
 */
package com.kakao.album.ui.activity;

import android.os.Bundle;

import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.base.BaseDetailPhotosActivity;
import com.kakao.common.log.Logger;

public class DetailPhotosWithIntentActivity extends BaseDetailPhotosActivity {

	protected static final Logger logger = Logger.getLogger("DetailPhotosWithIntentActivity");

	@Override
	protected final void initData(Bundle savedInstanceState) {
		PhotoMetaList photoList = (PhotoMetaList) getIntent().getParcelableExtra("photos");
		photos = photoList.getMetas();
	}
}

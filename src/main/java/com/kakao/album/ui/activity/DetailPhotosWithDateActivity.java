/*
 * Loads the pager's photos for one album. On a fresh start it takes the sticky ItemListHolder from
 * EventBus and keeps only the photos whose takenDay is among the "album" extra's dates. On
 * recreation it reads the list back from the bundle written by onSaveInstanceState.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.os.Bundle;

import com.a.a.d;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.base.BaseDetailPhotosActivity;
import com.kakao.common.log.Logger;

import java.util.List;

public class DetailPhotosWithDateActivity extends BaseDetailPhotosActivity {

	protected static final Logger logger = Logger.getLogger("DetailPhotosWithDateActivity");

	@Override
	protected final void initData(Bundle savedInstanceState) {
		// Clearing first makes a repeated call rebuild the list instead of appending to it.
		photos.clear();
		if (savedInstanceState != null) {
			Bundle restoreState = savedInstanceState.getBundle("save_state");
			PhotoMetaList photoMetas = restoreState.getParcelable("save_metas");
			photos.addAll(photoMetas.getMetas());
		} else {
			ListHolders.ItemListHolder metaListHolder = (ListHolders.ItemListHolder) EventBus.getDefault().getStickyEvent(ListHolders.ItemListHolder.class);
			if (metaListHolder != null) {
				// The sticky event is removed once it is consumed, so a recreated activity cannot
				// read it again and depends on the saved state.
				EventBus.getDefault().removeStickyEvent(metaListHolder);
				List<Meta> metas = metaListHolder.getItems();
				Album album = getIntent().getParcelableExtra("album");
				// keep only the photos taken on one of the album's dates
				for (Meta meta : metas) {
					if (album.dates.contains(meta.takenDay)) {
						photos.add(meta);
					}
				}
			} else {
				// Without a holder, photos stays empty.
				d.a(new NullPointerException(logger.getName() + "failed to not found StickyEvents.DataFormGallary"));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Wraps photos under "save_metas" inside a "save_state" bundle, the exact keys initData
		// reads back.
		Bundle saveState = new Bundle();
		PhotoMetaList photoMetas = PhotoMetaList.of(photos);
		saveState.putParcelable("save_metas", photoMetas);
		outState.putBundle("save_state", saveState);
	}
}

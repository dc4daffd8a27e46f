/*
 * Shows a swipeable pager of the photos passed in the "photos" extra, starting at the "idx" extra,
 * and lets the user drop photos from that list. Each page is a DetailPhotoFragment built on demand
 * from the shared photos list. Page changes move currentIndex, and updatePage keeps the pager
 * position, the menu and the "n/total" title in step. The delete item removes the current photo
 * and rebuilds the pager. Every finish, including the one after the last photo is removed, posts
 * the ids of the remaining photos as a sticky EventBus event.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.kakao.album.R;
import com.kakao.album.analytics.Analytics;
import com.kakao.album.analytics.AnalyticsFactory;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.PhotoMetaList;
import com.kakao.album.ui.base.ActivityLock;
import com.kakao.album.ui.base.BaseFragmentActivity;
import com.kakao.album.ui.fragment.DetailPhotoFragment;
import com.kakao.album.ui.widget.DeactivableViewPager;
import com.kakao.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DetailPhotosForDeletionActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, MenuItem.OnMenuItemClickListener, ActivityLock {
	protected static final Logger logger = Logger.getLogger("DetailPhotosForDeletionActivity");

	protected DeactivableViewPager pager;
	protected PhotoPagerAdapter pagerAdapter;

	/**
	 * Replaced in onCreate by the list from the intent; the adapter reads it live through getCount
	 * and getItem, so removals here change what the pager shows.
	 */
	protected List<Meta> photos = new ArrayList<Meta>();
	/**
	 * Zero-based position into photos; the title shows it plus one.
	 */
	protected int currentIndex;

	private Analytics tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_photos);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		tracker = AnalyticsFactory.create(this);
		tracker.open();
		tracker.tagScreen("A.PreviewPhoto");
		PhotoMetaList photoList = (PhotoMetaList) getIntent().getParcelableExtra("photos");
		photos = photoList.getMetas();
		currentIndex = getIntent().getIntExtra("idx", 0);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (DeactivableViewPager) findViewById(R.id.photos_pager);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		updatePage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.open();
		tracker.addEvent("A.PreviewPhoto");
		updatePage();
	}

	@Override
	protected void onPause() {
		// The tracker is closed on pause and reopened in onResume, so events are recorded between
		// onResume and onPause.
		tracker.close();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.detail_photos_deletion_menu, menu);
		menu.findItem(R.id.menu_detail_photos_delete).setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		tracker.addEvent("A.ManualAlbum.deletePhoto");
		// Removing the current photo and then stepping back one keeps the index in range: deleting
		// index 3 of 5 leaves index 2 and the title "3/4", while deleting index 0 of 3 stays at 0,
		// now showing the former second photo, titled "1/2".
		photos.remove(currentIndex);
		currentIndex = currentIndex == 0 ? 0 : currentIndex - 1;
		if (photos.isEmpty()) {
			finish();
		} else {
			// A fresh adapter is set instead of only notifying, because FragmentStatePagerAdapter
			// by default reports existing pages as unchanged and would keep the fragment of the
			// removed photo.
			pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);
			updatePage();
		}
		return false;
	}

	/**
	 * Resyncs the pager and title with photos and currentIndex after create, resume, page
	 * selection and deletion; for example, index 0 of 5 photos gives the title "1/5".
	 */
	private void updatePage() {
		pagerAdapter.notifyDataSetChanged();
		pager.setCurrentItem(currentIndex);
		supportInvalidateOptionsMenu();
		setTitle(String.format("%d/%d", currentIndex + 1, photos.size()));
	}

	@Override
	public void finish() {
		// hands the ids of the remaining photos back to the caller
		EventBus.getDefault().postSticky(ListHolders.LongList.of(new ArrayList<Long>(Collections2.transform(photos, new Function<Meta, Long>() {
			// Collections2.transform returns a lazy view, so the surrounding ArrayList copy fixes
			// the ids at finish time and later changes to photos do not show through.
			@Override
			public Long apply(Meta coverMeta) {
				return coverMeta.id;
			}
		}))));
		super.finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Only positions inside photos are taken as the new index; updatePage runs either way to
		// refresh the title and menu.
		if (photos.size() > position) {
			this.currentIndex = position;
		}
		updatePage();
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return photos.size();
		}

		@Override
		public final Fragment getItem(int i) {
			return DetailPhotoFragment.newInstance(photos.get(i));
		}
	}

	/**
	 * Locking stops paging through the pager's deactivate; unlocking turns it back on with
	 * activate.
	 */
	@Override
	public final void setLocked(boolean locked) {
		if (locked) {
			pager.deactivate();
		} else {
			pager.activate();
		}
	}

	/**
	 * Ends the screen through finish, so the remaining ids are posted just as on any other exit.
	 */
	@Override
	public final void release() {
		finish();
	}

}

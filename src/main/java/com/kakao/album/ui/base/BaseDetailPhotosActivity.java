/*
 * Runs a full-screen photo pager whose action bar holds a checkable select item for the photo in
 * view. onCreate fills photos through initData, restores the flags and the current index from the
 * saved state or else the launching intent, and attaches a PhotoPagerAdapter. Paging moves
 * currentIndex through onPageSelected, and each change refreshes the title and the menu, whose
 * check is read from the flags. Through ActivityLock, setLocked freezes or frees paging and
 * release closes the screen, and finish is where the flags leave it.
 */
package com.kakao.album.ui.base;

import de.greenrobot.event.EventBus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.primitives.Booleans;
import com.kakao.album.R;
import com.kakao.album.database.Meta;
import com.kakao.album.model.ListHolders;
import com.kakao.album.ui.fragment.DetailPhotoFragment;
import com.kakao.album.ui.widget.DeactivableViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over the photos a gallery shows, where each photo can be selected or
 * unselected. The gallery passes its selection flags under "selected_idx" and the tapped photo
 * under "idx"; the flags, changed or not, go back as a sticky ListHolders.BooleanList when the
 * screen finishes. Subclasses fill photos, in the order of the flags, in initData.
 */
public abstract class BaseDetailPhotosActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, ActivityLock {

    /**
     * Menu item id of the select toggle, matched in both onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private static final int MENU_SELECT = 1;

    protected DeactivableViewPager pager;
    protected List<Meta> photos = new ArrayList<Meta>();
    /**
     * Position of the page in view, saved under "idx"; it indexes selected, so reads of selected
     * check it against the array length first.
     */
    protected int currentIndex;
    /**
     * One flag per photo, in the order of photos; it is sized to photos only when no array was
     * passed, so a passed array may be shorter or longer than photos.
     */
    private boolean[] selected;

    /**
     * Must fill photos before it returns: onCreate sizes the fallback flags and the adapter's page
     * count from photos right after this call.
     */
    protected abstract void initData(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_photos);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setIcon(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Called before the flags are read so that the fallback array gets photos.size() entries;
        // with three photos and no "selected_idx", selected becomes {false, false, false}.
        initData(savedInstanceState);
        // A saved state wins over the intent extras, so toggles made before a rotation survive it
        // instead of going back to the gallery's flags.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        selected = source == null ? null : source.getBooleanArray("selected_idx");
        if (selected == null) {
            selected = new boolean[photos.size()];
        }
        // With no source or no "idx" key the pager starts at the first photo.
        currentIndex = source == null ? 0 : source.getInt("idx", 0);

        pager = (DeactivableViewPager) findViewById(R.id.photos_pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(currentIndex);
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both keys match those read in onCreate, so a recreated screen restores the same flags
        // and page.
        outState.putBooleanArray("selected_idx", selected);
        outState.putInt("idx", currentIndex);
    }

    private void updateTitle() {
        // One-based, so index 0 of 3 photos reads "1/3".
        setTitle(String.format("%d/%d", currentIndex + 1, photos.size()));
        // Rebuilds the menu so the select check follows the page in view.
        supportInvalidateOptionsMenu();
    }

    private boolean isSelected(int index) {
        // An index past the end of the flags reads as unselected instead of throwing.
        return index < selected.length && selected[index];
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SELECT, Menu.NONE, R.string.detail_photos_select)
                .setCheckable(true)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean checked = isSelected(currentIndex);
        // Hidden when there are no photos, since there is nothing to select.
        menu.findItem(MENU_SELECT)
                .setVisible(!photos.isEmpty())
                .setChecked(checked)
                .setIcon(checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SELECT) {
            // Toggles only when a flag exists for this photo; otherwise the tap is still consumed
            // and nothing changes.
            if (currentIndex < selected.length) {
                selected[currentIndex] = !selected[currentIndex];
            }
            // Redraws the check icon from the new flag value.
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // hands the selection flags back to the gallery
        EventBus.getDefault().postSticky(ListHolders.BooleanList.of(Booleans.asList(selected)));
        // The event is sticky, so it stays on the bus for a subscriber that registers only after
        // this call.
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
        // A position with no photo behind it leaves currentIndex as it was; the title is updated
        // either way.
        if (photos.size() > position) {
            currentIndex = position;
        }
        updateTitle();
    }

    /**
     * Paging stops while a photo is zoomed in.
     */
    @Override
    public final void setLocked(boolean locked) {
        if (locked) {
            pager.deactivate();
        } else {
            pager.activate();
        }
    }

    @Override
    public final void release() {
        // Ends the screen through finish, so the flags are posted on this path too.
        finish();
    }

    /**
     * Creates a DetailPhotoFragment per page; being a state pager adapter, it keeps only the
     * fragments near the current page alive and the saved state of the others.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count follows photos, not the length of selected.
            return photos.size();
        }

        @Override
        public final Fragment getItem(int i) {
            return DetailPhotoFragment.newInstance(photos.get(i));
        }
    }
}

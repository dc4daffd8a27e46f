/*
 * Contract for laying out album rows: the adapter asks an implementation for a group's child row
 * count and for each row's view, passing selected albums and the grouped map, and taps come back
 * through the nested listener.
 */
package com.kakao.album.ui.albums;

import android.view.View;

import com.kakao.album.model2.Album;
import com.kakao.album.model2.UserTag;

import java.util.List;
import java.util.SortedMap;

public interface AlbumRowRenderer {
    interface AlbumItemListener {
        void onSelect(Album album);
        void onDeselect(Album album);
    }

    int getChildCount(int groupPosition, List<Album> selectedAlbums, SortedMap<String, List<Album>> filteredAlbums);

    View getChildView(int groupPosition, int childPosition, View recycled, List<Album> selectedAlbums, SortedMap<String, List<Album>> filteredAlbums, AlbumsAdapter.UpdateState contentMode, AlbumsAdapter.AlbumTab currentTab, UserTag viewOptions);
}

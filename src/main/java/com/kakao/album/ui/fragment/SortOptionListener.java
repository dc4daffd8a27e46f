/*
 * Handles a choice in the sort dialog: it dismisses the dialog, saves the chosen index as the
 * local user's sort mode only when that differs from the current mode, and posts ChangeSortOrder
 * as changed or unchanged.
 */
package com.kakao.album.ui.fragment;

import android.content.DialogInterface;

import com.kakao.album.application.GlobalApplication;
import com.kakao.album.event.MenuEvents;

import de.greenrobot.event.EventBus;

/* SideMenuFragment */
final class SortOptionListener implements DialogInterface.OnClickListener {
    final SideMenuFragment fragment;

    SortOptionListener(SideMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // which is the item index: 0 is sort_updated and 1 is sort_normal, in the order
        // SideMenuFragment builds the list.
        if (GlobalApplication.getInstance().getLocalUser().getSortMode() != which) {
            GlobalApplication.getInstance().getLocalUser().setSortMode(which);
            EventBus.getDefault().post(MenuEvents.ChangeSortOrder.changed());
        } else {
            EventBus.getDefault().post(MenuEvents.ChangeSortOrder.unchanged());
        }
    }
}

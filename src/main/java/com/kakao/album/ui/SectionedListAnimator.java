/*
 * Maps a section index plus a row within that section onto the flat position that ListItemAnimator
 * expects, counting one header row before each non-empty section. Sizes must be registered with
 * setSectionCount before animateSection is called, because an unknown section counts as empty and
 * adds nothing to the offset.
 */
package com.kakao.album.ui;

import android.util.SparseIntArray;
import android.view.View;

public final class SectionedListAnimator extends ListItemAnimator {

    private final SparseIntArray sectionCounts = new SparseIntArray();

    public SectionedListAnimator(Object host) {
        super(host);
    }
    
    public final void animateSection(int sectionPosition, int position, final View v) {
        int offset = 0;
        
        for (int i = 0; i < sectionPosition; i++) {
            int count = sectionCounts.get(i, 0);
            if (count > 0) {
                offset += count + 1; // Adding 1 for the section header
            }
        }
        
        int count = sectionCounts.get(sectionPosition, 0);
        if (count > 0) {
            offset++; // Adding 1 for the section header
        }
        
        animateItem(offset + position, v);
    }
    
    public final void setSectionCount(int sectionPosition, int count) {
        sectionCounts.put(sectionPosition, count);
    }
}

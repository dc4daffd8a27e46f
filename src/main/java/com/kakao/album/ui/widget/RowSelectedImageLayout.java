/*
 * The constructor builds the three cells once, each a frame holding a delegate-made view with a
 * check box in its top right corner and an equal share of the width. A row is reused by calling
 * reset and then bind: reset hides and unhooks every cell, and bind shows and hooks only as many
 * cells as the row has items. The items hold the selected state; the check box mirrors it at bind
 * time and writes it back on a tap.
 */
package com.kakao.album.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One list row of up to three photo cells, each with a check box. A tap on a cell goes to
 * Delegate.toggleItem; a tap on its check box selects or unselects the item and then calls
 * Delegate.refreshData. The cells come from Delegate.createImageView.
 */
public class RowSelectedImageLayout extends LinearLayout {

    public interface Delegate {
        void toggleItem(Item item);

        void refreshData();

        SelectableView createImageView();
    }

    public interface Item {
        void setSelected(boolean selected);

        boolean isSelected();

        void bindView(SelectableView view);
    }

    public interface Row {
        LayoutType getLayoutType();

        List<Item> getItems();
    }

    /**
     * Place of the row in its group: the only row, the first, one between, or the last.
     */
    public enum LayoutType {
        single, start, middle, end
    }

    /**
     * Cells per row; items beyond the third are not shown.
     */
    private static final int COLUMNS = 3;

    private final Delegate delegate;
    private final FrameLayout[] frames = new FrameLayout[COLUMNS];
    private final SelectableView[] cells = new SelectableView[COLUMNS];
    private final CheckBox[] checks = new CheckBox[COLUMNS];
    private final int spacing;

    public RowSelectedImageLayout(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        setOrientation(HORIZONTAL);
        // 2 dp in pixels; at density 1.5 it is 3 px, the cast truncating.
        spacing = (int) (2 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < COLUMNS; i++) {
            frames[i] = new FrameLayout(context);
            cells[i] = delegate.createImageView();
            frames[i].addView(cells[i].getContentView(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            checks[i] = new CheckBox(context);
            frames[i].addView(checks[i], new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            // Zero width with weight 1 splits the row width evenly among the three frames.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            params.leftMargin = spacing;
            params.rightMargin = spacing;
            addView(frames[i], params);
        }
    }

    /**
     * Empties the cells before the row is bound again.
     */
    public void reset() {
        for (int i = 0; i < COLUMNS; i++) {
            // INVISIBLE rather than GONE keeps an empty cell's space, so a short last row keeps
            // the same column widths.
            frames[i].setVisibility(View.INVISIBLE);
            frames[i].setOnClickListener(null);
            checks[i].setOnClickListener(null);
            // Clears the image so a recycled cell shows no previous photo before the next bind.
            cells[i].getImageView().setImageDrawable(null);
        }
    }

    public void bind(Row row) {
        LayoutType type = row.getLayoutType();
        boolean first = type == LayoutType.single || type == LayoutType.start;
        boolean last = type == LayoutType.single || type == LayoutType.end;
        // The outer side of a group's first and last row gets double padding: a single row gets
        // 2*spacing top and bottom, a middle row spacing on both.
        setPadding(0, first ? 2 * spacing : spacing, 0, last ? 2 * spacing : spacing);

        List<Item> items = row.getItems();
        // With fewer items the remaining cells stay as reset left them, hidden and without
        // listeners, which is why reset has to come first.
        for (int i = 0; i < COLUMNS && i < items.size(); i++) {
            final Item item = items.get(i);
            final CheckBox check = checks[i];
            frames[i].setVisibility(View.VISIBLE);
            item.bindView(cells[i]);
            check.setChecked(item.isSelected());
            frames[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.toggleItem(item);
                }
            });
            check.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A check box flips itself before onClick runs, so its new state is what the
                    // item receives.
                    item.setSelected(check.isChecked());
                    delegate.refreshData();
                }
            });
        }
    }
}

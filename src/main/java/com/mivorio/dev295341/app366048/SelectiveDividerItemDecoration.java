/*
 * A RecyclerView decoration that draws the theme's list divider only before items whose view
 * holder opts in through DividableItem, and adds spacing at the ends of the list. getItemOffsets
 * reserves room for the divider plus padding, gives the first item after the header extra leading
 * space and gives the last item extra trailing space. onDraw then paints each divider in the room
 * reserved above its child, or to its left in a horizontal list.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration
        extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private int spacing;
    /**
     * Set to true in the constructor, which makes position 1 the first item and treats position 0
     * as a header.
     */
    private boolean hasHeader;
    private int padding;
    /**
     * Never assigned in this class, so holders that do not implement DividableItem get no divider.
     */
    private boolean showByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // Reads the theme's listDivider drawable, whose intrinsic size sets how much room the
        // divider takes.
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if ((orientation != RecyclerView.HORIZONTAL) &&
                (orientation != RecyclerView.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Spacing and padding both start at the material_padding dimension.
        this.spacing = this.padding;
    }

    private boolean shouldDrawDivider(View child, RecyclerView recyclerView) {
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
        if ((viewHolder instanceof DividableItem)) {
            return ((DividableItem) viewHolder).isDividable();
        }
        return this.showByDefault;
    }

    /**
     * If material_padding resolves to 16 px and the divider is 2 px tall, a vertical list with a
     * header and 5 dividable items gets these offsets: position 1 a top of 2 + 16 + 16 = 34,
     * positions 2 and 3 a top of 18, position 4 (the last) a top of 18 and a bottom of 16, and the
     * header at 0 nothing.
     */
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();


        // When only one item follows the header it is both first and last, and the else-if gives
        // it only the leading spacing.
        boolean first = position == (this.hasHeader ? 1 : 0);
        boolean last = position == parent.getAdapter().getItemCount() - 1;

        int leading = 0;
        int trailing = 0;

        // The first item gets extra space on its leading edge. The last item gets it on its
        // trailing edge.
        if (first) {
            leading = this.spacing;
        } else if (last) {
            trailing = this.spacing;
        }

        // Position 0 never gets room for a divider.
        if ((position > 0) && (shouldDrawDivider(view, parent))) {
            leading += this.padding;
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, this.divider.getIntrinsicHeight() + leading, 0, trailing);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(this.divider.getIntrinsicWidth() + leading, 0, trailing, 0);
            }
        } else if (this.orientation == RecyclerView.VERTICAL) {
            outRect.set(0, leading, 0, trailing);
        } else {
            outRect.set(leading, 0, trailing, 0);
        }
    }

    /**
     * Walks the attached children, not adapter positions, starting at index 1, so whichever child
     * is first on screen gets no divider line.
     */
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == RecyclerView.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int height = this.divider.getIntrinsicHeight();
            int translation;
            int dividerTop;
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds a positive translation to the nearest
                    // pixel, so the divider moves with an item while it animates.
                    translation = (int) (child.getTranslationY() + 0.5F);
                    // The divider starts at the child's top edge outside its margin, inside the
                    // room that getItemOffsets reserved.
                    dividerTop = child.getTop() - layoutParams.topMargin + translation;
                    this.divider.setBounds(left, dividerTop, right, dividerTop + height);
                    this.divider.draw(canvas);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int height = this.divider.getIntrinsicHeight();
            int translation;
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    translation = (int) (child.getTranslationX() + 0.5F);
                    int dividerLeft = child.getLeft() - layoutParams.leftMargin + translation;
                    this.divider.setBounds(dividerLeft, top, dividerLeft + height, bottom);
                    this.divider.draw(canvas);
                }
            }
        }
    }


    /**
     * Implemented by view holders that decide, item by item, whether a divider goes before them.
     */
    public static abstract interface DividableItem {
        public abstract boolean isDividable();
    }
}

/*
 * Exercises several custom views under Robolectric with native graphics, so drawn pixels can be
 * read back. SelectiveDividerItemDecoration is checked by computing offsets for each row of a
 * four-row list. DetachingRecyclerView is checked for dropping its adapter when removed from its
 * parent. Each of the three ScrimInsets layouts is drawn after insets arrive and sampled inside
 * and between the inset bands. The decode format of the Glide instance is read by reflection.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Whether a row is dividable is fixed when its holder is created; the decoration reads it
     * through DividableItem.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividableItem {
        final boolean dividable;
        Holder(View v, boolean dividable) { super(v); this.dividable = dividable; }
        public boolean isDividable() { return dividable; }
    }

    /** Rows 0..3; only odd rows ask for a divider. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                // Each row is 40 pixels tall, so all four rows (160 pixels) fit in the 800-pixel
                // list and exist as children 0 to 3.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                // getItemViewType gives position % 2, so only rows 1 and 3 are dividable.
                return new Holder(v, type == 1);
            }
            public void onBindViewHolder(Holder holder, int position) { }
            public int getItemViewType(int position) { return position % 2; }
            public int getItemCount() { return 4; }
        });
        return list;
    }

    @Test
    public void dividerGoesOnlyBeforeDividableRowsAfterTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = list(activity);
        activity.setContentView(list);
        // Measuring and laying out explicitly makes the rows exist as children, since
        // getItemOffsets is handed list.getChildAt(i) directly.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        // The third argument 1 is accepted here; the end of the test requires 2 to throw
        // IllegalArgumentException.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] out = new Rect[4];
        for (int i = 0; i < 4; i++) {
            out[i] = new Rect();
            decoration.getItemOffsets(out[i], list.getChildAt(i), list, null);
        }
        // Row 0 is not dividable and gets no offset at all.
        assertEquals(new Rect(0, 0, 0, 0), out[0]);
        assertTrue(out[1].top >= 2 * padding);             // first item after the header: spacing + padding + divider
        assertEquals(new Rect(0, 0, 0, 0), out[2]);        // not dividable
        assertTrue(out[3].top >= padding && out[3].bottom == padding); // last: divider on top, spacing below
        try {
            new SelectiveDividerItemDecoration(activity, null, 2);
            fail();
        } catch (IllegalArgumentException expected) { }
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = list(activity);
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its parent detaches it, and the adapter must be null afterwards.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void scrimLayoutsPaintTheInsetsOnceTheyArrive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Class<?>[] layouts = {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class};
        for (Class<?> type : layouts) {
            // Each layout is built through its (Context, AttributeSet) constructor, with
            // insetForeground set to "#ff0000ff", the ARGB form of opaque blue, equal to
            // Color.BLUE.
            ViewGroup view = (ViewGroup) type.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(context,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build());
            view.layout(0, 0, 100, 100);
            // No insets have arrived yet, so the view must be skipping its own drawing.
            assertTrue(view.willNotDraw());
            // fitSystemWindows is protected, so it is called by reflection; the test requires it
            // to return true.
            Method fit = type.getDeclaredMethod("fitSystemWindows", Rect.class);
            fit.setAccessible(true);
            // Insets of 10 at the top and 20 at the bottom of a 100-pixel view give bands at y 0
            // to 9 and y 80 to 99. The samples at y 5 and y 90 fall inside them; y 50 lies between
            // and must stay transparent (0).
            assertEquals(Boolean.TRUE, fit.invoke(view, new Rect(0, 10, 0, 20)));
            assertFalse(view.willNotDraw());
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            assertEquals(type.getSimpleName(), Color.BLUE, bitmap.getPixel(50, 5));
            assertEquals(type.getSimpleName(), Color.BLUE, bitmap.getPixel(50, 90));
            assertEquals(type.getSimpleName(), 0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is read by reflection from the instance that
        // Glide.get builds.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}

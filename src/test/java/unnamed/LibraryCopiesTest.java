/*
 * Checks the app's copies of library helpers from the outside: the pools from FactoryPools,
 * ClusterFragment hosting a leanback grid, and Util.toHex. Each test builds its own pool or
 * fragment, so no state is shared between tests. The fragment test runs in a Robolectric activity
 * and idles the main looper before reading the grid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.util.Pools;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/** The library copies the app carries: FactoryPools's pools, ClusterFragment's rows and Util's hex. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {
    static final class Item implements FactoryPools.Poolable {
        /**
         * One holder for the item's whole life, so the test can watch the pool mark it released
         * and then not released again.
         */
        final Releasable state = new Releasable.DefaultReleasable();

        @Override
        public Releasable getStateHolder() {
            return state;
        }
    }

    @Test
    public void listPoolHandsBackReleasedListsEmpty() {
        Pools.Pool<List<String>> pool = FactoryPools.createListPool();
        List<String> list = pool.acquire();
        list.add("x");
        // Release must empty the list, and acquire must hand back that same instance rather than a
        // new one.
        pool.release(list);
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }

    @Test
    public void releasedPoolableRefusesUseUntilAcquiredAgain() {
        Pools.Pool<Item> pool = FactoryPools.createPool(Item::new);
        Item item = pool.acquire();
        item.state.assertNotReleased();
        // After release the holder must throw IllegalStateException on use; acquiring the item
        // again must clear that.
        pool.release(item);
        try {
            item.state.assertNotReleased();
            fail("a pooled object must refuse use");
        } catch (IllegalStateException expected) {
        }
        assertSame(item, pool.acquire());
        item.state.assertNotReleased();
    }

    /** A grid of text rows, as a fragment built on ClusterFragment shows them. */
    public static final class Rows extends ClusterFragment {
        /**
         * The two overrides give ClusterFragment leanback's rows layout and the grid inside it, so
         * the test needs no layout of its own.
         */
        @Override
        int getLayoutResourceId() {
            return androidx.leanback.R.layout.lb_rows_fragment;
        }

        @Override
        VerticalGridView findGridView(View view) {
            return (VerticalGridView) view.findViewById(androidx.leanback.R.id.container_list);
        }
    }

    static final class TextRowPresenter extends RowPresenter {
        TextRowPresenter() {
            // A bare row: no header, no dimming, so the row view is the text itself.
            setHeaderPresenter(null);
            setSelectEffectEnabled(false);
        }

        @Override
        protected ViewHolder createRowViewHolder(android.view.ViewGroup parent) {
            return new ViewHolder(new TextView(parent.getContext()));
        }

        /**
         * Writes the item's String.valueOf into the TextView created above, so a null item shows
         * as the text "null".
         */
        @Override
        protected void onBindRowViewHolder(ViewHolder vh, Object item) {
            super.onBindRowViewHolder(vh, item);
            ((TextView) vh.view).setText(String.valueOf(item));
        }
    }

    @Test
    public void clusterFragmentShowsRowsAndRestoresSelectionWhenTheyArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        Rows rows = new Rows();
        activity.getFragmentManager().beginTransaction().add(root.getId(), rows).commitNow();

        ArrayObjectAdapter items = new ArrayObjectAdapter();
        // The selection is set before any adapter or rows exist. The test requires position 2 to
        // be applied once the four rows arrive after setAdapter and setPresenter.
        rows.setSelectedPosition(2);
        rows.setAdapter(items);
        rows.setPresenter(new TextRowPresenter());
        items.addAll(0, java.util.Arrays.asList("a", "b", "c", "d"));
        // Runs the queued main-looper work, so the grid has taken in the adapter change before the
        // asserts read it.
        ShadowLooper.idleMainLooper();

        assertEquals(4, rows.gridView.getAdapter().getItemCount());
        assertEquals(2, rows.gridView.getSelectedPosition());
        assertEquals(2, rows.getSelectedPosition());
    }

    @Test
    public void hexHasTwoDigitsForEachByteOfAnyLength() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("a".getBytes(StandardCharsets.UTF_8));
        // A SHA-1 digest is 20 bytes and gives 40 characters. 40 zero bytes must give 80 zeros, so
        // every byte keeps its leading zero and longer input is not cut.
        assertEquals("86f7e437faa5a7fce15d1ddcb9eaeaea377667b8", Util.toHex(sha1));
        assertEquals("0".repeat(80), Util.toHex(new byte[40]));
    }
}

/*
 * A leanback VerticalGridView fragment that keeps the row selection across view rebuilds, state
 * saves and late-arriving data. A subclass supplies the layout, and findGridView locates the grid
 * in it. setAdapter and setPresenter feed one ItemBridgeAdapter, which is attached to the grid
 * only once a presenter exists. If a saved position exists while the adapter is still empty, a
 * SelectionObserver holds back selection events until the first data arrives. Changes to animation
 * and freezing made before the view exists wait for onCreateView.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SinglePresenterSelector;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment for displaying a vertical grid.
 */
abstract class ClusterFragment extends Fragment
{
	/**
	 * Created once per fragment instance, so it outlives each grid view; updateGridState attaches
	 * it to whichever grid is current.
	 */
	final ItemBridgeAdapter adapter = new ItemBridgeAdapter();

	/**
	 * Non-null only between onCreateView and onDestroyView; every public method checks for null
	 * before touching it.
	 */
	VerticalGridView gridView;

	RowPresenter presenter;

	private ObjectAdapter objectAdapter;

	/**
	 * -1 means no selection; positions are only pushed to the grid when this is 0 or more.
	 */
	int selectedPosition = -1;

	private SelectionObserver selectionObserver = new SelectionObserver();

	/**
	 * Set when disableGridAnimations runs before a view exists, and consumed by the next
	 * onCreateView.
	 */
	private boolean disableAnimationsPending;

	private final OnChildViewHolderSelectedListener childSelectedListener = new OnChildViewHolderSelectedListener()
	{
		@Override
		public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, int subposition)
		{
			// While a restore is pending, events the grid raises for an empty or refilling adapter
			// must not overwrite the saved position that restoreSelection is about to apply.
			if (!selectionObserver.suppressSelection)
			{
				selectedPosition = position;
				onItemSelected(viewHolder, position, subposition);
			}
		}
	};

	abstract int getLayoutResourceId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutResourceId(), container, false);
		// By default the inflated root is the grid; a subclass whose layout nests the grid deeper
		// overrides findGridView.
		gridView = findGridView(view);

		if (disableAnimationsPending)
		{
			disableAnimationsPending = false;
			disableGridAnimations();
		}

		return view;
	}

	VerticalGridView findGridView(View view)
	{
		return (VerticalGridView) view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// A restored value replaces whatever setSelectedPosition recorded earlier; the key must
		// match the one written in onSaveInstanceState.
		if (savedInstanceState != null) selectedPosition = savedInstanceState.getInt("currentSelectedPosition", -1);

		updateGridState();
		gridView.setOnChildViewHolderSelectedListener(childSelectedListener);
	}

	private void updateGridState()
	{
		// Without a presenter the bridge adapter cannot build rows; setPresenter later calls
		// updateAdapter, which runs this again while a view exists.
		if (presenter == null) return;
		if (gridView.getAdapter() != adapter) gridView.setAdapter(adapter);
		// A position cannot be applied to zero items, so it is deferred. For example, a restored
		// position 5 with an empty adapter registers the observer, and the first insert selects
		// row 5.
		if (adapter.getItemCount() == 0 && selectedPosition >= 0)
		{
			selectionObserver.suppressSelection = true;
			adapter.registerAdapterDataObserver(selectionObserver);
		}
		else if (selectedPosition >= 0)
			gridView.setSelectedPosition(selectedPosition);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Unregisters any pending restore observer so it never fires against the next view before
		// updateGridState decides again.
		selectionObserver.clear();
		gridView = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("currentSelectedPosition", selectedPosition);
	}

	public final void setAdapter(ObjectAdapter objectAdapter)
	{
		// The comparison is by identity, so passing the same adapter again does not rebuild the
		// bridge.
		if (this.objectAdapter != objectAdapter)
		{
			this.objectAdapter = objectAdapter;
			updateAdapter();
		}
	}

	public final void setPresenter(RowPresenter presenter)
	{
		if (this.presenter != presenter)
		{
			this.presenter = presenter;
			updateAdapter();
		}
	}

	public void setSelectedPosition(int position)
	{
		setSelectedPositionInternal(position, true);
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	/**
	 * The position is always recorded first, so a call made without a view, or during a pending
	 * restore, still takes effect later: updateGridState or restoreSelection reads
	 * selectedPosition when it runs.
	 */
	public void setSelectedPositionInternal(int position, boolean smooth)
	{
		if (selectedPosition == position) return;

		selectedPosition = position;
		if (gridView == null) return;

		if (selectionObserver.suppressSelection) return;
		if (smooth)
			gridView.setSelectedPositionSmooth(position);
		else
			gridView.setSelectedPosition(position);
	}

	void updateAdapter()
	{
		// The bridge is rebuilt on every change of adapter or presenter, even when the presenter
		// is still null.
		adapter.setPresenter(new SinglePresenterSelector(presenter));
		adapter.setAdapter(objectAdapter);

		if (gridView != null) updateGridState();
	}

	/**
	 * Returns true if the grid was changed now, or false if the change waits for the next
	 * onCreateView. Scrolling is turned off as well as child animation.
	 */
	public boolean disableGridAnimations()
	{
		if (gridView != null)
		{
			gridView.setAnimateChildLayout(false);
			gridView.setScrollEnabled(false);
			return true;
		}
		disableAnimationsPending = true;
		return false;
	}

	/**
	 * Stops child pruning, layout passes and focus search so that the current rows stay fixed;
	 * unfreezeGrid undoes this.
	 */
	public void freezeGrid()
	{
		if (gridView != null)
		{
			gridView.setPruneChild(false);
			gridView.setLayoutFrozen(true);
			gridView.setFocusSearchDisabled(true);
		}
	}

	public void unfreezeGrid()
	{
		if (gridView != null)
		{
			// Also turns animation and scrolling back on, which undoes disableGridAnimations too.
			gridView.setLayoutFrozen(false);
			gridView.setAnimateChildLayout(true);
			gridView.setPruneChild(true);
			gridView.setFocusSearchDisabled(false);
			gridView.setScrollEnabled(true);
		}
	}

	/**
	 * Places the selected item's alignment point at a fixed pixel offset in the window.
	 * WINDOW_ALIGN_NO_EDGE keeps that offset even at the first and last rows.
	 */
	public void setAlignmentOffset(int alignment)
	{
		if (gridView != null)
		{
			gridView.setItemAlignmentOffset(0);
			gridView.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
			gridView.setWindowAlignmentOffset(alignment);
			gridView.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
			gridView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
		}
	}

	/**
	 * Hook for subclasses; it is called only for selections made while no restore is pending.
	 */
	void onItemSelected(RecyclerView.ViewHolder viewHolder, int position, int subposition)
	{
	}

	/**
	 * Registered only while suppressSelection is true; the first onChanged or onItemRangeInserted call reapplies
	 * selectedPosition and unregisters the observer.
	 */
	final class SelectionObserver extends RecyclerView.AdapterDataObserver
	{
		/**
		 * True exactly while this observer is registered: updateGridState sets it when
		 * registering, and clear resets it when unregistering.
		 */
		boolean suppressSelection = false;

		@Override
		public void onChanged()
		{
			restoreSelection();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount)
		{
			restoreSelection();
		}

		private void restoreSelection()
		{
			clear();
			// Applies the latest selectedPosition, which may have changed through
			// setSelectedPositionInternal while the restore was pending.
			if (gridView != null) gridView.setSelectedPosition(selectedPosition);
		}

		final void clear()
		{
			// This guard makes clear safe to call repeatedly; RecyclerView throws
			// IllegalStateException when an observer that is not registered is unregistered.
			if (suppressSelection)
			{
				suppressSelection = false;
				adapter.unregisterAdapterDataObserver(this);
			}
		}
	}
}

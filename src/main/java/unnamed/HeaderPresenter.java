/*
 * Supplies Leanback row headers built from an icon-and-label layout, showing each row's header
 * name cut at the first run of four spaces and fading the header from a dimmed alpha to full
 * opacity as it is selected. onCreateViewHolder sets the shared dim alpha that
 * onSelectLevelChanged later reads.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.fenvoro.puffinTV.YouTube.R;

public final class HeaderPresenter extends RowHeaderPresenter {
	/**
	 * One value shared by every holder, recomputed on each onCreateViewHolder call.
	 */
	private float unselectedAlpha;

	@Override
	public final void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
		HeaderItem headerItem = ((Row) item).getHeaderItem();
		View root = holder.view;
		root.setFocusable(true);
		TextView label = (TextView) root.findViewById(R.id.header_label);
		String name = headerItem.getName();
		// For "Music    x" the label shows "Music"; without four spaces the whole name is kept.
		int tagPart = name.indexOf("    ");
		if (tagPart >= 0) {
			name = name.substring(0, tagPart);
		}
		label.setText(name);
		ImageView icon = (ImageView) root.findViewById(R.id.header_icon);
		// INVISIBLE keeps the icon's space, so empty labels keep alignment.
		icon.setVisibility(name.isEmpty() ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected final void onSelectLevelChanged(RowHeaderPresenter.ViewHolder vh) {
		// Linear blend: with unselectedAlpha 0.35, select level 0.5 gives 0.35 + 0.5 × 0.65 =
		// 0.675.
		vh.view.setAlpha(unselectedAlpha + vh.getSelectLevel() *
				(1.0f - unselectedAlpha));
	}

	@Override
	public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
		unselectedAlpha = 0.7f * parent.getResources().getFraction(
				R.fraction.lb_browse_header_unselect_alpha, 1, 1);
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tv_main_icon_header_item, null);
		view.setAlpha(unselectedAlpha);
		return new RowHeaderPresenter.ViewHolder(view);
	}

	@Override
	public final void onUnbindViewHolder(Presenter.ViewHolder holder) {
		// Nothing to unbind
	}
}

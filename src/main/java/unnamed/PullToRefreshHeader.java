/*
 * Abstract pull-to-refresh header view. It inflates a layout that shows data usage statistics and
 * a reload icon, and positions its content by pull mode and direction. It applies styled
 * attributes and updates the statistic text views through the label setters. The public onPull,
 * startRefresh, reset and setLoadingDrawable methods only forward to abstract hooks that
 * subclasses implement. reset() runs at the end of the constructor, so the subclass's
 * resetAnimation is called before the subclass constructor body has run and while its fields are
 * still unset.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvoro.puffinTV.YouTube.R;
import com.fenvoro.ui.widget.pullToRefresh.PullToRefreshBase;

@SuppressLint("ViewConstructor")
public abstract class PullToRefreshHeader extends LinearLayout implements LoadingLayoutProxy {

  /**
   * A shared linear interpolator for subclass animations, so progress has a constant speed.
   */
  static final Interpolator sInterpolator = new LinearInterpolator();

  private static final String LOGTAG = PullToRefreshHeader.class.getCanonicalName();

  /**
   * Looked up once in the constructor from the inflated layout and never reassigned.
   */
  private final TextView percentText, percentTextSecondary, usageSessionText, usageMonthText,
      savingMonthText, originalMonthText;
  private final LinearLayout dataSavedContainer;
  private RelativeLayout statisticBar;
  private TextView dataUsageTitle;
  private LinearLayout headerContainer;
  /**
   * Hold the last value passed to each label setter.
   */
  public CharSequence percentLabel, usageSessionLabel, usageMonthLabel,savingMonthLabel, originalMonthLabel;


  /**
   * Subclasses animate this icon; it comes from the inflated layout.
   */
  protected final ImageView reloadIcon;

  protected final PullToRefreshBase.Mode mode;
  /**
   * Holds the scroll direction and is compared with the PullToRefreshBase.Orientation constants.
   */
  protected final int orientation;

  public PullToRefreshHeader(Context context, PullToRefreshBase.Mode mode,
                             int scrollDirection, TypedArray attrs) {
    super(context);
    this.mode = mode;
    this.orientation = scrollDirection;
    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflating with this as the root attaches the layout's views directly to this header.
    inflater.inflate(R.layout.pull_to_refresh_header_vertical, this);

    headerContainer = (LinearLayout) findViewById(R.id.fl_inner);

    dataUsageTitle = (TextView) findViewById(R.id.data_usage_title);
    statisticBar = (RelativeLayout) findViewById(R.id.statistic_bar);


    // Statistic views are searched inside headerContainer, so they must be descendants of it in
    // the layout.
    percentText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_percent);
    percentTextSecondary = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_percent1);
    usageSessionText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_usage_session);
    usageMonthText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_usage_month);
    savingMonthText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_saving_month);
    originalMonthText = (TextView) headerContainer.findViewById(R.id.pull_to_refresh_original_month);
    reloadIcon = (ImageView) headerContainer.findViewById(R.id.pull_to_refresh_reload);
    dataSavedContainer = (LinearLayout)headerContainer.findViewById(R.id.pull_to_refresh_data_saved);


    // The container's layout params are changed in place below to set its gravity.
    final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();

    // Pulling from the end anchors content TOP (vertical) or LEFT; pulling from the start, or any other
    // mode, anchors it BOTTOM or RIGHT.
    switch (mode) {
      case PULL_FROM_END:
        // The content is anchored to the side nearest the list, so it shows first as the header
        // opens.
        lp.gravity = scrollDirection == PullToRefreshBase.Orientation.VERTICAL ? Gravity.TOP : Gravity.LEFT;

        break;
      case PULL_FROM_START:
      default:
        lp.gravity = scrollDirection == PullToRefreshBase.Orientation.VERTICAL ? Gravity.BOTTOM : Gravity.RIGHT;
        break;
    }

    // Try and get defined drawable from Attrs
    Drawable background;


    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderBackground)) {
      background = attrs.getDrawable(R.styleable.PullToRefresh_ptrHeaderBackground);
      if (null != background) {
        // setBackground exists only from Jelly Bean on; older releases use the earlier
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          setBackground(background);
        } else {
          setBackgroundDrawable(background);
        }
      }
    }

    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance)) {
      TypedValue styleID = new TypedValue();
      attrs.getValue(R.styleable.PullToRefresh_ptrHeaderTextAppearance, styleID);
      // The text appearance and text color setters called from here have empty bodies, so these
      // attributes have no visible effect.
      setTextAppearance(styleID.data);
    }
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrHeaderTextColor)) {
      ColorStateList colors = attrs.getColorStateList(R.styleable.PullToRefresh_ptrHeaderTextColor);
      if (null != colors) {
        setTextColor(colors);
      }
    }

    // Drawables are read from Attrs but not applied
    if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawable)) {
      attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawable);
    }
    switch (mode) {
      case PULL_FROM_END:
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawableEnd)) {
          attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawableEnd);
        } else if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawableBottom)) {
          // The deprecated attribute name is read only when the current one is absent, and a
          // warning names the replacement.
          PullToRefreshUtils.warnDeprecation("ptrDrawableBottom", "ptrDrawableEnd");

          attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawableBottom);

        }
        break;

      case PULL_FROM_START:
      default:
        if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawableStart)) {
          attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawableStart);
        } else if (attrs.hasValue(R.styleable.PullToRefresh_ptrDrawableTop)) {
          PullToRefreshUtils.warnDeprecation("ptrDrawableTop", "ptrDrawableStart");
          attrs.getDrawable(R.styleable.PullToRefresh_ptrDrawableTop);
        }
        break;
    }


    // Puts the subclass's icon into its idle state at the moment of construction.
    reset();
  }

  /**
   * getLayoutParams is non-null only once the view has layout params, usually after it is added to
   * a parent, so call this after that.
   */
  public final void setHeight(int height) {
    getLayoutParams().height = height;
    requestLayout();
  }

  public final void setWidth(int width) {
    getLayoutParams().width = width;
    requestLayout();
  }

  /**
   * Uses the container's measured size on the scroll axis, so before the first layout it returns
   * 0.
   */
  public final int getContentSize() {
    if (orientation == PullToRefreshBase.Orientation.HORIZONTAL) {
      return headerContainer.getWidth();
    }
    return headerContainer.getHeight();
  }

  /**
   * Vertically, the statistics bar and title are subtracted, so a refresh triggers before they are
   * fully shown. Example: container 300, bar 120, title 40 gives 140.
   */
  public final int getRefreshTriggerSize() {
    if (orientation == PullToRefreshBase.Orientation.HORIZONTAL) {
      return (headerContainer.getWidth());
    }
    // Assumes statisticBar and dataUsageTitle were found in the layout, since their heights are
    // read without a null check.
    return headerContainer.getHeight() - statisticBar.getHeight() - dataUsageTitle.getHeight();
  }

  /**
   * The scale is passed on unchanged; the subclass decides how it maps to the icon's look.
   */
  public final void onPull(float scaleOfLayout) {
    onPullProgress(scaleOfLayout);
  }

  public final void startRefresh() {
    startRefreshing();
  }

  public final void reset() {
    resetAnimation();
  }

  protected abstract void startRefreshing();

  protected abstract void resetAnimation();

  protected abstract void onPullProgress(float scaleOfLayout);

  @Override
  public final void setLoadingDrawable(Drawable imageDrawable) {
    applyLoadingDrawable(imageDrawable);
  }

  protected abstract void applyLoadingDrawable(Drawable drawable);

  @Override
  public void setPercentLabel(CharSequence percentLabel) {
    this.percentLabel = percentLabel;
    percentText.setText(percentLabel);
    // The label must be non-null and non-empty, since its first character is read. A label such as
    // "-" hides the percent and data-saved views, while "42%" shows them.
    if(this.percentLabel.charAt(0)=='-'){
      percentText.setVisibility(View.GONE);
      percentTextSecondary.setVisibility(View.GONE);
      dataSavedContainer.setVisibility(View.GONE);
    } else {
      percentText.setVisibility(View.VISIBLE);
      percentTextSecondary.setVisibility(View.VISIBLE);
      dataSavedContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The remaining labels are stored and shown in their text views.
   */
  @Override
  public void setUsageSessionLabel(CharSequence usageSessionLabel) {
    this.usageSessionLabel = usageSessionLabel;
    usageSessionText.setText(usageSessionLabel);
  }

  @Override
  public void setUsageMonthLabel(CharSequence usageMonthLabel) {
    this.usageMonthLabel = usageMonthLabel;
    usageMonthText.setText(usageMonthLabel);
  }

  @Override
  public void setSavingMonthLabel(CharSequence savingMonthLabel) {
    this.savingMonthLabel = savingMonthLabel;
    savingMonthText.setText(savingMonthLabel);
  }

  @Override
  public void setOriginalMonthLabel(CharSequence originalMonthLabel){
    this.originalMonthLabel = originalMonthLabel;
    originalMonthText.setText(originalMonthLabel);
  }

  /**
   * Left empty, so a typeface passed here changes nothing.
   */
  public void setTextTypeface(Typeface tf) {
  }

  /**
   * Left empty, so a last-updated label is not shown.
   */
  public void setLastUpdatedLabel(CharSequence label) {
  }

  private void setTextAppearance(int value) {
  }

  private void setTextColor(ColorStateList color) {
  }

}

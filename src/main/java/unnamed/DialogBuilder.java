/*
 * Builds alert dialogs in a fixed app style. Dialogs close on an outside touch unless
 * setCancelable(false) was called on this builder. After showing a dialog, show() colors the
 * platform title divider, clears the background of the top divider and lets each standard button
 * wrap to ten lines.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import com.fenvoro.lemonade.LemonUtilities;

public class DialogBuilder extends AlertDialog.Builder {

  /**
   * Mirrors the value passed to setCancelable, which defaults to true, so create and show know
   * whether to allow closing by an outside touch.
   */
  private boolean cancelable = true;

  public DialogBuilder(Context context) {
    super(context, AppResources.Style.PuffinAlertDialog);
  }

  private static void limitButtonLines(AlertDialog dialog, int buttonId) {
    Button button = dialog.getButton(buttonId);
    // getButton returns null for a button that was never configured, so that button is skipped.
    if (button == null) { return; }
    button.setMaxLines(10);
  }

  @Override
  public AlertDialog create() {
    AlertDialog dialog = super.create();

    if (cancelable) {
      dialog.setCanceledOnTouchOutside(true);
    }

    return dialog;
  }

  @Override
  public AlertDialog.Builder setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
    // The value is stored before it is passed to the base builder, so later create or show calls
    // see it.
    return super.setCancelable(cancelable);
  }

  @Override
  public AlertDialog show() {
    // The divider views exist only after the dialog is shown, so the lookups below follow
    // super.show().
    AlertDialog dialog = super.show();

    if (cancelable) {
      dialog.setCanceledOnTouchOutside(true);
    }

    // The platform's internal id is found by name. If the name is absent the id is 0, findViewById
    // returns null, and the null check skips the styling.
    View titleDivider = dialog.findViewById(getContext().getResources().getIdentifier("titleDivider", "id", "android"));
    if ( titleDivider != null )
      titleDivider.setBackgroundColor(getContext().getResources().getColor(LemonUtilities.isAcademy() ? AppResources.Color.mainColor : AppResources.Color.tintColor));

    View titleDividerTop = dialog.findViewById(getContext().getResources().getIdentifier("titleDividerTop", "id", "android"));
    if ( titleDividerTop != null ) {
      // setBackground exists only from Jelly Bean on; older releases use the earlier
      // setBackgroundDrawable.
      if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
        titleDividerTop.setBackground(null);
      } else {
        titleDividerTop.setBackgroundDrawable(null);
      }
    }


    // limit the max lines of button texts
    limitButtonLines(dialog, DialogInterface.BUTTON_POSITIVE);
    limitButtonLines(dialog, DialogInterface.BUTTON_NEGATIVE);
    limitButtonLines(dialog, DialogInterface.BUTTON_NEUTRAL);
    return dialog;
  }
}

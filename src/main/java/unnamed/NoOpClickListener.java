/*
 * A dialog click listener that ignores every click, whichever button is pressed.
 */
package unnamed;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Do nothing.
  }
}

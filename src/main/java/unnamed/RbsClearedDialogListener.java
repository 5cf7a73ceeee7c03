/*
 * OK-button listener for the data-reset success dialog; onClick is empty, so pressing OK just
 * closes it.
 */
package unnamed;

import android.content.DialogInterface;

final class RbsClearedDialogListener implements DialogInterface.OnClickListener {
    final LemonTVController controller;

    RbsClearedDialogListener(LemonTVController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}

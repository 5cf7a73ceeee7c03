/*
 * OK-button listener for the failed data-reset dialog; onClick is empty, so pressing OK just
 * closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class RbsClearFailedDialogListener implements DialogInterface.OnClickListener {
    final LemonTVController controller;

    RbsClearFailedDialogListener(LemonTVController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}

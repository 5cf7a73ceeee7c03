/*
 * Shows a list dialog asking where to save a download, titled with the prompt message and the file
 * name. Shared storage is always offered first. Google Drive is offered only when the caller asks
 * for it and neither isChina() nor isAcademy() is true, and the SD card only when
 * getExternalDownloadPath() is not null. Cancel comes last.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.fenvoro.lemonade.LemonUtilities;

import java.util.ArrayList;

/**
 * A class to choose download path.
 */
class DownloadChoiceDialog extends DialogBuilder {
    private static final String LOGTAG = DownloadChoiceDialog.class.getCanonicalName();
    /**
     * The listener gets onDestinationChosen for a storage destination and onCloudProviderChosen for
     * Google Drive. Choosing Cancel or dismissing the dialog calls neither.
     */
    public DownloadChoiceDialog(final Context context, final String fileName, final ResultListener listener, final boolean showGoogleDrive) {
        super(context);

        setTitle(getContext().getString(AppResources.String.download_prompt_message) + "\n" + fileName);
        // The position of each label in this list is the index that setItems reports as which, so
        // the click handler maps a choice back through this same list.
        final ArrayList<String> options = new ArrayList<String>();
        options.add(getContext().getString(AppResources.String.cmenu_download_to_shared_storage));

        if (!LemonUtilities.isChina() && !LemonUtilities.isAcademy() && showGoogleDrive) {
            options.add(getContext().getString(AppResources.String.cmenu_download_to_google_drive));
        }

        if (LemonUtilities.getExternalDownloadPath() != null)
            options.add(getContext().getString(AppResources.String.cmenu_download_to_sd_card));
        options.add(getContext().getString(AppResources.String.alert_dialog_cancel));
        setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                String strSelectedOption = options.get(which);
                // The choice is identified by comparing its label with the same string resources
                // used to build the list, so the labels must stay distinct from one another.
                if (strSelectedOption.equals(getContext().getString(AppResources.String.cmenu_download_to_shared_storage)))
                    listener.onDestinationChosen(DownloadPrompt.DownloadDestination.DEST_SHARED_STORAGE);
                else if (strSelectedOption.equals(getContext().getString(AppResources.String.cmenu_download_to_google_drive)))
                    listener.onCloudProviderChosen(DownloadPrompt.CloudProvider.GOOGLE_DRIVE);
                else if (strSelectedOption.equals(getContext().getString(AppResources.String.cmenu_download_to_sd_card)))
                    listener.onDestinationChosen(DownloadPrompt.DownloadDestination.DEST_SD_CARD);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                // Nothing to do when the dialog is cancelled.
            }
        });
    }
}

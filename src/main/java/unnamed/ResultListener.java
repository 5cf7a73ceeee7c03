/*
 * Callbacks that report the cloud provider or destination index the user picked.
 */
package unnamed;

public interface ResultListener {
  void onCloudProviderChosen(final DownloadPrompt.CloudProvider which);

  void onDestinationChosen(final int which);
}

package unnamed;

public interface ResultListener {
  /**
   * Reports a choice either as a CloudProvider or as an int.
   */
  void onCloudProviderChosen(final DownloadRequest2.CloudProvider which);

  void onDestinationChosen(final int which);
}

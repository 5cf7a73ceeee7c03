package unnamed;

public interface ResultListener {
  /**
   * Reports a choice either as a CloudProvider or as an int.
   */
  void onInputEvent(final DownloadRequest2.CloudProvider which);

  void onSelectionChanged(final int which);
}

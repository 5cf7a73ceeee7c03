package unnamed;

public interface ResultListener {
  /**
   * Reports a choice either as a CloudProvider or as an int.
   */
  void onInputEvent(final DownloadPrompt.CloudProvider which);

  void onSelectionChanged(final int which);
}

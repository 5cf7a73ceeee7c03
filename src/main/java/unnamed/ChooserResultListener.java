/*
 * Relays the destination dialog's answer back to the task that created it. A local destination
 * starts the menu's download; a cloud provider choice saves the source URL through the page, and
 * only when a page is present.
 */
package unnamed;

final class ChooserResultListener implements ResultListener {
  final DownloadChooserTask task;

  ChooserResultListener(DownloadChooserTask task) {
    this.task = task;
  }

  @Override
  public final void onDestinationChosen(int dest) {
    task.menu.startDownload(task.fileName, task.info, task.page, dest);
  }

  @Override
  public final void onCloudProviderChosen(DownloadPrompt.CloudProvider provider) {
    if (task.page != null) {
      task.page.saveTo(task.srcUrl, provider);
      task.page.saveLink(task.srcUrl);
    }
  }
}

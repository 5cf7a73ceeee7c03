/*
 * Shows an error dialog with an OK button on the menu's context; SaveImageTask posts it to the
 * menu's handler when a save fails.
 */
package unnamed;

final class SaveErrorRunnable implements Runnable {
  final SaveImageTask task;
  final String title;
  final String message;

  SaveErrorRunnable(SaveImageTask task, String title, String message) {
    this.task = task;
    this.title = title;
    this.message = message;
  }

  @Override
  public final void run() {
    new DialogBuilder(task.menu.getContext())
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(AppResources.String.alert_dialog_ok, null)
        .show();
  }
}

/*
 * Runnable that calls show() on the LoadingDialog passed as dialog each time it runs.
 */
package app.gallery.net;

public class ShowDialogTask implements Runnable {

    public final LoadingDialog dialog;

    public ShowDialogTask(LoadingDialog activity, LoadingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        this.dialog.show();
    }
}

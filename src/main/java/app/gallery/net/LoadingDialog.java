/*
 * Non-cancelable AlertDialog built from the loading_fragment layout, showing an optional message
 * and an optional progress bar. onCreate fills the view from the constructor's message and
 * showProgressBar. dismissSafely posts dismiss to the activity's UI thread, so it can be called
 * from any thread, and dismiss ignores calls made while the dialog is not showing.
 */
package app.gallery.net;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvonex.main.BaseActivity;
import com.zalvonex.quotes.R;

public class LoadingDialog extends AlertDialog {

    public boolean showProgressBar;
    public String message;
    public TextView messageView;
    public BaseActivity activity;

    public LoadingDialog(BaseActivity activity, String message, boolean showProgressBar) {
        super(activity);
        this.showProgressBar = showProgressBar;
        this.message = message;
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.loading_fragment, (ViewGroup) findViewById(android.R.id.content));
        this.messageView = (TextView) view.findViewById(R.id.loading_text);
        this.messageView.setText(this.message);
        // A null or empty message hides the text view with GONE, so it takes no space.
        if (this.message == null || this.message.equals("")) {
            this.messageView.setVisibility(View.GONE);
        } else {
            this.messageView.setVisibility(View.VISIBLE);
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        // The bar is hidden only when the layout has one and showProgressBar is false.
        if (progressBar != null && !this.showProgressBar) {
            progressBar.setVisibility(View.GONE);
        }
        this.setView(view);
        // Back presses and outside taps cannot close the dialog; code must call dismiss.
        this.setCancelable(false);
    }

    public void dismissSafely() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Skipping super.dismiss when the dialog is not showing makes repeated dismiss calls
        // harmless.
        if (this.isShowing()) {
            super.dismiss();
        }
    }
}

package app.collection.ui;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.quotes.R;

/**
 * Opens the settings menu inside the menu_fragment container, sliding it in from the left.
 */
public class SettingsMenuClickListener implements View.OnClickListener {
  public final QuotesActivity parent;
  public final QuotesActivity activity;

  public SettingsMenuClickListener(QuotesActivity parent, QuotesActivity activity) {
    this.parent = parent;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    parent.application.logAction("ACTION/MainSettingsClick");

    // Show the menu container and slide in the settings fragment
    activity.overlayContainer = activity.findViewById(R.id.menu_fragment);
    // The container is made visible before the transaction is built, so the new fragment appears
    // in a shown view.
    activity.overlayContainer.setVisibility(View.VISIBLE);

    // A new MenuFragment is created on every click and kept in menuFragment, replacing
    // any earlier one.
    activity.menuFragment = new MenuFragment();

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    transaction.setCustomAnimations(R.anim.menu_slide_in_left, 0, 0, 0);

    transaction.replace(R.id.menu_fragment, activity.menuFragment);
    transaction.commit();
  }
}

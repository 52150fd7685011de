/*
 * Shows the quotes menu as a fragment over the host QuotesActivity and wires each menu row.
 * onViewCreated caches the application and host activity into public fields, which the row
 * listeners read through their MenuFragment reference, then attaches a listener to each icon and
 * its text label. The daily schedule rows and the upgrade label depend on app state. dismissMenu
 * removes the fragment and hides the activity's overlay container, so both leave together.
 */
package app.collection.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

public class MenuFragment extends Fragment {
    public MainApplication app;
    public QuotesActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.quotes_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These fields stay null until this runs; the listeners created below dereference them
        // when tapped.
        app = ((MainApplication)getActivity().getApplicationContext());
        activity = (QuotesActivity)getActivity();

        RelativeLayout layout = view.findViewById(R.id.menu_relative_layout);
        // A tap on the menu background goes to its own listener, separate from the close button.
        layout.setOnClickListener(new MenuBackgroundClickListener(MenuFragment.this));

        ImageButton button = view.findViewById(R.id.close_button);
        button.setOnClickListener(new MainCloseClickListener(MenuFragment.this));

        ImageView iconView = view.findViewById(R.id.i_menu_share);
        iconView.setOnClickListener(new ShareAppClickListener(MenuFragment.this));
        TextView textView = view.findViewById(R.id.t_menu_share);
        textView.setOnClickListener(new ShareAppTapListener(MenuFragment.this));

        iconView = view.findViewById(R.id.i_menu_daily);
        iconView.setOnClickListener(new QuotesScheduleClickListener(MenuFragment.this));
        textView = view.findViewById(R.id.t_menu_daily);
        textView.setOnClickListener(new QuotesScheduleTapListener(MenuFragment.this));
        // The daily rows are made visible only when FEATURE.QuotesNotificationsSchedule is 1;
        // otherwise they keep the visibility set in the layout.
        if (app.getIntSetting("FEATURE.QuotesNotificationsSchedule") == 1) {
            iconView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

        iconView = view.findViewById(R.id.i_menu_favs);
        iconView.setOnClickListener(new MainFavoritesClickListener(MenuFragment.this));
        textView = view.findViewById(R.id.t_menu_favs);
        textView.setOnClickListener(new MainFavoritesTapListener(MenuFragment.this));

        iconView = view.findViewById(R.id.i_menu_upgrade);
        iconView.setOnClickListener(new MainUpgradeClickListener(MenuFragment.this));
        textView = view.findViewById(R.id.t_menu_upgrade);
        textView.setOnClickListener(new MainUpgradeTapListener(MenuFragment.this));
        // When isAdLoaded is true the upgrade label reads PRO Upgrade; otherwise the layout's text
        // stays.
        if (app.isAdLoaded()) {
            textView.setText("PRO Upgrade");
        }

        iconView = view.findViewById(R.id.i_menu_review);
        iconView.setOnClickListener(new MainReviewIconClickListener(MenuFragment.this));
        textView = view.findViewById(R.id.t_menu_review);
        textView.setOnClickListener(new MainReviewTextClickListener(MenuFragment.this));

        iconView = view.findViewById(R.id.i_menu_bonus);
        // The bonus rows use inline listeners that call openBonusApps directly, with no action
        // logged.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openBonusApps();
            }
        });
        textView = view.findViewById(R.id.t_menu_bonus);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openBonusApps();
            }
        });
    }

    public void dismissMenu() {
        // commit only schedules the removal, so getActivity below still returns the host.
        FragmentManager manager = getParentFragmentManager();
        FragmentTransaction fragTransaction = manager.beginTransaction();
        fragTransaction.remove(this);
        fragTransaction.commit();

        QuotesActivity activity = (QuotesActivity) getActivity();

        FrameLayout layout = activity.overlayContainer;
        // The overlay is hidden only when it exists and is currently visible.
        if (layout != null) {
            if (layout.getVisibility() == View.VISIBLE) {
                activity.overlayContainer.setVisibility(View.GONE);
            }
        }
    }
}

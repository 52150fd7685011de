/*
 * Shows the topic picker over the quotes screen. Once the view exists, it reads the activity's
 * categoriesData and wires a vertical RecyclerView with a CategoriesAdapter. It sets the header to
 * the app's NAME setting and makes the close button remove the fragment. closeFragment is also
 * called by the row listener after a topic loads, and it hides the activity's topicsContainer
 * along with the fragment.
 */
package app.collection.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import org.json.JSONObject;

public class CategoriesFragment extends Fragment {

    public QuotesActivity activity;
    public MainApplication app;

    public RecyclerView recyclerView;
    public JSONObject categoriesJson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quotes_categories_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // initialize
        app = (MainApplication) requireActivity().getApplicationContext();
        // The hosting activity must be a QuotesActivity, and the application context must be a
        // MainApplication, or these casts throw.
        activity = (QuotesActivity) requireActivity();
        // The fragment holds the activity's own JSON object, not a copy, and the adapter reads
        // from it each time a row binds.
        categoriesJson = activity.categoriesData;

        // initialize recycler view
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is built only after app and activity are set, because its constructor reads
        // fragment.app and fragment.activity.
        recyclerView.setAdapter(new CategoriesAdapter(this, categoriesJson));

        // set app name
        TextView titleView = (TextView) view.findViewById(R.id.qt_category_name);
        String appname = app.getSetting("NAME");
        // A missing NAME setting leaves the header as empty text.
        if (appname == null) {
            appname = "";
        }
        titleView.setText(appname);

        // set close button click listener
        ImageView closeButton = (ImageView) view.findViewById(R.id.qt_action_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        try {
            categoriesJson.getJSONObject("titles");
            categoriesJson.getJSONArray("categories");
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Removes this fragment through the parent fragment manager. The commit is scheduled, not run
     * at once, so the container is hidden before the removal takes effect.
     */
    public void closeFragment() {
        FragmentManager fm = this.getParentFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.remove(this);
        transaction.commit();
        // The null check covers an activity that has no topics container; the container is only
        // hidden when it is currently visible.
        if (activity.topicsContainer != null && activity.topicsContainer.getVisibility() == View.VISIBLE) {
            activity.topicsContainer.setVisibility(View.GONE);
        }
    }
}

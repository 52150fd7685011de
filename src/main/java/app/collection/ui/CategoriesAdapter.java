/*
 * Feeds a vertical list of topic rows from the categories JSON held by the quotes screen. The
 * constructor pulls the "categories" key array and the "titles" map out of that JSON. Each bound
 * row reads its key by position, shows the matching title, and shows a pro badge when the activity
 * reports the topic locked. It then hands the key and title to a CategoryRowClickListener, which
 * loads or blocks the topic and reads this adapter's activity and fragment fields.
 */
package app.collection.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.MainApplication;
import com.zalvonex.quotes.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoriesAdapter extends RecyclerView.Adapter {

    public MainApplication app;
    public QuotesActivity activity;
    public CategoriesFragment fragment;

    /**
     * Array of category keys, one per row in list order; its length is the item count.
     */
    public JSONArray categories;
    public JSONObject titles;
    public JSONArray backgrounds;
    public JSONObject categoriesJson;

    public CategoriesAdapter(CategoriesFragment fragment, JSONObject categoriesJson) {
        this.categoriesJson = categoriesJson;
        this.app = fragment.app;
        this.activity = fragment.activity;
        this.fragment = fragment;
        // Extraction stops at the first missing key, so the fields read after it stay null.
        try {
            categories = this.categoriesJson.getJSONArray("categories");
            titles = this.categoriesJson.getJSONObject("titles");
            backgrounds = this.categoriesJson.getJSONArray("backgrounds_to_edit");
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    public int getItemCount() {
        return categories.length();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView proView;

        public CategoryViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.quotes_category_row_text);
            proView = (TextView) view.findViewById(R.id.quotes_category_row_pro);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CategoryViewHolder
        // instances.
        CategoryViewHolder vh = (CategoryViewHolder) holder;

        String category = null;
        String title = null;

        // If the lookup fails, category stays null, and the row listener then ignores taps because
        // it requires a non-empty key.
        try {
            category = categories.getString(position);
        } catch (Exception ex) {
            // ignore
        }

        // The title is found by key, e.g. key "love" shows titles["love"]; if the key has no
        // title, title stays null and setText is skipped.
        try {
            title = titles.getString(category);
            vh.titleView.setText(titles.getString(category));
        } catch (Exception ex) {
            // ignore
        }

        try {
            backgrounds.getJSONObject(position).getString("quote_bgimage");
        } catch (Exception ex) {
            // ignore
        }

        // A new listener is made on every bind and captures this row's key and title, so a reused
        // view never opens the topic of the row it showed before.
        vh.titleView.setOnClickListener(new CategoryRowClickListener(this, category, title));

        // is it locked?
        if (activity.isTopicLocked(category)) {
            // Both branches set the visibility because holders are reused, and a badge left from a
            // locked row would otherwise stay visible.
            vh.proView.setVisibility(View.VISIBLE);
        } else {
            vh.proView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.quotes_category_row_item, parent, false);
        return new CategoriesAdapter.CategoryViewHolder(view);
    }
}

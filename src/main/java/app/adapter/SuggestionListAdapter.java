/*
 * Merges a caller's list of items with Suggestion cards into one list that backs an Android list
 * view. Subclasses supply a holder factory and a binder for their own rows, and getView picks
 * either a suggestion card or the subclass layout for each position. addSuggestion places each
 * suggestion at a fixed offset chosen by its position string. replaceItems swaps the regular items
 * but keeps the existing suggestions, and notifyDataSetChanged prunes ineligible suggestions
 * before each redraw. toAbstractIndex maps a list position back to an index among the regular
 * items only.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Suggestion;

import app.main.AppState;

import java.util.ArrayList;

public abstract class SuggestionListAdapter<T, H> extends BaseAdapter {

    /**
     * Holds both T items and Suggestions in display order, which is why it is typed as Object.
     */
    protected final ArrayList<Object> items;
    private final BaseActivity activity;
    private final int layoutResId;

    public SuggestionListAdapter(BaseActivity activity, ArrayList<T> items, int layoutResId) {
        this.items = new ArrayList<>();
        this.activity = activity;
        this.layoutResId = layoutResId;

        if (items != null) {
            if (!items.isEmpty()) {
                // The raw cast of the clone lets the T items sit in the Object list; null or empty
                // input leaves the list empty.
                this.items.addAll((ArrayList<Object>) items.clone());
            }
        }
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The refresh is posted to the UI thread, and it goes through the overridden
     * notifyDataSetChanged, so the list is also pruned of any other suggestions that have become
     * ineligible.
     */
    private void dismissSuggestion(Suggestion suggestion, View view) {
        items.remove(suggestion);
        suggestion.markRead();

        activity.runOnUiThread(this::refresh);
    }

    private void bindSuggestion(Suggestion suggestion, View view) {
        TextView suggestionTitle = (TextView) view.findViewById(R.id.suggestion_title);
        suggestionTitle.setText(suggestion.getTitleText());
        TextView suggestionBody = (TextView) view.findViewById(R.id.suggestion_body_text);
        suggestionBody.setText(suggestion.getBodyText());
        Button actionButton = (Button) view.findViewById(R.id.suggestion_action_button);
        actionButton.setOnClickListener(suggestion.getActionListener());
        actionButton.setText(suggestion.getButtonText());
        view.findViewById(R.id.suggestion_dismiss_button)
            .setOnClickListener(v -> dismissSuggestion(suggestion, v));
    }

    /**
     * Rejects null, already-present (by equals) and ineligible suggestions; a position string
     * matching none of the four cases adds nothing.
     */
    public void addSuggestion(Suggestion suggestion) {
        if (suggestion == null) return;
        if (items.contains(suggestion)) return;
        if (!suggestion.isEligible()) return;
        if (suggestion.getPosition().equals("Top")) {
            items.add(0, suggestion);
        } else if (suggestion.getPosition().equals("BelowFold")) {
            // With 6 items a BelowFold suggestion lands at index 4 as the fifth row; with 3 items
            // it is simply appended.
            if (items.size() > 4) {
                items.add(4, suggestion);
            } else {
                items.add(suggestion);
            }
        } else if (suggestion.getPosition().equals("BelowSecondFold")) {
            if (items.size() > 8) {
                items.add(8, suggestion);
            } else {
                items.add(suggestion);
            }
        } else if (suggestion.getPosition().equals("Bottom")) {
            if (!items.isEmpty()) {
                // Inserts before the current last element, so with 5 items the suggestion goes to
                // index 4 and the old last item stays last.
                items.add(items.size() - 1, suggestion);
            } else {
                items.add(suggestion);
            }
        }
    }

    /**
     * Subtracts the number of Suggestions before the position: for [A, S, B, S, C] and index 4,
     * two are skipped, giving 2, the index of C among the regular items. An empty list or an
     * out-of-range index is returned unchanged.
     */
    protected int toAbstractIndex(int index) {
        AppState.logDebugMessage(activity.getLocalClassName(),
            "Getting abstract index, real index supplied is: " + index);
        if (items.isEmpty() || index >= items.size()) return index;
        int count = index;
        for (int i = 0; i < index; i++) {
            if (items.get(i) instanceof Suggestion) {
                count--;
            }
        }
        AppState.logDebugMessage(activity.getLocalClassName(), "Abstract index is: " + count);
        return count;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < 0) return null;
        if (position >= items.size()) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0L;
    }

    public abstract H createHolder(View convertView);

    public abstract void bindHolder(T item, H t, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // Suggestion cards are inflated fresh each time and never reused; a recycled view is
        // reused for a regular row unless it is a suggestion cell, which has no holder tag.
        if (item != null && item instanceof Suggestion) {
            convertView = View.inflate(activity, R.layout.suggestion_cell, null);
        } else if (convertView == null || convertView.getId() == R.id.suggestion_cell) {
            convertView = View.inflate(activity, layoutResId, null);
            convertView.setTag(R.id.TAG_VIEW_HOLDER, createHolder(convertView));
        }
        if (item != null) {
            if (item instanceof Suggestion) {
                bindSuggestion((Suggestion) item, convertView);
            } else {
                // Reused views keep the holder attached when they were first inflated, so
                // bindHolder always gets the holder created for that view.
                bindHolder((T) item, (H) convertView.getTag(R.id.TAG_VIEW_HOLDER), position);
            }
        }
        return convertView;
    }

    /**
     * A null list leaves everything unchanged. Current suggestions are saved in list order and
     * re-added through addSuggestion, so they are placed again relative to the new items and
     * ineligible ones are dropped. Two Top suggestions come back in reverse order, because each
     * one is inserted at index 0.
     */
    public void replaceItems(ArrayList<T> replacementItems) {
        if (replacementItems == null) return;
        ArrayList<Suggestion> currentSuggestions = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Suggestion) {
                currentSuggestions.add((Suggestion) item);
            }
        }
        items.clear();
        items.addAll((ArrayList<Object>) replacementItems.clone());
        for (Suggestion item : currentSuggestions) {
            addSuggestion(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Suggestion && !((Suggestion) items.get(i)).isEligible()) {
                items.remove(i);
                // Stepping back after a removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
            }
        }
        super.notifyDataSetChanged();
    }
}

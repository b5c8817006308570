/*
 * Shows a horizontally scrolling list of pins through a PinPreviewAdapter. onCreateView builds the
 * list, its layout manager and the adapter from the current pins field. setPins later swaps the
 * list on that same adapter, so setPins needs onCreateView to have run first.
 */
package com.lanretro.joulebug.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Pin;

import java.util.ArrayList;

import app.adapter.PinPreviewAdapter;

public class PinCollectionFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected PinPreviewAdapter adapter;
    protected LinearLayoutManager layoutManager;
    public ArrayList<Pin> pins = new ArrayList<>();

    /**
     * Installs the stored layout manager without losing the scroll position. It reads the first
     * fully visible item from the old manager before the swap and scrolls to that item afterwards;
     * with no manager attached it goes to position 0. Any attached manager must be a
     * LinearLayoutManager for the cast.
     */
    public void resetLayoutManager() {
        int i = 0;
        if (recyclerView.getLayoutManager() != null) {
            i = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(i);
    }

    public PinCollectionFragment() {
    }

    /**
     * The fragment and the adapter share the same list reference, and notifyDataSetChanged redraws
     * every row.
     */
    public void setPins(ArrayList<Pin> pins) {
        this.pins = pins;
        adapter.pins = pins;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pin_collection, container, false);
        rootView.setTag("PinCollectionFragment");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Comes after layoutManager is created, because resetLayoutManager installs that field.
        resetLayoutManager();
        // Pins set before the view exists appear here, because the adapter is built from the pins
        // field.
        adapter = new PinPreviewAdapter(pins);
        recyclerView.setAdapter(adapter);

        return rootView;
    }
}

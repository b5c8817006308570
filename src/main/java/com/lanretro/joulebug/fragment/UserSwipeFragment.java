/*
 * Shows a horizontally scrolling list of users through a UserMicroAdapter. onCreateView sets up
 * the list with the current users, a total of 0 and no click listener. setUsers then replaces the
 * adapter with one built from the given users, total and listener. setUsers uses recyclerView, so
 * it needs onCreateView to have run first.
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
import com.lanretro.joulebug.adapters.UserMicroAdapter;
import com.lanretro.joulebug.data.UserMicro;

import java.util.ArrayList;

public class UserSwipeFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    public ArrayList<UserMicro> users = new ArrayList<>();

    /**
     * Keeps the scroll position across the layout manager swap. It reads the old manager's first
     * fully visible item and scrolls to it once the stored manager is attached; with no manager
     * attached it starts at 0.
     */
    public void resetLayoutManager() {
        int i = 0;
        if (recyclerView.getLayoutManager() != null) {
          i = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(i);
    }

    public UserSwipeFragment() {
    }

    public void setUsers(ArrayList<UserMicro> users, int total, View.OnClickListener okay) {
        this.users = users;
        // A new adapter is built on each call rather than the old one being updated, so the new
        // total and okay listener reach the rows.
        RecyclerView.Adapter r = new UserMicroAdapter(users, total, getContext(), okay);
        recyclerView.setAdapter(r);
        r.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_user_swipe, container, false);
        rootView.setTag("UserSwipeFragment");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // Must follow the creation of layoutManager, which resetLayoutManager installs.
        resetLayoutManager();
        // Starts with a total of 0 and a null listener until setUsers supplies real values.
        RecyclerView.Adapter r = new UserMicroAdapter(users, 0, getContext(), null);
        recyclerView.setAdapter(r);

        return rootView;
    }
}

/*
 * Builds a page listing buzz bonus items. The constructor stores the BuzzResponse and then
 * inflates a layout holding a vertical list, whose BuzzBonusAdapter is built from that response.
 * initView reads the response field, so it must run after that field is assigned.
 */
package com.lanretro.joulebug.pages;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.adapters.BuzzBonusAdapter;
import com.lanretro.joulebug.data.BuzzResponse;

import app.ui.NoMoveItemAnimator;

public class BuzzBonusPage extends MilestonePageType {

    NoMoveItemAnimator itemAnimator;
    private final BuzzResponse response;

    public BuzzBonusPage(BaseActivity activity, BuzzResponse response) {
        super(activity);
        this.response = response;
        initView();
    }

    public void initView() {
        addView(View.inflate(getContext(), R.layout.buzz_bonus_page, null));

        RecyclerView recyclerView = findViewById(R.id.buzz_bonus_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        BuzzBonusAdapter adapter = new BuzzBonusAdapter( response,getContext());
        // The adapter is handed its RecyclerView directly, before it is attached to that view.
        adapter.recyclerView = recyclerView;
        // The NoMoveItemAnimator is kept in the itemAnimator field as well as set on the list.
        recyclerView.setItemAnimator(itemAnimator = new NoMoveItemAnimator());
        recyclerView.setAdapter(adapter);
    }
}

/*
 * Shows a profile's trophies in a grid whose column count comes from the measured width. Setup
 * inflates the layout once and posts a width measurement, and setContent then builds the adapter
 * and GridLayoutManager, whose span lookup calls spanSizeFor. View types 0 and 4 span the whole
 * row, type 1 is sized as a pin and every other type as a badge. Until the measurement has run,
 * every item gets 4 of 4 columns.
 */
package com.lanretro.joulebug.pages;

import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.adapters.TrophyCaseAdapter;
import com.lanretro.joulebug.data.Profile;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

public class TrophyCasePage extends Page
{
  private int pinSpan=1;
  private int badgeSpan=1;
  /**
   * -1 means the spans are not measured yet; spanSizeFor and setupRecyclerView fall back to 4
   * while it is not positive.
   */
  private int fullSpan=-1;
  private ObservableRecyclerView recyclerView;
  private TrophyCaseAdapter adapter;
  private GridLayoutManager layoutManager;
  private Profile profile;
  private View noNetworkView;
  private View pinImageView, badgeImageView;
 
  public TrophyCasePage(BaseActivity a, AttributeSet attrs)
  {
    super(a, attrs);
    
    this.setupListView();
    
  }
  
  // The full span is a multiple of both items-per-row counts, so badges and pins each fill a row.
  private void updateSpanCounts() {
	  float H=recyclerView.getWidth();
	  float pD = 2*getResources().getDimension(R.dimen.padding_small);
	  float badgeW=pD + badgeImageView.getLayoutParams().width;
	  float pinW=pD + pinImageView.getLayoutParams().width;
	  // Items per row, at least 1 even while the width is still 0. Example: width 1080, padding
	  // 16, badge 200 and pin 100 give 1080/216 = 5 badges and 1080/116 = 9 pins, so fullSpan is
	  // 45, each badge spans 9 and each pin spans 5.
	  int spanB=(int)Math.max(1, H/badgeW);
	  int spanP=(int)Math.max(1, H/pinW);
	  fullSpan=spanB * spanP;
	  int newBadgeSpan = fullSpan / spanB;
	  int newPinSpan = fullSpan / spanP;
	  this.pinSpan=newPinSpan; 
	  this.badgeSpan=newBadgeSpan;
	  // Null until setContent has built the manager; setupRecyclerView then reads fullSpan itself.
	  if (layoutManager != null) {
		  layoutManager.setSpanCount(fullSpan);
		  layoutManager.requestLayout();
	  }
  }


  
  /**
   * Requires the page's context to be a ProfileActivity; the cast throws otherwise.
   */
  private void onNoNetworkClick(View v){
    ((ProfileActivity)getContext()).reloadProfile();
  }
  
  @Override
  public void setupListView()
  {
    if(isLayoutSetup())
      return;   
    View rootView = inflate(getContext(), R.layout.profile_trophy_case_page, null);
    addView(rootView);
    
    recyclerView = (ObservableRecyclerView) findViewById(R.id.tc_recyclerview);
    // Posted so the width is read after layout, not now while getWidth still returns 0; by then
    // both template views below are assigned.
    recyclerView.post(() -> { updateSpanCounts(); });
    
    // Inflated only so updateSpanCounts can read the item image widths; these views are never
    // added to the page.
    pinImageView = inflate(getContext(), R.layout.trophy_case_pin_item, null).findViewById(R.id.tc_pin_image);
    
    badgeImageView = inflate(getContext(), R.layout.trophy_case_badge_item, null).findViewById(R.id.tc_badge_image);
      
    
    this.noNetworkView = this.findViewById(R.id.no_network);
    noNetworkView.setOnClickListener(this::onNoNetworkClick); 
      
    
    this.attachScrollCallbacks(recyclerView, (BaseActivity)getContext(), null);
    
    this.setLayouts( new int[]{R.id.tc_recyclerview, R.id.no_network });
    
    this.setIsLayoutSetup(true);
  }
  
  public int spanSizeFor(int position)
  {
    int itemViewType = this.adapter.getItemViewType(position);
    if(fullSpan > 0) {
    	if (itemViewType == 0 || itemViewType == 4)
    		return fullSpan;
    	if (itemViewType == 1)
    		return pinSpan;
    	return badgeSpan;
    }
    return 4; // span counts not measured yet
  }
  
  public void setupRecyclerView()
  {    
    // Each call replaces both the adapter and the layout manager with new ones for the stored
    // profile.
    this.adapter = new TrophyCaseAdapter(profile, getContext());
    recyclerView.setAdapter(this.adapter);

    this.layoutManager= new GridLayoutManager(this.getContext(), fullSpan > 0 ? fullSpan : 4);
    recyclerView.setLayoutManager(this.layoutManager);
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
    	  return spanSizeFor(position);
      }
    });
  }
  
  @Override
  public void onError(int requestId, String replyBody, String replyHeaders) {
    this.showViewOnUiThread(this.noNetworkView); 
   
  }
  
  public void setContent(Profile p)
  {
    // A null profile shows the no-network view and keeps any earlier content.
    if(p == null)
      showViewOnUiThread(this.noNetworkView);
    else {
      this.profile = p;
      this.setupRecyclerView();
    }
  }
}

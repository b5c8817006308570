/*
 * Base for milestone pager pages: stores the page's index so a subclass can tell whether it is the
 * page the MilestoneActivity currently shows.
 */
package com.lanretro.joulebug.pages;

import android.widget.RelativeLayout;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;

public class MilestonePageType extends RelativeLayout {

	private int pageIndex;

	public MilestonePageType(BaseActivity context) {
		super(context);
	}

	protected boolean isCurrentPage() {
		// Outside a MilestoneActivity no page counts as current.
		if (getContext() instanceof MilestoneActivity) {
			MilestoneActivity activity = (MilestoneActivity) getContext();
			return pageIndex == activity.getCurrentPage();
		}
		return false;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}

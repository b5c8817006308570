/*
 * Feeds a ViewPager one PinOverviewPage per category, titled with that category's name.
 * setCategories raises the updating flag around the data swap. While notifyDataSetChanged then
 * queries getItemPosition, each existing page is rebuilt in place for its stored index and keeps
 * its scroll position. Calling applyCategories directly only notifies each page that the adapter
 * changed. Every page is reported at an unchanged position, so existing pages are reused rather
 * than recreated.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.pages.PinOverviewPage;

import java.util.ArrayList;

public class CategoryPagerAdapter extends PagerAdapter {

    private final ArrayList<CategoryData> categories = new ArrayList<>();
    /**
     * True only during setCategories' call to applyCategories; getItemPosition reads it to choose
     * between reconfiguring a page and just notifying it.
     */
    private boolean updating;
    private Activity activity;

    public CategoryPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    private void setupPage(PinOverviewPage pinOverviewPage, int index) {
        // Request ids of category pages are offset by 300
        pinOverviewPage.setRequestID(index + 300);
        // An out-of-range index still gets its request id and tag but no content; for example,
        // index 2 of a two-item list gives request id 302 and an empty page.
        pinOverviewPage.setPageIndex(index);

        if (index >= 0 && index < categories.size()) {
            CategoryData category = categories.get(index);
            pinOverviewPage.setContent(category.id);
        }

        pinOverviewPage.setTag(index);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public int getItemPosition(Object object) {

        // Pages keep their own index, so after a swap each page loads whichever category now sits
        // at that index. PagerAdapter's default result then keeps every page where it is.
        if (updating && object != null && object instanceof PinOverviewPage) {
            PinOverviewPage pinOverviewPage = (PinOverviewPage)object;
            pinOverviewPage.refreshLayout();
            setupPage(pinOverviewPage, pinOverviewPage.getPageIndex());
            pinOverviewPage.restoreScrollPosition();
        } else
        if (object != null && object instanceof PinOverviewPage) {
            PinOverviewPage pinOverviewPage = (PinOverviewPage)object;
            pinOverviewPage.notifyAdapterChanged();
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < categories.size()) {
            return categories.get(position).name;
        }
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For an empty list or an out-of-range position, the placeholder view is returned without
        // being added to the container.
        if (categories.isEmpty() || position < 0 || position >= categories.size()) {
            return new View(activity);
        }
        PinOverviewPage pinOverviewPage = new PinOverviewPage((BaseActivity)activity, null);
        setupPage(pinOverviewPage, position);
        container.addView(pinOverviewPage);
        return pinOverviewPage;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    public void setCategories(ArrayList<CategoryData> data) {
        updating = true;
        applyCategories(data);
        updating = false;
    }

    public void applyCategories(ArrayList<CategoryData> data) {
        if (data == null) return;
        categories.clear();
        categories.addAll(data);
        notifyDataSetChanged();
    }

}

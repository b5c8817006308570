/*
 * Sizes the tabs of a TabLayout to fit their labels. Each label is measured in the tab text style
 * and padded like the tab, and the widths are summed. If the total fits within the screen width
 * minus the tab strip's padding, each tab gets a layout weight proportional to its width;
 * otherwise the layout switches to scrollable tabs. Each tab's background is also set to the
 * primary color along the way.
 */
package app.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

public class TabLayoutSizer {
    public static void adjustTabWidths(final TabLayout tabLayout, final Activity a) {
        if (tabLayout == null || tabLayout.getChildCount() == 0) {
            return;
        }
        if (tabLayout.getChildCount() > 0) {
            // Assumes the TabLayout's first child is the strip holding one LinearLayout per tab.
            final ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

            final DisplayMetrics displayMetrics = a.getResources().getDisplayMetrics();
            final int width = displayMetrics.widthPixels;

            int totalTablePadding = 0;
            int totalWidth = 0;

            totalTablePadding = totalTablePadding + slidingTabStrip.getPaddingLeft() + slidingTabStrip.getPaddingRight();
            final int tabCount = slidingTabStrip.getChildCount();

            final int availableWidth = width - totalTablePadding;

            final ArrayList<Integer> tabWidths = new ArrayList<>();

            for (int i = 0; i < tabCount; i++) {
                final LinearLayout tab = (LinearLayout) slidingTabStrip.getChildAt(i);

                tab.setBackgroundColor(ContextCompat.getColor(a.getApplicationContext(), R.color.primaryColor));

                // A detached TextView styled and sized like a tab label, used only to measure text
                // width.
                final TextView v = new TextView(a, null, 0, R.style.JouleBugGreenTab);

                final TabLayout.Tab t = tabLayout.getTabAt(i);

                if (t != null) {
                    final String text = (String) t.getText();
                    v.setSingleLine(true);
                    v.setText(text);
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

                    // AT_MOST with the screen width lets the single-line label report its natural
                    // width, capped at the screen width.
                    v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    final int tabWidth = tab.getPaddingLeft() + v.getMeasuredWidth() + tab.getPaddingRight();

                    totalWidth = totalWidth + tabWidth;

                    tabWidths.add(tabWidth);
                }
            }

            if (totalWidth <= availableWidth) {

                for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                    final View tab = slidingTabStrip.getChildAt(i);

                    if (tab.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        // Weights are fractions of the summed width. For example, tabs of 100 and
                        // 300 px get 0.25 and 0.75, which keeps their ratio while filling the row.
                        float desiredWeight = (float) tabWidths.get(i) / totalWidth;
                        ((LinearLayout.LayoutParams) tab.getLayoutParams()).weight = desiredWeight;
                    }
                }
                tabLayout.postInvalidate();
            } else {
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabLayout.postInvalidate();
            }
        }
    }
}

/*
 * Supplies user-search suggestions to a MultiAutoCompleteTextView used for tagging. Its Filter
 * sends the typed text as a user search on the filter's worker thread and parses the body into
 * profiles. It then sizes the input's drop-down for up to three rows and hands the results to
 * publishResults, which copies them into the shared profiles list. getItem, getProfile, getCount
 * and getView all read that list, with getItem exposing only the name while getView shows the
 * picture and name.
 */
package app.adapter;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.squareup.picasso.Picasso;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;

public class UserTaggingAdapter extends ArrayAdapter {

  private final BaseActivity activity;
  private MultiAutoCompleteTextView input;

  /**
   * The last text whose search parsed successfully; typing the same text again returns the current
   * profiles without a new request.
   */
  private String lastQuery;

  /**
   * Changed only in publishResults, on the UI thread.
   */
  private final ArrayList<Profile> profiles = new ArrayList<>();

  public UserTaggingAdapter(BaseActivity activity, MultiAutoCompleteTextView inputTextView) {
    super(activity, R.layout.list_item_user_tagging);
    this.activity = activity;
    input = inputTextView;
  }

  @Override
  public String getItem(int i) {
    // The profile's name is the string the adapter exposes for a row, so it is the text offered
    // when that row is picked.
    if (i >= 0 && i < profiles.size()) return profiles.get(i).name;
    return null;
  }

  public Profile getProfile(int i) {
    if (i >= 0 && i < profiles.size()) return profiles.get(i);
    return null;
  }

  @Override
  public int getCount() {
    return profiles.size();
  }

  //update the list as the user types
  @Override
  public Filter getFilter() {
    return new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();

        // These defaults, the current profiles, are returned for null or empty text, a repeated
        // query, or a failed parse.
        filterResults.values = profiles;
        filterResults.count = profiles.size();

        //if there's a constraint to filter by
        if (constraint != null) {
          if (constraint.length() >= 1) {
            if (constraint.toString().equals(lastQuery)) {
              return filterResults;
            }

            MultipartRequestBuilder mp;
            //search for users matching the typed text
            mp = ApiRequests.searchUsers(constraint.toString());

            Profile results =
                (Profile) AppUtils.parseJson(Profile.class,
                    AppState.getRequestManager().getBody(mp), false);

            // On a failed parse lastQuery is not updated, so the same text will be searched again
            // next time.
            if (results == null) return filterResults;

            ArrayList<Profile> queryResults = results.response.users;
            // Each drop-down row is taken as 41 dp, converted to pixels for this screen.
            int dropDownItemHeight =
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41,
                    activity.getResources().getDisplayMetrics()));

            //the drop down height is adjusted based on the number of results
            if (queryResults.size() < 3) {
              // For example, 2 results give 82 dp, 0 results give height 0, and 5 results are
              // capped at 123 dp.
              input.setDropDownHeight(queryResults.size() * dropDownItemHeight);
              //with three or more results clamp the drop down height at 3
            } else {
              input.setDropDownHeight(dropDownItemHeight * 3);
            }

            // The new results are handed to publishResults, which swaps them into the shared list
            // on the UI thread.
            filterResults.values = queryResults;
            filterResults.count = queryResults.size();
            lastQuery = constraint.toString();
          }
        }
        return filterResults;
      }

      //update the adapter with the new user data
      @Override protected void publishResults(CharSequence constraint, FilterResults results) {
        // The identity check skips the copy when the values are the profiles list itself, because
        // clearing it first would also empty the source.
        if (results != null && results.values != null && results.values != profiles) {
          profiles.clear();
          profiles.addAll((ArrayList<Profile>) results.values);
        }
        // With zero results the observers are told the data set is invalid rather than merely
        // changed.
        if (results != null && results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    };
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows are reused; a new row is inflated only when none is supplied.
    if (convertView == null) {
      convertView = activity.getLayoutInflater().inflate(R.layout.list_item_user_tagging, null);
    }

    // The Profile is read through the UserMicro type for its image sizes and name.
    UserMicro profile = getProfile(position);
    if (profile != null) {

      RoundedImageView tagImage = (RoundedImageView) convertView.findViewById(R.id.profile_pic);
      TextView tagName = (TextView) convertView.findViewById(R.id.user_name);

      // Cancels any image load still pending on a recycled view, so an earlier row's picture can't
      // arrive after this row is bound.
      Picasso.get().cancelRequest(tagImage);
      tagImage.loadDensityImage(profile.imageSizes, R.drawable.content_pic_profile,
          AppUtils.dpToPx(40.0F, activity.getResources().getDisplayMetrics()));

      tagName.setText(profile.name);
    }

    return convertView;
  }

  @Override
  public long getItemId(int i) {
    // Each row's id is its position.
    return i;
  }
}

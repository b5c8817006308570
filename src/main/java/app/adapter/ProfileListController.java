/*
 * Keeps two profile lists, main and extra, and filters them by name for a search screen, posting
 * the results to a FollowListAdapter on the UI thread. Profiles come in through addMainProfiles or
 * addExtraProfiles, which drop repeated ids. resetFilter then points the filtered lists at those
 * same lists. search reads only the filtered lists, so it finds nothing until resetFilter has run.
 * updateProfiles swaps in fresh copies of profiles already in the filtered lists.
 */
package app.adapter;

import android.app.Activity;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;

import java.util.ArrayList;

public class ProfileListController {
    private FollowListAdapter listener;
    private final BaseActivity activity;
    private String searchQuery;
    private ArrayList<Profile> mainProfiles = new ArrayList<>();
    private ArrayList<Profile> extraProfiles = new ArrayList<>();
    private ArrayList<Profile> filteredMain;
    private ArrayList<Profile> filteredExtra;
    /**
     * False while search runs, true otherwise.
     */
    private boolean idle;

    public ProfileListController(Activity activity, FollowListAdapter listener) {
        this.listener = listener;
        this.activity = (BaseActivity) activity;
        searchQuery = "";
        filteredMain = new ArrayList<>();
        filteredExtra = new ArrayList<>();
        idle = true;
    }

    private void clearResults() {
        listener.setProfiles(new ArrayList<>()); // clear out old values
    }

    public void addExtraProfiles(ArrayList<Profile> extra){
        if(extra != null)
        this.extraProfiles.addAll(extra);
        removeDuplicates(extraProfiles);
    }
    public void addMainProfiles(ArrayList<Profile> main){
        if(main != null) {
            for (Profile p : main) {
                // Null entries are dropped from the main list before duplicates are removed.
                if (p != null) {
                    this.mainProfiles.add(p);
                }
            }
        }
        removeDuplicates(mainProfiles);
    }

    public void resetFilter(){
        // Assigns the lists themselves, not copies, so later additions to the main or extra lists
        // are also seen by search.
        filteredMain = mainProfiles;
        filteredExtra = extraProfiles;
    }

    /**
     * For each index i, the first entry with the same id (i itself when i comes first) is kept and
     * later matches are removed. Example: ids a, b, a become a, b. Entries with a null id are
     * never compared and never removed.
     */
    public void removeDuplicates(ArrayList<Profile> array){
        boolean match = false;
        for (int i = 0; i < array.size(); i++) {
            for (int j = 0; j < array.size(); j++){
                UserMicro profile_i = array.get(i);
                UserMicro profile_j = array.get(j);
                if(profile_i.id == null || profile_j.id == null) {
                } else {
                    if (profile_i.id.equals(profile_j.id) && !match) {
                        match = true;
                    } else {
                        if (profile_i.id.equals(profile_j.id) && match){
                            array.remove(j);
                        }
                    }
                }
            }
            match=false;
        }
    }

    public ArrayList<Profile> getAllProfiles() {
        // Builds a new list with the filtered main profiles first, then the extra ones; the
        // filtered lists themselves are not changed.
        return new ArrayList<Profile>() {{
            addAll(filteredMain);
            addAll(filteredExtra);
        }};
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public boolean isIdle() {
        return idle;
    }

    public void search(String query) {
        searchQuery = query;
        idle = false;

        if (this.listener != null) {
            // The adapter is emptied on the UI thread before filtering, so old results disappear
            // while the new ones are built.
            this.activity.runOnUiThread(this::clearResults);
        }

        ArrayList<Profile> results = new ArrayList<>();
        for (Profile userSuggestion : filteredMain) {
            // Case-insensitive substring match on the name: "ANN" matches "Joanne". Each name and
            // the query must be non-null.
            if (userSuggestion.name.toUpperCase().contains(query.toUpperCase())) {
                results.add(userSuggestion);
            }
        }
        for (Profile userSuggestion : filteredExtra) {
            if (userSuggestion.name.toUpperCase().contains(query.toUpperCase())) {
                results.add(userSuggestion);
            }
        }
        // A profile held in both lists would otherwise show twice.
        removeDuplicates(results);

        if (activity != null) {
            // Results reach the adapter through SearchResultsUpdater on the UI thread, with the
            // subtitle header off.
            this.activity.runOnUiThread(new SearchResultsUpdater(this.listener, activity, results, false, false));
        }
        idle = true;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }


    public void updateProfiles(ArrayList<Profile> profiles){
        if (profiles == null) {
            return;
        }

        for (Profile profile : profiles) {
            if (profile.contentType.equals("divider")) {
                continue;
            }
            // contains and indexOf match by Profile.equals, so an equal profile replaces the older
            // object in place; profiles not already present are not added.
            if(filteredExtra.contains(profile)){
                filteredExtra.set(filteredExtra.indexOf(profile), profile);
            }
            if(filteredMain.contains(profile)){
                filteredMain.set(filteredMain.indexOf(profile), profile);
            }
        }
    }
}

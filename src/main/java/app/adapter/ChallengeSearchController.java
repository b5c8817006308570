/*
 * Runs a combined challenge and community search and shows the results in a
 * ChallengeSearchAdapter. startSearch clears results, publishes the empty list on the UI thread
 * and sends two requests with this object as callback. onComplete parses each response by request
 * id, merges its items into results and, once both have loaded, posts a SearchFilterTask carrying
 * the pending query. The publish methods fall back to the snapshot whenever results is empty, and
 * saveSnapshot copies the current results into it.
 */
package app.adapter;

import android.app.Activity;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeSearchItem;
import com.lanretro.joulebug.data.Profile;

import app.main.AppState;
import app.main.AppUtils;

import app.ui.SearchFilterTask;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import java.util.ArrayList;

public class ChallengeSearchController implements RequestCallback
{
  private final BaseActivity activity;
  private final ChallengeSearchAdapter view;

  private String query;

  private final ArrayList<ChallengeSearchItem> results;
  private boolean searchComplete;

  /**
   * Replaced by saveSnapshot and read by the publish methods whenever results is empty.
   */
  private ArrayList<ChallengeSearchItem> snapshot;
  private boolean challengesLoaded;
  private boolean profilesLoaded;
  /**
   * Handed to SearchFilterTask only for the publish that follows both loads.
   */
  private String pendingQuery;

  public ChallengeSearchController(Activity activity, ChallengeSearchAdapter v)
  {
    view = v;
    this.activity = (BaseActivity) activity;
    query = "";
    results = new ArrayList<ChallengeSearchItem>();
    snapshot = new ArrayList<ChallengeSearchItem>();
    searchComplete = true;
  }

  private void publishResults()
  {
    view.setItems(results);
  }

  /**
   * Communities are appended after existing entries; a null list only triggers duplicate removal.
   */
  public void addProfiles(ArrayList<Profile> communities)
  {
    if (communities != null)
    {
      for (Profile p : communities)
      {
        ChallengeSearchItem i = new ChallengeSearchItem();
        i.community = p;
        results.add(i);
      }
    }
    removeDuplicates();
  }

  public void addChallenges(ArrayList<Challenge> challenges, String ... expectedIds)
  {
    if (challenges != null) {
      for (Challenge challenge : challenges) {
        ChallengeSearchItem i = new ChallengeSearchItem();
        i.challenge = challenge;
        // Inserting each at index 0 puts challenges ahead of communities and reverses their
        // received order: A, B, C become C, B, A.
        results.add(0, i);
      }
    }
    removeDuplicates();
  }

  public void saveSnapshot()
  {
    // ArrayList.clone is shallow: the entries are shared, but the list is separate, so
    // clearResults leaves the snapshot intact.
    snapshot = (ArrayList<ChallengeSearchItem>) results.clone();
  }

  public void clearResults()
  {
    results.clear();
  }

  /**
   * For each entry i, every j is scanned. The first name match, normally i itself, sets dup, and
   * later entries with the same name are removed. Communities compare by community name,
   * challenges by challenge name, and pairs of mixed kinds are skipped.
   */
  public void removeDuplicates()
  {
    for (int i = 0; i < results.size(); i++)
    {
      boolean dup = false;
      for (int j = 0; j < results.size(); j++)
      {
        ChallengeSearchItem o1 = results.get(i);
        ChallengeSearchItem o2 = results.get(j);
        if (o1.community != null && o2.community != null)
        {
          if (o1.community.name.equals(o2.community.name))
          {
            if (dup)
            {
              results.remove(j);
            } else
              dup = true;
          }
        } else if (o1.challenge == null || o2.challenge == null)
        {
          continue;
        } else if (o1.challenge.name.equals(o2.challenge.name))
        {
          if (dup)
          {
            results.remove(j);
          } else
            dup = true;
        }
      }
    }
  }

  public void publishAll()
  {
    // After clearResults, for example, results is empty and the saved snapshot is filtered
    // instead.
    ArrayList<ChallengeSearchItem> toSearch = results.isEmpty() ? snapshot : results;
    if (activity != null)
    {
      SearchFilterTask sft = new SearchFilterTask(view, activity, toSearch);
      activity.runOnUiThread(sft);
    }
  }

  public void publishChallengesOnly()
  {
    ArrayList<ChallengeSearchItem> toSearch = results.isEmpty() ? snapshot : results;
    ArrayList<ChallengeSearchItem> result = new ArrayList<ChallengeSearchItem>();
    for (ChallengeSearchItem csi : toSearch)
    {
      // Keeps only challenge entries; null entries and communities are dropped.
      if (csi != null && csi.challenge != null)
        result.add(csi);
    }
    if (activity != null)
    {
      SearchFilterTask sft = new SearchFilterTask(view, activity, result);
      activity.runOnUiThread(sft);
    }
  }

  public void publishProfilesOnly()
  {
    ArrayList<ChallengeSearchItem> toSearch = results.isEmpty() ? snapshot : results;
    ArrayList<ChallengeSearchItem> result = new ArrayList<ChallengeSearchItem>();
    for (ChallengeSearchItem csi : toSearch)
    {
      // Keeps only community entries; null entries and challenges are dropped.
      if (csi != null && csi.community != null)
        result.add(csi);
    }
    if (activity != null)
    {
      SearchFilterTask sft = new SearchFilterTask(view, activity, result);
      activity.runOnUiThread(sft);
    }
  }

  public ArrayList<ChallengeSearchItem> getSnapshot()
  {
    return snapshot;
  }

  public ArrayList<ChallengeSearchItem> getResults()
  {
    return results;
  }

  public String getQuery()
  {
    return query;
  }

  public boolean isSearchComplete()
  {
    return searchComplete;
  }

  // Async start
  public void startSearch(String query, String pendingQuery)
  {
    this.query = query;
    searchComplete = false;
    challengesLoaded = false;
    profilesLoaded = false;

    // The loaded flags were reset above, so the SearchFilterTask in onComplete waits for both new
    // responses.
    if(view != null) {
      results.clear();
      activity.runOnUiThread(() -> publishResults());
    }

    this.pendingQuery = pendingQuery;

    MultipartRequestBuilder mprb = ApiRequests.searchChallenges(query);
    AppState.getRequestManager().getWithCallback(mprb, activity, this);

    mprb = ApiRequests.searchCommunities(query);
    AppState.getRequestManager().getWithCallback(mprb, activity, this);
  }

  @Override
  public void onComplete(int requestId, String responseString)
  {
    // The request id selects the parser: 17877 and 18778 are handled as challenge results, 730 as
    // community results, and any other id only reaches the both-loaded check.
    switch (requestId)
    {
      case 17877:
      case 18778:
        Challenge c = (Challenge) AppUtils.parseJson(Challenge.class, responseString, false);
        // A response missing its list leaves the loaded flag false, so the combined publish keeps
        // waiting.
        if(c != null && c.response != null && c.response.challenges != null) {
          addChallenges(c.response.challenges);
          challengesLoaded = true;
        }
        break;
      case 730:
        Profile p = (Profile) AppUtils.parseJson(Profile.class, responseString, false);
        if (p != null && p.response != null && p.response.communities != null) {
          addProfiles(p.response.communities);
          profilesLoaded = true;
        }
        break;
    }

    // Results are published only after both searches have loaded. The loaded flags are reset when
    // each search starts.
    if(challengesLoaded && profilesLoaded) {
      if(activity != null) {

        SearchFilterTask sft = new SearchFilterTask(view, activity, results, pendingQuery);
        activity.runOnUiThread(sft);
      }

      searchComplete = true;
    }
  }

  @Override
  public void onError(int requestId, String input, String responseString) {
    // Marks the search complete so callers of isSearchComplete stop waiting, then passes the error
    // to the activity.
    searchComplete = true;
    activity.onError(requestId, input, responseString);
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public void setSearchComplete(boolean searchComplete) {
    this.searchComplete = searchComplete;
  }

}

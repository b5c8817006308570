/*
 * Builds the rows of a challenge overview list that mixes suggestion cards, challenge cards and
 * three title-only divider rows. Items live in the inherited items list; sortAndGroup orders them
 * with three stable sorts, inserts the dividers at the start of each group and, while walking the
 * list, tells the page whether to show its create header. getView picks or inflates a layout by
 * comparing the recycled view's id with the item kind, then sends Suggestions to bindSuggestion
 * and Challenges through bindHolder to bindChallenge. Dividers are plain Challenge objects whose
 * challengeUnit is "divider", and the rendering code tests that marker.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.pages.ChallengeOverviewPage;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import androidx.core.content.ContextCompat;
import app.main.AppState;
import app.main.AppUtils;
import time.DateParser;

public class ChallengeOverviewAdapter extends SuggestionListAdapter
{

  /**
   * Cached lookups for one row. Divider rows reuse this type too, with titleView repointed at the
   * divider layout's label, so the challenge-only fields may be empty for them.
   */
  class ViewHolder {
    public View itemView;
    public TextView titleView;
    public TextView subtitleView;
    public ChallengePicImageView challengeIcon;
    public DensityImageView coverPhoto;
    public View memberIndicator;
    private CardView joinNowCard;
  }

  private final Context context;

  /**
   * Created once per adapter so sortAndGroup can strip them out with removeAll before regrouping,
   * instead of collecting a new set of dividers each time.
   */
  private final Challenge joinedDivider;
  private final Challenge availableDivider;
  private final Challenge finishedDivider;

  /**
   * Resolved once at class load from the application context and applied as a MULTIPLY filter to
   * cover photos in createHolder.
   */
  public static final int overlayColor = ContextCompat.getColor(AppState.appContext, R.color.challengeOverviewOverlay);
  private boolean eligible = false;
  private ChallengeOverviewPage page;

  private List<Challenge> pendingChallenges = new ArrayList<Challenge>();

  /**
   * dividers must hold at least three labels, in the order joined, available, finished; fewer
   * throws ArrayIndexOutOfBoundsException at the indexing below.
   */
  public ChallengeOverviewAdapter(
      ChallengeOverviewPage page,
      BaseActivity activity,
      ArrayList<Challenge> challenges,
      String ... dividers
  ) {
    super(activity, challenges, R.layout.challenge_overview_item);
    context = activity;
    this.page = page;
    joinedDivider = new Challenge();
    joinedDivider.name = dividers[0];
    joinedDivider.challengeUnit = "divider";
    availableDivider = new Challenge();
    availableDivider.name = dividers[1];
    availableDivider.challengeUnit = "divider";
    finishedDivider = new Challenge();
    finishedDivider.name = dividers[2];
    finishedDivider.challengeUnit = "divider";
    // Grouping here means the first display already has dividers and the order described in
    // sortAndGroup.
    sortAndGroup();
  }

  private void refresh2() {
    notifyDataSetChanged();
  }

  /**
   * Removes the card from the list and marks it read, then posts the notify to the UI thread so
   * the list redraws there.
   */
  private void dismissSuggestion(final Suggestion suggestion, View b)
  {
    items.remove(suggestion);
    suggestion.markRead();
    ((Activity) context).runOnUiThread(() -> refresh2());
  }

  /**
   * The whole Challenge travels as the "challenge" extra, so the detail screen gets it without
   * reloading.
   */
  private static void openChallenge(Activity activity, Challenge item, View v) {
    Intent intent = new Intent(activity, ChallengeDetailActivity.class);
    intent.putExtra("challenge", item);
    activity.startActivity(intent);
  }

  private void bindChallenge(ViewHolder holder, final Challenge item, final Activity activity)
  {
    holder.titleView.setText(item.name);
    // Divider rows need only their title. Returning here keeps the challenge-only views, which a
    // divider holder may lack, from being touched.
    if (item.challengeUnit.equals("divider")) return;
    holder.subtitleView.setText(item.getDateStatus());
    holder.itemView.setOnClickListener(v -> openChallenge(activity, item, v));
    // The icon is requested at 62 dp converted to pixels for this screen, and the cover photo at
    // the full screen width in pixels.
    int iconSize = 62;
    DisplayMetrics mDisplayMetrics = activity.getResources().getDisplayMetrics();
    int pixels = AppUtils.dpToPx(iconSize, mDisplayMetrics);
    holder.challengeIcon.loadImage(item.imageSizes, R.drawable.content_pic_challenge, pixels);
    int headlinePixels = mDisplayMetrics.widthPixels;
    holder.coverPhoto.setImageFromSizeWithOptions(item.headlinePhoto, R.drawable.base_icon_mosaic, headlinePixels);
    // The plain tag and the TAG_DBID keyed tag both carry the id. Keyed tags are stored apart from
    // the plain tag, so the holder under TAG_VIEW_HOLDER survives.
    holder.itemView.setTag(item.id);
    holder.itemView.setTag(R.id.TAG_DBID, item.id);
    // Both views are set on every bind because a recycled row keeps the visibility it had for its
    // previous challenge.
    if (item.isUserInChallenge()) {
      holder.memberIndicator.setVisibility(View.VISIBLE);
      holder.joinNowCard.setVisibility(View.GONE);
    } else {
      holder.memberIndicator.setVisibility(View.GONE);
      holder.joinNowCard.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public Object createHolder(View convertView)
  {
    ViewHolder h = new ViewHolder();
    h.itemView = convertView;
    h.titleView = (TextView) h.itemView.findViewById(R.id.challenge_overview_title);
    h.subtitleView = (TextView) h.itemView.findViewById(R.id.challenge_overview_subtitle);
    h.challengeIcon = (ChallengePicImageView) h.itemView.findViewById(R.id.rounded_challenge_icon);
    h.coverPhoto = (DensityImageView) h.itemView.findViewById(R.id.challenge_overview_cover_photo);
    h.memberIndicator = h.itemView.findViewById(R.id.challenge_member_indicator);
    h.joinNowCard = (CardView) h.itemView.findViewById(R.id.challenge_overview_join_now);
    // Null check because createHolder also builds holders for divider layouts.
    if (h.coverPhoto != null)
      h.coverPhoto.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
    return h;
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    // A position past the end yields null, and getView then returns the view without binding it.
    return items != null && items.size() > position
        ? items.get(position)
        : null;
  }

  @Override
  public long getItemId(int position)
  {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object item = getItem(position);
    // Suggestion cells are inflated fresh for every call and never taken from a recycled view.
    if (item != null && (item instanceof Suggestion))
    {
      convertView = View.inflate(context, R.layout.suggestion_cell, null);
    } else if (convertView != null && convertView.getId() != R.id.suggestion_cell)
    {
      // A recycled view whose layout already matches the item kind is reused as is. This branch
      // and the next swap it only when a divider view meets a real challenge, or a challenge view
      // meets a divider.
      if (item instanceof Challenge && convertView.getId() == R.id.list_item_divider && !(((Challenge) item).challengeUnit.equals("divider")))
      {
        convertView = View.inflate(context, R.layout.challenge_overview_item, null);
        convertView.setTag(R.id.TAG_VIEW_HOLDER, createHolder(convertView));
      } else if (item instanceof Challenge && convertView.getId() == R.id.challenge_overview_item && ((Challenge) item).challengeUnit.equals("divider"))
      {
        convertView = View.inflate(context, R.layout.list_item_divider, null);
        ViewHolder h = (ViewHolder) createHolder(convertView);
        // The divider layout shows its label in account_name, so titleView is repointed after
        // createHolder has looked up the challenge ids.
        h.titleView = (TextView) convertView.findViewById(R.id.account_name);
        convertView.setTag(R.id.TAG_VIEW_HOLDER, h);
      }

    } else if (item instanceof Challenge)
    {
      // Reached when there is no recycled view or the recycled one is a suggestion cell, so a
      // fresh layout of the right kind is always inflated.
      if (((Challenge) item).challengeUnit.equals("divider"))
      {
        convertView = View.inflate(context, R.layout.list_item_divider, null);
        ViewHolder h = (ViewHolder) createHolder(convertView);
        h.titleView = (TextView) convertView.findViewById(R.id.account_name);
        convertView.setTag(R.id.TAG_VIEW_HOLDER, h);
      } else
      {
        convertView = View.inflate(context, R.layout.challenge_overview_item, null);
        convertView.setTag(R.id.TAG_VIEW_HOLDER, createHolder(convertView));
      }
    }
    if (item != null)
    {
      if (item instanceof Suggestion)
        bindSuggestion((Suggestion) item, convertView);
      else
        bindHolder(item, convertView.getTag(R.id.TAG_VIEW_HOLDER), position);
    }
    return convertView;
  }


  /**
   * The action button takes the suggestion's own listener and label; the dismiss button removes
   * this suggestion through dismissSuggestion.
   */
  public void bindSuggestion(final Suggestion item, View view)
  {
    TextView tv = (TextView) view.findViewById(R.id.suggestion_title);
    tv.setText(item.getTitleText());
    tv = (TextView) view.findViewById(R.id.suggestion_body_text);
    tv.setText(item.getBodyText());
    Button b = (Button) view.findViewById(R.id.suggestion_action_button);
    b.setOnClickListener(item.getActionListener());
    b.setText(item.getButtonText());
    view.findViewById(R.id.suggestion_dismiss_button).setOnClickListener(v -> dismissSuggestion(item, v));
  }

  @Override
  public void bindHolder(Object item, Object holder, int type)
  {
    // The type argument carries the position passed by getView. If the holder's layout id does not
    // match the item kind, a fresh holder of the matching layout is built before binding.
    Challenge c = (Challenge) item;
    ChallengeOverviewAdapter.ViewHolder h = (ChallengeOverviewAdapter.ViewHolder) holder;
    if (h.itemView != null)
    {
      if (h.itemView.getId() != R.id.list_item_divider && c.challengeUnit.equals("divider"))
      {
        h = (ChallengeOverviewAdapter.ViewHolder) createHolder(View.inflate(context, R.layout.list_item_divider, null));
        h.titleView = (TextView) h.itemView.findViewById(R.id.account_name);
        h.itemView.setTag(R.id.TAG_VIEW_HOLDER, h);
      } else if (h.itemView.getId() != R.id.challenge_overview_item && c.challengeUnit.equals("divider") == false)
      {
        h = (ChallengeOverviewAdapter.ViewHolder) createHolder(View.inflate(context, R.layout.challenge_overview_item, null));
        h.itemView.setTag(R.id.TAG_VIEW_HOLDER, h);
      }
    }
    bindChallenge((ChallengeOverviewAdapter.ViewHolder) h, c, (Activity) context);
  }

  public void setChallenges(ArrayList<Challenge> data, String ... dividers)
  {
    // Null data leaves the current items untouched; otherwise the new challenges replace them and
    // are regrouped.
    if (data == null) return;
    super.replaceItems(data);
    sortAndGroup();
  }

  public void removeSuggestions()
  {
    // Rebuilds the list without Suggestions and notifies only if at least one was dropped, so a
    // list without suggestions does not redraw.
    ArrayList<Object> newItems = new ArrayList<Object>();
    boolean changed = false;
    for (Object item : items)
    {
      if (item instanceof Suggestion)
      {
        changed = true;
        continue;
      }
      newItems.add(item);
    }
    if (changed)
    {
      items.clear();
      items.addAll(newItems);
      notifyDataSetChanged();
    }
  }

  /**
   * Suggestions sort ahead of challenges. Challenges compare by parsed end date, negated so that a
   * later end date sorts ahead of an earlier one.
   */
  private static int compareByEndDate(Object lhs, Object rhs) {
    if (lhs instanceof Suggestion) {
      return -1;
    } else if (rhs instanceof Suggestion) {
      return 1;
    } else {
      return DateParser.getInstance().parse(((Challenge) lhs).endDate).compareTo(DateParser.getInstance().parse(((Challenge) rhs).endDate)) * -1;
    }
  }

  private static int compareByMembership(Object lhs, Object rhs) {
    if (lhs instanceof Suggestion) {
      return -1;
    } else if (rhs instanceof Suggestion) {
      return 1;
    } else {
      Challenge l = (Challenge) lhs;
      Challenge r = (Challenge) rhs;
      // Without a profile id every pair compares equal, so membership has no effect on order; with
      // one, joined challenges come first.
      String id = AppState.profile != null ? AppState.profile.id : "";
      if (TextUtils.isEmpty(id)) {
        return 0;
      } else if (l.isUserInChallenge() == r.isUserInChallenge()) {
        return 0;
      } else if (l.isUserInChallenge()) {
        return -1;
      } else {
        return 1;
      }
    }
  }

  private static int compareByFinished(Object lhs, Object rhs) {
    if (lhs instanceof Suggestion) {
      return -1;
    } else if(rhs instanceof Suggestion) {
      return 1;
    } else {
      Challenge l = (Challenge) lhs;
      Challenge r = (Challenge) rhs;
      // Finished challenges sort to the end; challenges with the same finished status compare
      // equal.
      if (l.isChallengeFinished() == r.isChallengeFinished()) {
        return 0;
      } else if (l.isChallengeFinished()) {
        return 1;
      } else {
        return -1;
      }
    }
  }

  public boolean hasOrgChallenges = false;
  public boolean hasNonOrgChallenges = false;

  public void sortAndGroup() {

    // Dividers from an earlier call are removed first so regrouping never duplicates them.
    items.removeAll(Arrays.asList(
        joinedDivider,
        availableDivider,
        finishedDivider
    ));

    pendingChallenges.clear();
    hasOrgChallenges = false;
    hasNonOrgChallenges = false;

    // Collections.sort is stable, so the last sort is the primary key: unfinished before finished,
    // then joined before not joined, then latest end date first. Two unfinished joined challenges
    // therefore keep the end-date order of the first sort.
    Collections.sort(items, (l, r) -> compareByEndDate(l, r));
    Collections.sort(items, (l, r) -> compareByMembership(l, r));
    Collections.sort(items, (l, r) -> compareByFinished(l, r));

    int startIndex = 0;
    ArrayList<Object> temp = new ArrayList<Object>();
    for (int i = 0; i < items.size(); i++) {
      Object o = items.get(i);
      // Each Suggestion goes to the front and startIndex counts them, so the joined divider lands
      // right after them. With S1, S2, joined A, available B: S1 gives [S1], S2 gives [S2, S1],
      // then A gives [S2, S1, joined divider, A] and B appends the available divider and B.
      if (o instanceof Suggestion) {
        temp.add(0, o);
        startIndex++;
      } else {
        Challenge challenge = (Challenge) o;
        boolean isChallengeFinished = challenge.isChallengeFinished();
        boolean isUserInChallenge = challenge.isUserInChallenge();
        // The eligible field is overwritten with each challenge's join eligibility as the loop
        // passes it.
        eligible = challenge.joinEligibility.eligible;

        // Only unfinished challenges the user has joined or may join set the org and non-org
        // flags.
        if(!isChallengeFinished && (isUserInChallenge || eligible)) {
          if (challenge.isOrgChallenge) {
            hasOrgChallenges = true;
          }
          if(!challenge.isOrgChallenge) {
            hasNonOrgChallenges = true;
          }
        }

        Challenge divider = null;
        // The contains checks add each divider at most once. The joined divider goes at
        // startIndex; the others are appended just before the challenge that opens their group.
        if (!isChallengeFinished && isUserInChallenge && !temp.contains(joinedDivider)) {
          divider = joinedDivider;
        } else if (!isChallengeFinished && !isUserInChallenge && !temp.contains(availableDivider)) {
            divider = availableDivider;
        } else if(isChallengeFinished && !temp.contains(finishedDivider)) {
          divider = finishedDivider;
        }
        if (divider != null) {
          temp.add(divider == joinedDivider ? startIndex : temp.size(), divider);
        }
        // The header decision runs again for each challenge with the flags so far, so the last
        // challenge decides; with no challenges the header is not touched. The header is removed
        // when user-created challenges are off or the header was closed; otherwise it is added if
        // createAlwaysOn is set or no org challenge has been counted, and removed if one has.
        if (!page.userCreatedChallenges || page.createHeaderClosed) {
          page.removeCreateHeader();
        } else if(page.userCreatedChallenges) {
          if(page.createAlwaysOn) {
            page.addCreateHeader();
          } else {
            if(hasOrgChallenges && !hasNonOrgChallenges) {
              page.removeCreateHeader();
            } else if(hasNonOrgChallenges && hasOrgChallenges) {
              page.removeCreateHeader();
            } else if (!hasOrgChallenges && hasNonOrgChallenges) {
              page.addCreateHeader();
            } else if (!hasOrgChallenges && !hasNonOrgChallenges) {
              page.addCreateHeader();
            }
          }
        }
        temp.add(challenge);
      }
    }
    // Clearing first means an empty temp leaves an empty list instead of the old contents.
    items.clear();
    if (temp.size() > 0)
      super.replaceItems(temp);
  }

}

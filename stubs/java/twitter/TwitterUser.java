// Stand-in for Twitter Kit's user model (com.twitter.sdk.android.core.models.User), which no served
// package provides; the app's code names it twitter.TwitterUser. Only the fields the app reads.
package twitter;

import com.google.gson.annotations.SerializedName;

public class TwitterUser {
    @SerializedName("id")
    public long id;

    @SerializedName("id_str")
    public String idStr;

    @SerializedName("screen_name")
    public String screenName;
}

// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which no served package provides.
package com.twitter.sdk.android.core.services;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import twitter.TwitterUser;

public interface AccountService {
    @GET("/1.1/account/verify_credentials.json")
    Call<TwitterUser> verifyCredentials(@Query("include_entities") Boolean includeEntities,
                                        @Query("skip_status") Boolean skipStatus,
                                        @Query("include_email") Boolean includeEmail);
}

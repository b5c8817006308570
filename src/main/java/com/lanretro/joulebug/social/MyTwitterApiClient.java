/*
 * Twitter API client tied to one session that builds TwitterConnector's followers-list
 * CustomService through the SDK's getService.
 */
package com.lanretro.joulebug.social;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

class MyTwitterApiClient extends TwitterApiClient {

    public MyTwitterApiClient(TwitterSession session) {
        super(session);
    }

    public TwitterConnector.CustomService getCustomService() {
        return getService(TwitterConnector.CustomService.class);
    }
}

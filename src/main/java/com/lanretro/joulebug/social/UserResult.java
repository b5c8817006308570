package com.lanretro.joulebug.social;

import twitter.TwitterUser;

/**
 * Response body of the followers-list call; TwitterConnector reads only its users array.
 */
class UserResult {
  public TwitterUser[] users;
}

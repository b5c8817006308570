/*
 * Callback that receives a response's HTTP status code and its okhttp headers.
 */
package com.lanretro.joulebug.social;

import okhttp3.Headers;

public interface ResponseHeaderListener {
	public void onHeaderComplete(int responseCode, Headers headers);
}

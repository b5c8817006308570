// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
package com.google.android.gms.common.api;

public final class Api<O> {
}

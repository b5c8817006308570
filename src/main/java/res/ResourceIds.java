/*
 * Holds one drawable resource id from the generated R class as a public constant.
 */
package res;

import com.lanretro.joulebug.R;

public final class ResourceIds {
	public static final int resourceId = R.drawable.ic_remove_circle_black_24dp;
}

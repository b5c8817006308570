/*
 * Parses a server error response and, when its meta block reports error code 4, shows an
 * invalid-password dialog with the server's own message. handleResponse parses on the caller's
 * thread and posts only the dialog work to the activity's UI thread, where the single OK button
 * just dismisses it.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Response;

import app.main.AppState;
import app.main.AppUtils;
import util.StringUtils;

public class ErrorDialogHandler {

	public static void handleResponse(int code, String response, Activity activity) {
		// Only these three codes, with a non-empty body that contains "meta", are parsed; any
		// other response is ignored and no dialog appears.
		if ((code == 383 || code == 5000
				|| code == 5839) && StringUtils.isNotEmpty(response) && response
				.contains("meta")) {
			Response.Meta meta = ((Response) AppUtils
					.parseJson(Response.class, response, true)).meta;
			// Other meta error codes fall through silently.
			if (meta.errorCode == 4) {
				String message = meta.message;
				DialogInterface.OnClickListener noThanksListener = ErrorDialogHandler::dismissDialog;
				activity.runOnUiThread(
						() -> showInvalidPasswordDialog(activity, message, noThanksListener));
			}
		}
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private static void showInvalidPasswordDialog(Activity activity, String message,
			DialogInterface.OnClickListener noThanksListener) {
		DialogHelper.showDialogWithPositive(activity, AppState.getString(R.string.invalid_password, activity),
				message, AppState.getString(R.string.ok, activity), noThanksListener, null);
	}
}

/*
 * Shows a short success toast built from string resources around an action and a verb, posted to
 * the activity's UI thread so callers on any thread can use it.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.lanretro.joulebug.R;

import app.main.AppState;

public class ToastHelper {
    private final Activity activity;

    public ToastHelper(Activity activity) {
        this.activity = activity;
    }

    private void makeToast(String action, String actionVerb) {
        // The pieces are joined with no added spaces, in the order your, action, was, verb,
        // successfully, so any spacing must come from the resources or the arguments.
        Toast.makeText(activity,
                AppState.getString(R.string.your, activity) +
                        action + AppState.getString(R.string.was, activity) +
                        actionVerb + AppState.getString(R.string.successfully, activity),
                Toast.LENGTH_SHORT
        ).show();
    }

    public void showSuccessToast(String action, String actionVerb) {
        activity.runOnUiThread(() -> makeToast(action, actionVerb));
    }
}

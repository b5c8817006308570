/*
 * Sends HTTP requests through one certificate-pinned OkHttp client, each on its own new background
 * thread, and reports results to a RequestCallback. The public methods pass requests to
 * enqueueRequest, enqueueDelete or fetchAsync, which start threads running runRequest, runDelete
 * or runSimpleGet. activeRequests, keyed by request type, keeps a second request of the same type
 * from starting while one runs, and lets cancelAll disable them. Failures in runRequest can open
 * at most one error dialog at a time: dialogOpen and pendingResponses, guarded by this object's
 * monitor, hold later failures until the user picks Retry or Cancel. A server meta error code of 7
 * or 10 leads to sign-out instead.
 */
package api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.LegacyResponse;
import com.lanretro.joulebug.data.Response;
import com.google.gson.Gson;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * WebClient provides a concrete class for handling asynchronous requests to the server. Requests
 * use the OkHttp package and are executed in their own
 * thread.
 */
public class WebClient {
    /**
     * Request types that, together with a status in retryableCodes, skip the error dialog:
     * runRequest and runDelete hand the response straight to the callback's onError. Lookup uses
     * List.contains, so an id listed twice behaves the same as one listed once.
     */
    private static final List<Integer> retryableIds = new ArrayList<Integer>() {{
        add(2000);
        add(92948);
        add(25091);
        add(5839);
        add(5000);
        add(383);
        add(3);
        add(5000);
        add(1213);
        add(670);
        add(3593);
    }};

    /**
     * HTTP 400, 401 and 409, the only statuses that send a retryableIds request directly to
     * onError.
     */
    private static final List<Integer> retryableCodes = new ArrayList<Integer>() {
        {
            add(HttpURLConnection.HTTP_BAD_REQUEST);
            add(HttpURLConnection.HTTP_UNAUTHORIZED);
            add(HttpURLConnection.HTTP_CONFLICT);
        }};
    // Requests that are never tracked as active, so they may run more than once at a time
    private static final List<Integer> singleRequestIds = Collections.singletonList(583);
    /**
     * Keyed by request type, so at most one tracked request per type is in flight. The builder is
     * stored as the value so cancelAll can disable it. runRequest and runDelete remove the entry
     * in their finally blocks.
     */
    private final ConcurrentHashMap<Integer, MultipartRequestBuilder> activeRequests = new ConcurrentHashMap<>(8);
    /**
     * Built once in the constructor and shared by every worker thread.
     */
    private OkHttpClient client;
    /**
     * Set by logOut and dismissed when a request of type 645 reaches handleErrorResponse.
     */
    private ProgressDialog progressDialog;
    /**
     * True from handleErrorResponse until a dialog button handler clears it. volatile because
     * onSignOutClicked and onSignOutCancelClicked write it without holding the monitor.
     */
    private volatile boolean dialogOpen = false;
    /**
     * Failures that arrived while a dialog was open. They are added under synchronized(this) in
     * runRequest and drained by the synchronized onRetryClicked and onCancelClicked.
     */
    private LinkedList<PendingResponse> pendingResponses = new LinkedList<>();

    /**
     * Instantiates a new WebClient that has a timeout interval in seconds
     *
     * @param timeoutIntervalSeconds
     * 		the timeout interval seconds
     */
    public WebClient(int timeoutIntervalSeconds) {
        // CertificatePinner takes a host pattern rather than a URL, so the scheme is split off and
        // element 1, the text after "://", is used.
        String[] urlParts = "https://app.server.example/".split("://");
        // Calls to that host succeed only if the server's certificate chain has a public key
        // matching one of these SHA-256 pins. A mismatch makes execute() throw, which lands in the
        // catch block of the run methods.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add(urlParts[1],
                     "sha256/qUhl23l9S9PusGLZ4jjVCDp/8f3dmux8nrC6fIJiVbk=",
                     "sha256/8Rw90Ej3Ttt8RRkrg+WYDS9n7IS03bk5bjP/UXPtaY8=",
                     "sha256/Ko8tivDrEjiY90yGasP6ZpBU4jwXvHqVvQI0GS3GNdA=",
                     "sha256/cMzxBK18CYwBUk4F3vruW3hVVJg6/sVlkRvuDVS6MEs=",
                     "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
                     "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                     "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                     "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                     "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=")
                .build();
        // The same seconds value is used for both the connect and the read timeout. No write
        // timeout is set here.
        client = new OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(timeoutIntervalSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutIntervalSeconds, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Instantiates a new WebClient that has a default timeout interval of 30 seconds
     */
    public WebClient() {
        this(30);
    }

    /**
     * Show error dialog.
     *
     * @param exceptionMessage
     * 		the exception
     * @param activity
     * 		the activity
     * @param positiveClickListener
     * 		the positive click listener
     * @param negativeClickListener
     * 		the negative click listener
     */
    private static void showErrorDialog(String exceptionMessage,
    		Activity activity,
    		int responseCode,
    		final DialogInterface.OnClickListener positiveClickListener,
    		final DialogInterface.OnClickListener negativeClickListener,
    		String errorBody) {

        // Checks run in order and the first match wins. exceptionMessage must be non-null, since
        // contains is called on it directly. Example: a status of 503 with an empty message
        // matches here and shows the server-timeout dialog with Retry.
        if(exceptionMessage.contains("503") || exceptionMessage.contains(AppState.getString(R.string.socket_timeout_exception, activity)) || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
        	DialogHelper.showDialogWithPositive(activity,
                    AppState.getString(R.string.server_communication_error, activity),
                    AppState.getString(R.string.server_timeout, activity),
                    "Retry",
                    positiveClickListener,
                    negativeClickListener);
        	return;
        }

        // A 404 in the text, a host-lookup failure message or a 404 status shows the
        // could-not-connect dialog with Retry.
        if(exceptionMessage.contains("404") || exceptionMessage.contains(AppState.getString(R.string.unknown_host_exception, activity)) || exceptionMessage.contains(AppState.getString(R.string.unable_to_resolve_host, activity)) || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
            DialogHelper.showDialogWithPositive(activity,
                    AppState.getString(R.string.could_not_connect, activity),
                    AppState.getString(R.string.we_could_not_phone_home, activity),
                    "Retry",
                    positiveClickListener,
                    negativeClickListener);
        	return;
        }

        // A parsed message replaces the retry dialog and offers only the cancel path. When the
        // body has no meta message or does not parse, the connection dialog with Retry is shown.
        if(StringUtils.isNotEmpty(errorBody) && !errorBody.contains("Empty response (WebClient may have had problems reading server response).")) {
            try {
                // A malformed body makes Gson throw. The exception is logged and recorded below,
                // and control falls through to the could-not-connect dialog.
                LegacyResponse messageResponse = new Gson().fromJson(errorBody, LegacyResponse.class);
                if(messageResponse != null && messageResponse.meta != null && StringUtils.isNotEmpty(messageResponse.meta.message)) {
                    String title = AppState.getString(R.string.server_communication_error, activity);

                    // This compares the code inside the body's meta block, not the HTTP status, so
                    // a 403 there changes only the title.
                    if(messageResponse.meta.code == HttpURLConnection.HTTP_FORBIDDEN) {
                        title = AppState.getString(R.string.serverErrors_forbidden, activity);
                    }
                    DialogHelper.showDialogWithPositive(activity,
                            title,
                            messageResponse.meta.message,
                            null,
                            negativeClickListener,
                            null);
                    return;
                }
            } catch (Exception ex) {
                AppState.logDebugMessage("WebClient", "Problem parsing error response from server ");
                AppState.recordException(ex);
            }
            // Reached when the body parsed but had no meta message, or when parsing threw.
            DialogHelper.showDialogWithPositive(activity,
                    AppState.getString(R.string.could_not_connect, activity),
                    AppState.getString(R.string.we_could_not_phone_home, activity),
                    "Retry",
                    positiveClickListener,
                    negativeClickListener);

        } else {
            //A certificate failure is treated as the app needing an update
            if(exceptionMessage.contains(AppState.getString(R.string.ssl_certificate_exception, activity))) {
                DialogHelper.showDialogWithPositive(activity,
                        AppState.getString(R.string.app_update_required, activity),
                        AppState.getString(R.string.please_update_app, activity),
                        null,
                        negativeClickListener,
                        null);
            } else {

                // Example: runRequest's catch always passes the fixed "Empty response" body. An
                // exception whose message matches neither of the first two checks therefore
                // arrives in this else branch and gets the update or could-not-connect dialog.
                DialogHelper.showDialogWithPositive(activity,
                        AppState.getString(R.string.could_not_connect, activity),
                        AppState.getString(R.string.we_could_not_phone_home, activity),
                        "Retry",
                        positiveClickListener,
                        negativeClickListener);
            }
        }
	}

    /**
     * Requests a server logout through the app's request manager, shows a "logging out" progress
     * dialog kept in progressDialog, and clears a shared-preferences credential cache file.
     */
    private void logOut(Activity activity) {
        AppState.getRequestManager().postWithCallback(ApiRequests.logout(),
                activity,
                AppUtils.createLogoutCallback(null, activity));

        // showServerMessage does nothing while dialogTitle equals the server-error title.
        // Resetting it lets a later server message appear.
        DialogHelper.dialogTitle = "";

        progressDialog = DialogHelper.showProgressDialog(AppState.getString(R.string.logging_out, activity), activity);

        // apply() clears the file asynchronously. The null check covers any case where
        // getSharedPreferences returns nothing.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            sharedPreferences.edit().clear().apply();
        }
    }

    /**
     * Decides how a failed request reaches the user. It is either passed straight to the listener
     * or shown as a dialog whose buttons later retry, cancel or sign out. runRequest calls it
     * while holding this object's monitor.
     */
    private void handleErrorResponse(final MultipartRequestBuilder request,
    		final String errorBody,
    		String exceptionMessage,
    		final int responseCode,
    		final Activity activity,
    		final RequestCallback listener,
    		final HttpMethod method,
    		final boolean usesBuilder) {
        // Type 583, also the only entry in singleRequestIds, never gets a dialog. The error goes
        // to the listener and dialogOpen stays unchanged.
        if(request.getRequestType() == 583) {
            listener.onError(request.getRequestType(), errorBody, exceptionMessage);
            return;
        }

        // When a 645 request fails, the progress dialog left by logOut is closed.
        if(request.getRequestType() == 645) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // Set before the dialog is posted, so other worker threads that fail meanwhile queue into
        // pendingResponses instead of opening a second dialog.
        dialogOpen = true;
        final int requestId = request.getRequestType();
        final String theErrorBody = errorBody;
        final String theMessage = exceptionMessage;
        final Response errorResponse;

        // Tries the body first, then the message, and parses only text that starts with "{" and
        // contains "meta". This keeps text such as the fixed "Empty response" body from being
        // parsed. Example: body "" and message "Not Found" give a null errorResponse.
        if(StringUtils.isNotEmpty(errorBody) && errorBody.trim().startsWith("{") && errorBody.contains("meta")){
            errorResponse = AppUtils.parseJson(Response.class, errorBody, true);
        } else if(StringUtils.isNotEmpty(exceptionMessage) && exceptionMessage.trim().startsWith("{") && exceptionMessage.contains("meta")) {
            errorResponse = AppUtils.parseJson(Response.class, exceptionMessage, true);
        } else {
            errorResponse = null;
        }

        // Retry re-enqueues the same request with its method, builder flag and listener. Cancel
        // reports the original body and message to the listener. The values are captured in finals
        // because the lambdas run later on the UI thread.
        final DialogInterface.OnClickListener positiveClickListener = (dialog, which) -> onRetryClicked(request, activity, method, usesBuilder, listener, dialog, which);
        final DialogInterface.OnClickListener negativeClickListener = (dialog, which) -> onCancelClicked(listener, requestId, theErrorBody, theMessage, activity, dialog, which);

        // These server error codes force the user to sign out
        if (errorResponse != null
                && errorResponse.meta != null
                && (errorResponse.meta.errorCode == 7
                || errorResponse.meta.errorCode == 10)) {

            // Both buttons of the sign-out message end in logOut.
            final DialogInterface.OnClickListener positiveClickListener2 = (dialog, which) -> onSignOutClicked(activity, dialog, which);
            final DialogInterface.OnClickListener negativeClickListener2 = (dialog, which) -> onSignOutCancelClicked(activity, dialog, which);

            // This method runs on a worker thread, and Android dialogs must be created on the UI
            // thread, so the dialog work is posted with runOnUiThread.
            activity.runOnUiThread(() -> showServerMessage(activity, errorResponse, positiveClickListener2, negativeClickListener2));
        } else {
            activity.runOnUiThread(() -> showErrorDialog(theMessage,
										        		activity,
										        		responseCode,
										        		positiveClickListener,
										        		negativeClickListener,
										        		theErrorBody));
        }
    }

    /**
     * Builds the request and executes it synchronously on the calling thread; the caller must
     * close the returned response. POST and PUT get a body: the multipart builder when usesBuilder
     * is true, otherwise the part's name sent with the part's media type. Any other method adds no
     * body, so Request.Builder's default GET is sent.
     */
    private okhttp3.Response executeRequest(HttpMethod method, boolean usesBuilder, MultipartRequestBuilder multipartRequest) throws IOException {
        Request.Builder builder = new Request.Builder();
        if(method == HttpMethod.POST) {
            if(usesBuilder) {
                builder.post(multipartRequest.getBuilder().build());
            } else {
                builder.post(RequestBody.create(multipartRequest.getPart().getMediaType(),
                        multipartRequest.getPart().getName()));
            }
        } else if(method == HttpMethod.PUT) {
            if(usesBuilder) {
                builder.put(multipartRequest.getBuilder().build());
            } else {
                builder.put(RequestBody.create(multipartRequest.getPart().getMediaType(), multipartRequest.getPart().getName()));
            }
        }

        // Every request from this method carries the Accept-Language value from AppUtils.
        Request request = builder.url(multipartRequest.getUrl()).addHeader("Accept-Language",
                AppUtils.getAcceptLanguage()).build();
        return client.newCall(request).execute();
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older versions check isFinishing alone. A
     * null activity counts as not alive.
     */
    private boolean isActivityAlive(Activity activity) {
        if(activity != null) {
            if(Build.VERSION.SDK_INT >= 17) {
                return !activity.isFinishing() && !activity.isDestroyed();
            }

            return !activity.isFinishing();
        }

        return false;
    }

    /**
     * Returns silently for a null or disabled request, a null activity, or a type that already has
     * a tracked request. Example: two post calls for type 5000 in quick succession start only one
     * thread; the key frees up when that thread's finally runs. Types in singleRequestIds are
     * never stored, so they are never blocked.
     */
    private void enqueueRequest(final MultipartRequestBuilder multipartRequest, final Activity activity, final HttpMethod method, final boolean usesBuilder, final RequestCallback listener) {
        if(multipartRequest == null || !multipartRequest.isEnabled() || activity == null || activeRequests.containsKey(multipartRequest.getRequestType())) {
            return;
        }

        if(!singleRequestIds.contains(multipartRequest.getRequestType())) {
            activeRequests.put(multipartRequest.getRequestType(), multipartRequest);
        }

        // No thread pool is used; each request gets a fresh Thread.
        new Thread( () -> runRequest(multipartRequest, method, listener, activity, usesBuilder)).start();
    }

    /**
     * Not gated or tracked in activeRequests. runSimpleGet still checks isEnabled, so disabling
     * the builder suppresses its success and status callbacks.
     */
    private void fetchAsync(final MultipartRequestBuilder multipartRequest, final RequestCallback listener) {
        new Thread(() -> runSimpleGet(multipartRequest, listener)).start();
    }

    /**
     * Same gating and tracking as enqueueRequest. The two flags are passed on to runDelete to
     * choose the request body.
     */
    private void enqueueDelete(final MultipartRequestBuilder multipartRequest,
			final Activity activity,
			final boolean usesBuilder,
			final boolean multipart,
			final RequestCallback listener) {

    	if(multipartRequest == null || !multipartRequest.isEnabled() || activity == null || activeRequests.containsKey(multipartRequest.getRequestType())) {
            return;
        }

        if(!singleRequestIds.contains(multipartRequest.getRequestType())) {
            activeRequests.put(multipartRequest.getRequestType(), multipartRequest);
        }

        new Thread( () -> runDelete(multipartRequest, usesBuilder, listener, activity, multipart)).start();

	}

    /**
     * Worker body for POST, PUT and GET. It executes the call, sends a 200 to onComplete, and
     * routes any other status or exception through the dialog and queue logic. The activeRequests
     * entry is always released in finally.
     */
    private void runRequest(final MultipartRequestBuilder multipartRequest, final HttpMethod method, final RequestCallback listener, final Activity activity, final boolean usesBuilder) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        okhttp3.Response response = null;
        final String logPrefix = "ID: " + multipartRequest.getRequestType() + "\t" + method;
        AppState.logDebugMessage("WebClient", logPrefix + " URL: " + multipartRequest.getUrl());

        // When listener is null, the activity itself must implement RequestCallback for this cast
        // to succeed.
        RequestCallback callback = listener != null ? listener : (RequestCallback) activity;

        try {
            response = executeRequest(method, usesBuilder, multipartRequest);

            AppState.logDebugMessage("WebClient", logPrefix + " StatusCode: " + response.code());

            // cancelAll disables the builder. A response that arrives afterwards is dropped with
            // no callback, though finally still removes the entry.
            if(!multipartRequest.isEnabled()) {
                return;
            }

            // Only 200 counts as success; a 201 or 204 takes the error path.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String responseBody = response.body().string();
                callback.onComplete(multipartRequest.getRequestType(), responseBody);
            } else if(retryableIds.contains(multipartRequest.getRequestType()) && retryableCodes.contains(response.code())) {
                callback.onError(multipartRequest.getRequestType(), response.body().string(), response.message());
            } else {
                AppState.logDebugMessage("WebClient", "Error with: " + logPrefix + " Error Code:" + response.code());
                String errorBody = response.body().string();
                // Holding the monitor makes the dialogOpen check, and then the dialog opening or
                // the queue add, one step relative to other workers and the Retry/Cancel handlers.
                // Three outcomes: no dialog open shows one; a dialog open queues the failure; a
                // finishing or dead activity gets onError directly.
                synchronized (this) {
                    if(!activity.isFinishing() && !dialogOpen && isActivityAlive(activity)) {
                        handleErrorResponse(multipartRequest, errorBody, response.message(), response.code(), activity, callback, method, usesBuilder);
                    } else if(multipartRequest.isEnabled() && !activity.isFinishing() && dialogOpen) {
                        pendingResponses.add(new PendingResponse(multipartRequest, errorBody, response.message(), response.code(), activity, callback, method, usesBuilder));
                    } else {
                        callback.onError(multipartRequest.getRequestType(), errorBody, response.message());
                    }
                }
            }
        } catch (Exception e) {
            AppState.logDebugMessage("WebClient", "Error with: " + logPrefix + " Error Code: EXCEPTION:" + (e != null ? e.getMessage() : " no exception message"));
            // This fixed text marks a failure with no readable server response. showErrorDialog
            // looks for this exact text to skip parsing the body.
            final String errorBody = "Empty response (WebClient may have had problems reading server response).";
            String exceptionMessage = e.getMessage();

            // A null message becomes "" because showErrorDialog calls contains on it.
            if(exceptionMessage == null) {
                exceptionMessage = "";
            }

            synchronized (this) {
                if(multipartRequest.isEnabled() && !activity.isFinishing() && !dialogOpen && isActivityAlive(activity)) {
                    // A status of 0 means no HTTP status was received, so showErrorDialog relies
                    // on the message text alone.
                    handleErrorResponse(multipartRequest, errorBody, exceptionMessage, 0, activity, callback, method, usesBuilder);
                } else if(multipartRequest.isEnabled() && !activity.isFinishing() && dialogOpen)  {
                    pendingResponses.add(new PendingResponse(multipartRequest, errorBody, exceptionMessage, 0, activity, callback, method, usesBuilder));
                } else {
                    // Unlike the dialog path, this passes e.getMessage() unchanged, which may be
                    // null.
                    callback.onError(multipartRequest.getRequestType(), errorBody, e.getMessage());

                }
            }
        } finally {
            // Closing releases the connection on paths that never read the body. Reading it with
            // string() already closes it.
            if(response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e) {
                    AppState.recordException(e);
                }
            }

            // Removal happens in finally so that a later request of the same type, including a
            // retry, is not blocked after an exception.
            activeRequests.remove(multipartRequest.getRequestType());
        }
    }

    /**
     * Plain GET with no dialogs, queueing or activeRequests tracking. The listener must be
     * non-null. A non-200 status goes to onError when the builder is enabled. An exception reports
     * onError even if the builder was disabled.
     */
    private void runSimpleGet(final MultipartRequestBuilder multipartRequest, final RequestCallback listener) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        okhttp3.Response response = null;
        final String logPrefix = "ID: " + multipartRequest.getRequestType() + "\t";
        AppState.logDebugMessage("WebClient", logPrefix + " URL: " + multipartRequest.getUrl());

        try {
            Request request = new Request.Builder()
                    .url(multipartRequest.getUrl())
                    .addHeader("Accept-Language", AppUtils.getAcceptLanguage())
                    .build();

            response = client.newCall(request).execute();
            AppState.logDebugMessage("WebClient", logPrefix + " StatusCode: " + response.code());

            if (multipartRequest.isEnabled()) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String responseBody = response.body().string();
                    listener.onComplete(multipartRequest.getRequestType(), responseBody);
                } else {
                    listener.onError(multipartRequest.getRequestType(), response.body().string(), response.message());
                }
            }
        } catch (Exception e) {
            AppState.logDebugMessage("WebClient", "Error with: " + logPrefix + " Error Code: EXCEPTION");
            final String errorBody = "Empty response (WebClient may have had problems reading server response).";
            listener.onError(multipartRequest.getRequestType(), errorBody, e.getMessage());
        } finally {
            if(response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e) {
                    AppState.recordException(e);
                }
            }
        }
    }

    /**
     * DELETE worker. It reports 200 responses to onComplete and everything else to onError, with
     * no dialog. The log labels the call ", GET" when usesBuilder is false, because no method is
     * then set and Request.Builder sends its default GET.
     */
    private void runDelete(final MultipartRequestBuilder multipartRequest, final boolean usesBuilder, final RequestCallback listener, final Activity activity, final boolean multipart) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        okhttp3.Response response = null;
        final String logPrefix = "ID: " + multipartRequest.getRequestType() + "\t" + (usesBuilder ? "DELETE" : ", GET");
        AppState.logDebugMessage("WebClient", logPrefix + " URL: " + multipartRequest.getUrl());

        RequestCallback callback = listener != null ? listener : (RequestCallback) activity;

        try {
            Request.Builder builder = new Request.Builder();

            // With usesBuilder true, the body is the multipart builder when multipart is true,
            // otherwise the part's name with its media type.
            if (usesBuilder) {
                if (multipart) {
                    builder.delete(multipartRequest.getBuilder().build());
                } else {
                    builder.delete(RequestBody.create(multipartRequest.getPart().getMediaType(), multipartRequest.getPart().getName()));
                }
            }

            Request request = builder
                    .url(multipartRequest.getUrl())
                    .addHeader("Accept-Language", AppUtils.getAcceptLanguage())
                    .build();

            response = client.newCall(request).execute();
            AppState.logDebugMessage("WebClient", logPrefix + " StatusCode: " + response.code());

            // A 200 response goes to onComplete, and any other response or exception is
            // reported to the callback as an error.
            if (multipartRequest.isEnabled()) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    ResponseBody responseBody = response.body();

                    // A 200 with a null body produces no callback.
                    if(responseBody != null) {
                        String responseString = responseBody.string();
                        callback.onComplete(multipartRequest.getRequestType(), responseString);
                    }
                } else if (retryableIds.contains(multipartRequest.getRequestType()) && retryableCodes.contains(response.code())) {
                    if(response.body() != null) {
                        callback.onError(multipartRequest.getRequestType(), response.body().string(), response.message());
                    }
                } else if (response.body() != null) {
                    callback.onError(multipartRequest.getRequestType(), response.body().string(), response.message());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions here never open a dialog; a disabled request gets no callback at all.
            if (multipartRequest.isEnabled()) {
                callback.onError(multipartRequest.getRequestType(), "Empty response (WebClient may have had problems reading server response).", e.getMessage());
            }
        } finally {
            if(response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (Exception e) {
                    AppState.recordException(e);
                }
            }

            activeRequests.remove(multipartRequest.getRequestType());
        }
    }

    /**
     * Send a post request to the server for the passed in request builder
     *
     * @param builder
     * 		the request to send
     * @param activity
     * 		the activity making the request
     */
    public void post(final MultipartRequestBuilder builder, final Activity activity) {
        enqueueRequest(builder, activity, HttpMethod.POST, true, null);
    }

    /**
     * Send a post request to the server for the passed in request builder
     *
     * @param builder
     * 		the request to send
     * @param activity
     * 		the activity making the request
     * @param listener
     * 		callback for notifying listener of the response
     */
    public void postWithCallback(final MultipartRequestBuilder builder, final Activity activity, RequestCallback listener) {
        enqueueRequest(builder, activity, HttpMethod.POST, true, listener);
    }

    /**
     * Send a post request to the server for the passed in request builder
     * on the calling thread, ignoring the response and any I/O failure
     *
     * @param builder
     * 		the request to send
     */
    public void postQuietly(final MultipartRequestBuilder builder) {
        // Runs on the calling thread and bypasses activeRequests and the isEnabled check. On
        // Android, a call from the main thread throws NetworkOnMainThreadException, which is not
        // an IOException and so is not caught here.
        try {
            executeRequest(HttpMethod.POST, true, builder);
        } catch (IOException e) {
        }
    }

    /**
     * Send a post request to the server for the passed in request builder that is not using okhttp multipart
     *
     * @param builder
     * 		the request to send
     * @param activity
     * 		the activity making the request
     */
    public void postForm(final MultipartRequestBuilder builder, final Activity activity) {
        // usesBuilder is false, so executeRequest sends the part's name with the part's media type
        // instead of the multipart body.
        enqueueRequest(builder, activity, HttpMethod.POST, false, null);
    }

    /**
     * Send a put request to the server for the passed in request builder
     *
     * @param builder
     * 		the request to send
     * @param activity
     * 		the activity making the request
     */
    public void put(final MultipartRequestBuilder builder, final Activity activity) {
        enqueueRequest(builder, activity, HttpMethod.PUT, true, null);
    }

    /**
     * Cancel all requests.
     */
    public void cancelAll() {
        // Only marks each tracked builder as disabled; OkHttp calls are not aborted. In-flight
        // requests run to completion, and the isEnabled checks in the run methods drop their
        // results. Iterating the ConcurrentHashMap key view while workers remove entries does not
        // throw. Entries leave the map only through each worker's finally.
        if (!activeRequests.isEmpty()) {
            Set<Integer> keys = activeRequests.keySet();

            for(int key : keys) {
                MultipartRequestBuilder request = activeRequests.get(key);

                if(request != null) {
                    request.setEnabled(false);
                }
            }

            List<Integer> canceled = new ArrayList<>(keys);
            AppState.logDebugMessage("WebClient", "Canceled requests: " + canceled.toString());
        }
    }

    /**
     * Method for sending a DELETE request to the server.
     *
     * @param builder
     * 		the builder
     * @param activity
     * 		the activity
     * @param listener
     * 		the listener
     */
    public void delete(final MultipartRequestBuilder builder, final Activity activity, final RequestCallback listener) {
        // Both flags are true, so the DELETE carries the multipart builder body.
        enqueueDelete(builder, activity, true, true, listener);
    }

    /**
     * Sends a GET request to the server.
     *
     * @param builder
     * 		the builder
     * @param activity
     * 		the activity
     */
    public void get(final MultipartRequestBuilder builder, final Activity activity) {
        // executeRequest adds no body for GET. With a null listener, the activity must implement
        // RequestCallback.
        enqueueRequest(builder, activity, HttpMethod.GET, false, null);
    }

    /**
     * Send a get request to the server for the passed in request builder
     *
     * @param builder
     * 		the request to send
     * @param activity
     * 		the activity making the request
     * @param listener
     * 		callback for notifying listener of the response
     */
    public void getWithCallback(final MultipartRequestBuilder builder, final Activity activity, RequestCallback listener) {
        enqueueRequest(builder, activity, HttpMethod.GET, false, listener);
    }

    /**
     * Fetch in background.
     *
     * @param listener
     * 		the listener
     * @param builder
     * 		the builder
     */
    public void getInBackground(RequestCallback listener, final MultipartRequestBuilder builder) {
        // Runs through runSimpleGet, so the listener must be non-null and no dialog is ever shown.
        fetchAsync(builder, listener);
    }

    /**
     * Sends a GET request on the calling thread and returns the response body.
     *
     * @param multipartRequest
     * 		the multipart request
     *
     * @return the response as a string, or an empty string on failure
     */
    public String getBody(final MultipartRequestBuilder multipartRequest) {
        // Runs synchronously on the caller's thread. A non-200 response still returns its body
        // text, and any exception, including a null body, yields "". string() closes the body
        // after reading.
        try {
            okhttp3.Response response = executeRequest(HttpMethod.GET, false, multipartRequest);
            ResponseBody body = response.body();

            return body.string();
        } catch(Exception ex) {
            return "";
        }
    }

    /**
     * Synchronized on the same monitor as runRequest's blocks, so no failure can be queued while
     * the list is drained. Re-enqueues the failed request and then every queued one.
     * enqueueRequest still skips any that are disabled or whose type is still tracked.
     */
    private synchronized void onRetryClicked(MultipartRequestBuilder request, Activity activity, HttpMethod method, boolean usesBuilder, RequestCallback listener, DialogInterface dialog, int which) {
        dialogOpen = false;
        dialog.dismiss();
        enqueueRequest(request, activity, method, usesBuilder, listener);

        if(pendingResponses != null && !pendingResponses.isEmpty()) {
            for(PendingResponse pendingResponse : pendingResponses) {
                enqueueRequest(pendingResponse.getRequest(), pendingResponse.getActivity(), pendingResponse.method, pendingResponse.isUsesBuilder(), pendingResponse.getListener());
            }

            pendingResponses.clear();
        }
    }

    /**
     * Reports every queued failure to its own listener with its stored body and message, then
     * reports the dialog's own request. Each listener must be non-null.
     */
    private synchronized void onCancelClicked(RequestCallback listener, int requestId, String body, String message, Activity activity, DialogInterface dialog, int which) {
        dialogOpen = false;
        dialog.dismiss();

        if(pendingResponses != null && !pendingResponses.isEmpty()) {
            for(PendingResponse pendingResponse : pendingResponses) {
                pendingResponse.getListener().onError(pendingResponse.getRequest().getRequestType(), pendingResponse.getBody(), pendingResponse.getMessage());
            }

            pendingResponses.clear();
        }

        listener.onError(requestId, body, message);

        // The activity must be a BaseActivity for this cast whenever a privacy policy is stored in
        // AppState.
        if(AppState.privacyPolicy != null) {
            DialogHelper.createPrivacyPolicyDialog((BaseActivity) activity,
                    AppState.privacyPolicy.policyMessage,
                    AppState.privacyPolicy.policyURL).show();
        }
    }

    /**
     * Not synchronized; dialogOpen is volatile, so the cleared flag is visible to worker threads.
     */
    private void onSignOutClicked(Activity activity, DialogInterface dialog, int which) {
        dialogOpen = false;
        dialog.dismiss();
        logOut(activity);
    }

    /**
     * Behaves the same as onSignOutClicked, so both buttons on the sign-out message log out.
     */
    private void onSignOutCancelClicked(Activity activity, DialogInterface dialog, int which) {
        dialogOpen = false;
        dialog.dismiss();
        logOut(activity);
    }

    /**
     * Shows the server's meta message with the server-error title. It is skipped while
     * DialogHelper.dialogTitle already holds that title, which logOut resets to "". The caller
     * must pass a response with a non-null meta.
     */
    private static void showServerMessage(Activity activity, Response response, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        if(!DialogHelper.dialogTitle.equals(AppState.getString(R.string.server_communication_error, activity))) {

            DialogHelper.showDialogWithPositive(activity,
                    AppState.getString(R.string.server_communication_error, activity),
                    response.meta.message,
                    "",
                    positiveClickListener,
                    negativeClickListener);
        }

    }

    private enum HttpMethod {
        POST,
        PUT,
        GET,
        DELETE
    }

    /**
     * Holds what a deferred failure needs to be either re-enqueued by onRetryClicked or reported
     * through onError by onCancelClicked.
     */
    private class PendingResponse {
        private MultipartRequestBuilder request;
        private String body;
        private String message;
        private Activity activity;
        private RequestCallback listener;
        private boolean usesBuilder;
        /**
         * No getter exists for this field; onRetryClicked reads it directly.
         */
        private HttpMethod method;

        public PendingResponse(MultipartRequestBuilder request, String body, String message, int statusCode, Activity activity, RequestCallback listener, HttpMethod method, boolean usesBuilder) {
            this.request = request;
            this.body = body;
            this.message = message;
            this.activity = activity;
            this.listener = listener;
            this.method = method;
            this.usesBuilder = usesBuilder;
        }

        public Activity getActivity() {
            return activity;
        }

        public String getMessage() {
            return message;
        }

        public RequestCallback getListener() {
            return listener;
        }

        public MultipartRequestBuilder getRequest() {
            return request;
        }

        public String getBody() {
            return body;
        }

        public boolean isUsesBuilder() {
            return usesBuilder;
        }
    }
}

/*
 * Reports a request's result: response code and body, plus an error message on failure.
 */
package api;

public interface RequestCallback {

    void onComplete(int code, String response);

    void onError(int code, String response, String message);

}

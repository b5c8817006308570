/*
 * Collects the parts, target URL and enabled flag for one multipart form request. Callers chain
 * the fluent setters, then read the builder, URL, request type and flag through the getters. The
 * OkHttp builder starts with an empty placeholder part, and text fields and files are appended to
 * it in call order. The URL starts as the static base URL and is replaced by appendUrl or setUrl.
 * Empty inputs never throw; they either skip the step or clear the enabled flag.
 */
package api;

import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import java.io.File;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import util.StringUtils;

public class MultipartRequestBuilder {

    /**
     * Parts are appended in call order: the placeholder first, then fields and files as the
     * methods are called.
     */
    private final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

    /**
     * Recorded here only and never added to the body; callers read it back through getPart.
     */
    private FormPart filePart;

    private final int requestType;

    private boolean enabled = true;

    private static final Headers EMPTY_HEADERS = Headers.of("Content-Disposition",
            "form-data; name=\"empty\"");

    private static final RequestBody EMPTY_BODY = RequestBody.create(
            MediaType.parse("plain/text"), "");

    /** The API's base URL; the app's setting "api.base.url" points it at another server. */
    public static String baseUrl = "https://app.service.example/";

    /**
     * Copied from baseUrl when the object is built, so a later change to baseUrl reaches this
     * request only through appendUrl.
     */
    private String url = baseUrl;

    public MultipartRequestBuilder(int requestType) {
        this.requestType = requestType;
        // The placeholder part means every body has at least one part, so OkHttp's build does not
        // reject it as empty.
        multipartBuilder
                .setType(MultipartBody.FORM)
                .addPart(EMPTY_HEADERS, EMPTY_BODY);
    }

    public MultipartRequestBuilder setPart(String name,
                                           String mediaString) {
        // A null or empty name leaves any earlier part in place, and a later valid call replaces
        // it.
        if (StringUtils.isNotEmpty(name)) {
            // A blank or missing media string gives a null media type rather than a parsed one.
            MediaType mediaType = StringUtils.hasText(mediaString)
                    ? MediaType.parse(mediaString)
                    : null;
            this.filePart = new FormPart(name, mediaType);
        }
        return this;
    }

    public MultipartRequestBuilder addFields(ArrayMap<String, String> fields,
                                             String mediaString) {
        for (int i = 0; i < fields.size(); i++) {
            String key = fields.keyAt(i);
            String value = fields.get(key);
            // Entries with a null or empty value are skipped and add no part.
            if (StringUtils.isNotEmpty(value)) {
                MediaType mediaType = null;
                if (StringUtils.hasText(mediaString)) {
                    mediaType = MediaType.parse(mediaString);
                }
                // The key goes into the header unescaped, so a key containing a quote changes the
                // header.
                multipartBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                        RequestBody.create(mediaType, value));
            }
        }
        return this;
    }

    // Resets to the base URL, then appends the given path segments.
    public MultipartRequestBuilder appendUrl(String... paths) {
        // A null or empty array keeps the current URL. For example, with baseUrl B,
        // appendUrl("users/", "42") gives B + "users/42", which discards any earlier setUrl.
        if (paths != null && paths.length != 0) {
            StringBuilder append = new StringBuilder();
            for (String path : paths) {
                append.append(path);
            }
            url = baseUrl;
            Log.e("URL>>>>>>>>>>>", baseUrl);
            url = url + append.toString();
        }
        return this;
    }

    public MultipartRequestBuilder addFile(File file) {
        // Null or missing files are skipped silently. Each added file uses the field name "files",
        // so repeated calls add repeated parts.
        if (file != null) {
            if (file.exists()) {
                multipartBuilder.addFormDataPart("files", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        }
        return this;
    }

    public MultipartBody.Builder getBuilder() {
        return multipartBuilder;
    }

    public FormPart getPart() {
        return filePart;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MultipartRequestBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public MultipartRequestBuilder setUrl(String url) {
        // An empty URL disables the request but keeps the previous URL.
        if (TextUtils.isEmpty(url)) {
            enabled = false;
        } else {
            this.url = url;
        }
        return this;
    }

    /**
     * Clears the flag if any value is null or empty. It never sets the flag back to true.
     */
    public MultipartRequestBuilder disableIfEmpty(String... values) {
        if (values != null && values.length != 0) {
            for (String value : values) {
                if (TextUtils.isEmpty(value)) {
                    setEnabled(false);
                    break;
                }
            }
        }
        return this;
    }

}

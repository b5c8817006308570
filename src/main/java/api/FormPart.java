/*
 * Holds the form field name and optional media type for one multipart part, as the request builder
 * records it for its file part.
 */
package api;

import okhttp3.MediaType;

public class FormPart {

    private String name;

    private MediaType mediaType;

    public FormPart(String name, MediaType mediaType) {
        setName(name);
        setMediaType(mediaType);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }
}

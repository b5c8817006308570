package util;

import android.util.Base64;

/**
 * The bytes of a signature; shown as unpadded base64url, as in a JWS compact serialization.
 */
public final class SignatureValue {

    private final byte[] bytes;

    private SignatureValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public static SignatureValue of(byte[] bytes) {
        return new SignatureValue(bytes.clone());
    }

    @Override
    public String toString() {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}

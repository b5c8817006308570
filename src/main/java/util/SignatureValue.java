/*
 * Wraps signature bytes in an object holding its own copy.
 */
package util;

/**
 * The bytes of a signature.
 */
public final class SignatureValue {

    private final byte[] bytes;

    private SignatureValue(byte[] bytes) {
        this.bytes = bytes;
    }

    public static SignatureValue of(byte[] bytes) {
        // Null bytes throw NullPointerException.
        return new SignatureValue(bytes.clone());
    }
}

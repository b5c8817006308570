package files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the whole file as text in the named charset.
     */
    public static String readToString(File file, String charsetName) throws IOException {
        // The whole file is read into memory at once. An unknown charset name throws an unchecked
        // exception from Charset.forName.
        return new String(Files.readAllBytes(file.toPath()), Charset.forName(charsetName));
    }
}

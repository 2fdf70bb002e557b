/*
 * Turns an argument that may name a classpath resource or a file into text. It tries the caller's
 * class loader first and the file system second, and logs at DEBUG what it read. Read failures
 * become a PumpoException.
 */
package cz.melranor.pn5.core.util;

import cz.melranor.pn5.PumpoException;
import cz.melranor.pn5.core.LogLevel;
import cz.melranor.pn5.core.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ResolutionUtils {

    private ResolutionUtils() {
    }

    /**
     * The content of the classpath resource (seen by the caller's class loader) or else of the
     * file that the argument names; an argument that names neither is the text itself.
     */
    public static String resolvePathOrString(Logger logger, Object caller, String pathOrString) {
        if (pathOrString == null || pathOrString.isBlank()) {
            // Null and blank input come back unchanged, and no lookup is tried.
            return pathOrString;
        }
        try {
            URL resource = caller.getClass().getClassLoader().getResource(pathOrString);
            Path file;
            if (resource == null) {
                file = Paths.get(pathOrString);
            } else if ("file".equals(resource.getProtocol())) {
                // A resource that lies on disk is read as a file, through the same regular-file
                // check as a plain path.
                file = Paths.get(resource.toURI());
            } else {
                try (InputStream in = resource.openStream()) {
                    logger.log(LogLevel.DEBUG, "Read resource {}", resource);
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            // A directory, or a path that does not exist, is taken as literal text.
            if (!Files.isRegularFile(file)) {
                return pathOrString;
            }
            logger.log(LogLevel.DEBUG, "Read file {}", file);
            return Files.readString(file);
        } catch (InvalidPathException e) {
            // A string that cannot form a path on this file system is returned as the text itself.
            return pathOrString;
        } catch (IOException | URISyntaxException e) {
            throw new PumpoException("Could not read " + pathOrString, e);
        }
    }
}

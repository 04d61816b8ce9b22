/*
 * Creates, without throwing, a java.nio NoSuchFileException naming the given file.
 */
package org.webrtc;

import java.nio.file.NoSuchFileException;

public final class NoSuchFileExceptionHelper {

    public static NoSuchFileException newNoSuchFileException(String file) {
        return new NoSuchFileException(file);
    }
}

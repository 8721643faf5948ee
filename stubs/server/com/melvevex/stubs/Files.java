// Part of the stand-in servers (see StandIns): reading their seed data.
package com.melvevex.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

final class Files {
    /** A file of the project (relative to the directory the JVM runs in, the project's root). */
    static String read(String path) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}

package com.velmevik.main.managers.library.base;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the library's loaders and parsed objects: saves a downloaded stream to a file.
 */
public abstract class LibraryBase {

    protected void copyStream(InputStream stream, String path) throws IOException {
        try (InputStream in = stream; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}

package cz.melranor.pn5.reporting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * One attachment stream handed to every reporter in turn. The content is read once; close() only
 * rewinds it for the next reporter, and closeForReal() closes the stream it wraps.
 */
public class InputStreamWrapper extends InputStream {

    private final InputStream delegate;
    private final ByteArrayInputStream content;

    public InputStreamWrapper(InputStream delegate) {
        this.delegate = delegate;
        try {
            this.content = new ByteArrayInputStream(delegate.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the attachment", e);
        }
    }

    @Override
    public int read() {
        return content.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return content.read(b, off, len);
    }

    @Override
    public int available() {
        return content.available();
    }

    @Override
    public void close() {
        content.reset();
    }

    public void closeForReal() throws IOException {
        delegate.close();
    }
}

package com.tridium.gradle.plugins.module.action;

import java.io.IOException;
import java.io.OutputStream;

import org.gradle.api.Action;
import org.gradle.api.UncheckedIOException;

/**
 * Writes fixed bytes to a stream, e.g. the content of a generated archive entry.
 */
public class WriteBytesAction implements Action<OutputStream> {
    public WriteBytesAction(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public void execute(OutputStream outputStream) {
        try {
            outputStream.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final byte[] bytes;
}

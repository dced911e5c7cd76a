/*
 * Static pass-through helpers, each forwarding its arguments unchanged to one java.nio.file.Files
 * call, one InputStream factory or one exception constructor, and returning that result. The
 * helpers share no state and need no call order; any IOException the library throws reaches the
 * caller.
 */
package org.webrtc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.input.UnsynchronizedByteArrayInputStream;

public final /* synthetic */ class RenderSynchronizer$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the number of bytes copied; without REPLACE_EXISTING in the options, Files.copy
     * fails when the target already exists.
     */
    public static /* synthetic */ long m(InputStream inputStream, Path path, CopyOption[] copyOptionArr) throws IOException {
        return Files.copy(inputStream, path, copyOptionArr);
    }

    public static /* synthetic */ long m(Path path, OutputStream outputStream) throws IOException {
        return Files.copy(path, outputStream);
    }

    public static /* synthetic */ BufferedReader m(Path path) throws IOException {
        return Files.newBufferedReader(path);
    }

    public static /* synthetic */ BufferedWriter m(Path path, Charset charset, OpenOption[] openOptionArr) throws IOException {
        return Files.newBufferedWriter(path, charset, openOptionArr);
    }

    public static /* synthetic */ BufferedWriter m(Path path, OpenOption[] openOptionArr) throws IOException {
        return Files.newBufferedWriter(path, openOptionArr);
    }

    /**
     * Returns a stream that reads no bytes, reached through the static factory that
     * UnsynchronizedByteArrayInputStream inherits.
     */
    public static /* synthetic */ InputStream m() {
        return UnsynchronizedByteArrayInputStream.nullInputStream();
    }

    /**
     * The result may be null when no installed detector recognises the file.
     */
    public static /* synthetic */ String m_3(Path path) throws IOException {
        return Files.probeContentType(path);
    }

    public static /* synthetic */ SeekableByteChannel m(Path path, Set set, FileAttribute[] fileAttributeArr) throws IOException {
        return Files.newByteChannel(path, set, fileAttributeArr);
    }

    public static /* synthetic */ DirectoryStream m(Path path, DirectoryStream.Filter filter) throws IOException {
        return Files.newDirectoryStream(path, filter);
    }

    /**
     * Only builds the exception; the caller must throw it.
     */
    public static /* synthetic */ NoSuchFileException m(String str) {
        return new NoSuchFileException(str);
    }

    /**
     * Each element is written as one line in UTF-8, followed by the platform line separator.
     */
    public static /* synthetic */ Path m(Path path, Iterable iterable, OpenOption[] openOptionArr) throws IOException {
        return Files.write(path, iterable, openOptionArr);
    }

    /**
     * Returns the starting path once the whole walk has finished.
     */
    public static /* synthetic */ Path m(Path path, FileVisitor fileVisitor) throws IOException {
        return Files.walkFileTree(path, fileVisitor);
    }

    /**
     * Reads the whole file into memory, decoding it as UTF-8.
     */
    public static /* synthetic */ List m_4(Path path) throws IOException {
        return Files.readAllLines(path);
    }
}

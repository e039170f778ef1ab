/*
 * The constructor connects the socket, checking the certificate's host for https. GET writes one
 * bare request. getInputStream reads the status line and headers, then returns the rest of the
 * stream, bounded by Content-Length when present. On a kept-alive connection each body must be
 * read to its end before the next GET, because the next answer follows on the same stream. Connect
 * and header errors come out as unchecked exceptions.
 */
package com.velmevik.main.speedtest.core.base;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * One persistent HTTP(S) connection over a plain socket, for speed test downloads and pings.
 * The URL is {@code http://host[:port]} or {@code https://host[:port]}.
 */
public class Connection {

    private final Socket socket;
    private final String host;

    public Connection(String url, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer) {
        URI uri = URI.create(url);
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        host = uri.getPort() > 0 ? uri.getHost() + ":" + port : uri.getHost();
        Socket created = null;
        try {
            // Created unconnected so that buffer sizes and timeouts apply before the connect. Zero
            // or negative values keep the system defaults.
            created = https ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (recvBuffer > 0) created.setReceiveBufferSize(recvBuffer);
            if (sendBuffer > 0) created.setSendBufferSize(sendBuffer);
            if (soTimeout > 0) created.setSoTimeout(soTimeout);
            created.setTcpNoDelay(true);
            // A negative connect timeout becomes 0, which waits without limit.
            created.connect(new InetSocketAddress(uri.getHost(), port), Math.max(connectTimeout, 0));
            // SSLParameters.setEndpointIdentificationAlgorithm is missing before API 24, so the
            // certificate's host name is checked here.
            if (https && !OkHostnameVerifier.INSTANCE.verify(uri.getHost(), ((SSLSocket) created).getSession())) {
                // SSLPeerUnverifiedException is an IOException, so the catch below also closes the
                // socket and wraps it.
                throw new SSLPeerUnverifiedException("The certificate is not for " + uri.getHost());
            }
        } catch (IOException e) {
            closeQuietly(created);
            throw new IllegalStateException("Failed to connect to " + url, e);
        }
        socket = created;
    }

    /** Sends a GET request for {@code path}; the answer is read from {@link #getInputStream()}. */
    public void GET(String path, boolean keepAlive) throws IOException {
        // A path without a leading slash gets one: "file.bin" becomes "/file.bin". identity asks
        // for an uncompressed body, so Content-Length counts the bytes actually read.
        String request = "GET " + (path.startsWith("/") ? path : "/" + path) + " HTTP/1.1\r\n"
                + "Host: " + host + "\r\n"
                + "Accept-Encoding: identity\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The answer's body: the headers are read off, and a Content-Length ends the stream. */
    public InputStream getInputStream() {
        try {
            InputStream in = socket.getInputStream();
            long length = -1;
            // The status line is read as the first line and matches nothing; an empty line ends
            // the headers.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // 15 is the length of "Content-Length:", matched in any case; e.g.
                // "content-length: 1048576" gives 1,048,576.
                if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                    length = Long.parseLong(line.substring(15).trim());
                }
            }
            // Without the header, the raw socket stream is returned and ends only when the server
            // closes.
            return length < 0 ? in : new BoundedInputStream(in, length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Read one byte at a time so that no body byte is taken. CR is dropped, so CRLF and a bare
        // LF end a line alike.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException("The answer ended in its headers");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static final class BoundedInputStream extends FilterInputStream {
        private long left;

        BoundedInputStream(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read() throws IOException {
            // At zero the socket is not touched, which leaves the next answer's bytes on the
            // stream.
            if (left <= 0) return -1;
            int c = super.read();
            if (c >= 0) left--;
            return c;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (left <= 0) return -1;
            // The request is cut to what is left; e.g. with 100 bytes left, a request for 8,192
            // reads at most 100.
            int read = super.read(buffer, offset, (int) Math.min(count, left));
            if (read > 0) left -= read;
            return read;
        }
    }

    public void close() {
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

package com.velmevik.main.speedtest.core.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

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
            created = https ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            if (recvBuffer > 0) created.setReceiveBufferSize(recvBuffer);
            if (sendBuffer > 0) created.setSendBufferSize(sendBuffer);
            if (soTimeout > 0) created.setSoTimeout(soTimeout);
            created.setTcpNoDelay(true);
            created.connect(new InetSocketAddress(uri.getHost(), port), Math.max(connectTimeout, 0));
        } catch (IOException e) {
            closeQuietly(created);
            throw new IllegalStateException("Failed to connect to " + url, e);
        }
        socket = created;
    }

    /** Sends a GET request for {@code path}; the answer is read from {@link #getInputStream()}. */
    public void GET(String path, boolean keepAlive) throws IOException {
        String request = "GET " + (path.startsWith("/") ? path : "/" + path) + " HTTP/1.1\r\n"
                + "Host: " + host + "\r\n"
                + "Accept-Encoding: identity\r\n"
                + "Connection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public InputStream getInputStream() {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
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

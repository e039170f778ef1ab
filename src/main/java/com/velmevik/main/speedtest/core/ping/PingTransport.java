/*
 * Abstracts the network calls used by the ping stream into opening a download stream and timing a
 * ping to a host. REAL backs them with Connection and Ping; other implementations can be passed to
 * the PingStream constructor that takes a transport.
 */
package com.velmevik.main.speedtest.core.ping;

import com.velmevik.main.speedtest.Ping;
import com.velmevik.main.speedtest.core.base.Connection;

import java.io.InputStream;

public interface PingTransport {

    /**
     * Each open() builds a new Connection with the given timeouts and buffer sizes, and the
     * returned Stream delegates every call to it. Each ping() uses a new Ping.
     */
    PingTransport REAL = new PingTransport() {

        @Override
        public Stream open(String server, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer) {
            final Connection connection = new Connection(server, connectTimeout, soTimeout, recvBuffer, sendBuffer);
            return new Stream() {

                @Override
                public void get(String path) throws Exception {
                    connection.GET(path, true);
                }

                @Override
                public InputStream inputStream() {
                    return connection.getInputStream();
                }

                @Override
                public Connection connection() {
                    return connection;
                }

                @Override
                public void close() {
                    connection.close();
                }
            };
        }

        @Override
        public long ping(String host) {
            return new Ping().ping(host);
        }
    };

    Stream open(String server, int connectTimeout, int soTimeout, int recvBuffer, int sendBuffer) throws Exception;

    long ping(String host) throws Exception;

    /**
     * One open download connection; close() declares no checked exception.
     */
    interface Stream {
        void get(String path) throws Exception;

        InputStream inputStream() throws Exception;

        Connection connection();

        void close();
    }
}

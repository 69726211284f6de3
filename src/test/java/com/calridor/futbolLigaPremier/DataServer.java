/*
 * Serves the files of one folder over HTTP on the loopback address, at a port the system picks.
 * url() gives the base address, and close() stops the server.
 */
package com.calridor.futbolLigaPremier;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/** A static file server on this machine, the data server's stand-in for runs and tests. */
class DataServer implements AutoCloseable {
    private final HttpServer server;

    DataServer(Path folder) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // substring(1) drops the leading slash. The startsWith check turns any path that
            // normalizes outside the folder into a 404.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = (file.startsWith(folder) && Files.isRegularFile(file)) ? Files.readAllBytes(file) : null;
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

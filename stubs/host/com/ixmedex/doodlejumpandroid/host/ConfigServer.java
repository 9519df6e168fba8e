// Stand-in for the configuration servers that DownloadAdsServerConfigurationTask and
// DownloadABTestingConfigurationTask call (config.example, news.gamestudio.example), which can't be
// reached from here. It is a small HTTP proxy on this machine: the JVM's http(s).proxyHost/Port
// point at it (see pom.xml), plain requests are answered directly and CONNECT tunnels with TLS
// (the key store made by the build, which is also the JVM's trust store). Each request is answered
// with the file <root>/<host>/<path> (query left out), or 404 when there is none.
package com.ixmedex.doodlejumpandroid.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class ConfigServer implements Runnable, AutoCloseable
{
    private final ServerSocket serverSocket;
    private final SSLContext sslContext;
    private final File root;

    /**
     * Serves the folder named by the setting stub.server.root on the proxy port of the settings.
     */
    public static ConfigServer start() throws Exception
    {
        return start(new File(System.getProperty("stub.server.root")));
    }

    public static ConfigServer start(File root) throws Exception
    {
        ConfigServer server = new ConfigServer(root, Integer.getInteger("https.proxyPort"));
        Thread thread = new Thread(server, "ConfigServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private ConfigServer(File root, int port) throws Exception
    {
        this.root = root;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
    }

    @Override
    public void run()
    {
        while (!serverSocket.isClosed())
        {
            try (Socket socket = serverSocket.accept())
            {
                socket.setSoTimeout(5000);
                serve(socket);
            }
            catch (IOException e)
            {
                // a closed server ends the loop; a broken connection only ends that request
            }
        }
    }

    private void serve(Socket socket) throws IOException
    {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = readHead(in).split(" ");
        if (request.length < 2)
            return;
        if (request[0].equals("CONNECT"))
        {
            int colon = request[1].lastIndexOf(':');
            String host = request[1].substring(0, colon);
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
                    Integer.parseInt(request[1].substring(colon + 1)), true);
            tls.setUseClientMode(false);
            String[] inner = readHead(tls.getInputStream()).split(" ");
            if (inner.length >= 2)
                answer(tls.getOutputStream(), host, URI.create(inner[1]).getPath());
            tls.close();
        }
        else
        {
            URI uri = URI.create(request[1]);
            answer(socket.getOutputStream(), uri.getHost(), uri.getPath());
        }
    }

    /**
     * Reads up to the blank line that ends the headers and returns the request line.
     */
    private static String readHead(InputStream in) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1)
        {
            head.write(c);
            String text = head.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n"))
                return text.substring(0, text.indexOf("\r\n"));
        }
        return "";
    }

    private void answer(OutputStream out, String host, String path) throws IOException
    {
        File file = new File(new File(root, host), path);
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String head = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        serverSocket.close();
    }
}

// Stand-in for the media runtime SDK (com.quasaza.wasabi), which can't be had: only what the app calls.
// It serves HTTP on loopback and passes the media named by the 'url' query parameter on unchanged; it decrypts nothing.
package com.quasaza.wasabi.media;

import com.quasaza.wasabi.ErrorCodeException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * start binds an HTTP server to a free loopback port; rewriteUrl, which throws before start or
 * after stop, puts that port and the text after the URL's first colon under /playlist-proxy/.
 * serve accepts only the five listed names after that prefix, fetches the url query parameter and
 * returns 0 or a negative code in a Wasabi-Result header.
 */
public class ExtendedPlaylistProxy
{
    private static final String PREFIX = "/playlist-proxy/";
    private static final List<String> MEDIA_PATHS = Arrays.asList("hls.txt", "playlist.html", "dash.txt", "bitstream.html", "mediastream");

    private HttpServer mServer;

    public void start() throws ErrorCodeException
    {
        try
        {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        catch (IOException x)
        {
            throw new ErrorCodeException(-1, x.getMessage());
        }
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop()
    {
        if (mServer != null)
        {
            mServer.stop(0);
            mServer = null;
        }
    }

    public String rewriteUrl(String url) throws ErrorCodeException
    {
        if (mServer == null)
            throw new ErrorCodeException(-2, "playlist proxy not started");
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PREFIX + url.substring(url.indexOf(':') + 1);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        int status = 200;
        int result = 0;
        byte[] body;
        String path = exchange.getRequestURI().getPath();
        String url = queryParameter(exchange.getRequestURI().getRawQuery(), "url");
        if (!path.startsWith(PREFIX) || !MEDIA_PATHS.contains(path.substring(PREFIX.length())))
        {
            status = 404;
            result = -3;
            body = ("unknown proxy path " + path).getBytes(StandardCharsets.UTF_8);
        }
        else if (url == null)
        {
            status = 400;
            result = -4;
            body = "missing url parameter".getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            try (InputStream input = new URL(url).openStream())
            {
                body = input.readAllBytes();
            }
            catch (IOException x)
            {
                status = 502;
                result = -5;
                body = String.valueOf(x).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Wasabi-Result", Integer.toString(result));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String queryParameter(String query, String name)
    {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }
}

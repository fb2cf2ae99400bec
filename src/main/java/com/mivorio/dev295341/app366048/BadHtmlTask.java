package com.mivorio.dev295341.app366048;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a stream server's SHOUTcast status page (/7.html on the stream's host and port) and
 * parses it into a ShoutcastInfo. A failure is reported with the stream URL and a code, followed
 * by a null info.
 */
class BadHtmlTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /** No usable status page: not http(s), an audio answer, or a page that does not parse. */
    static final int ERROR_BAD_PAGE = -1;
    /** The connection or the read failed. */
    static final int ERROR_IO = -2;
    /** The server answered with a status other than 200. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE = 8192;

    interface ItemCallback
    {
        /** The lookup ended; info is null when the page could not be read or parsed. */
        void onShoutcastInfo(ShoutcastInfo info);

        /** Called just before onShoutcastInfo(null); url is the address given to execute. */
        default void onError(String url, int error)
        {
        }
    }

    private final ItemCallback callback;
    private String url;
    private int error;

    BadHtmlTask(ItemCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        url = urls[0];
        error = ERROR_BAD_PAGE;
        if (url == null)
        {
            return null;
        }
        String lower = url.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://"))
        {
            return null;
        }
        URL page;
        try
        {
            URL stream = new URL(url);
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        if (isCancelled())
        {
            return null;
        }

        String text;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast sends the audio instead of the page to agents other than browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = ERROR_HTTP;
                return null;
            }
            String type = connection.getContentType();
            if (type != null && type.toLowerCase(Locale.US).startsWith("audio/"))
            {
                return null;
            }
            // Stream servers may never end the response, so read no more than a page
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_PAGE && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE - out.size()))) != -1)
            {
                out.write(buffer, 0, n);
            }
            text = out.toString("UTF-8");
        }
        catch (IOException e)
        {
            error = ERROR_IO;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        ShoutcastInfo info = parse(text);
        if (isCancelled())
        {
            return null;
        }
        return info;
    }

    /**
     * The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the song title may itself hold commas.
     */
    private static ShoutcastInfo parse(String text)
    {
        String lower = text.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start != -1)
        {
            start = lower.indexOf('>', start);
            if (start == -1)
            {
                return null;
            }
            int end = lower.indexOf("</body>", start);
            text = end == -1 ? text.substring(start + 1) : text.substring(start + 1, end);
        }
        String[] parts = text.trim().split(",", 7);
        if (parts.length < 7)
        {
            return null;
        }
        int[] values = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        String song = Html.fromHtml(parts[6]).toString().trim();
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], song);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null)
        {
            callback.onError(url, error);
        }
        callback.onShoutcastInfo(info);
    }
}

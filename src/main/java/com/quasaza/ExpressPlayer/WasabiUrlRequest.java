/*
 * AsyncTask that fetches one URL with HttpURLConnection and records a numeric result and the body
 * text, for a subclass's onPostExecute or the getters. The result comes from the "Wasabi-Result"
 * header if present, otherwise it is 0 for HTTP 200 and the HTTP status for anything else. The
 * body is read from the input stream on 200 and from the error stream otherwise. Failures set the
 * result to -1 and the content to the error message, but only where no value was set yet.
 */
package com.quasaza.ExpressPlayer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WasabiUrlRequest extends AsyncTask<URL, Void, Void>
{
    String mContent;
    int mWasabiResult;

    private static final String TAG = "WasabiUrlRequest";

    /**
     * Reads to the end in 4096-byte chunks; toString decodes the bytes with the platform default
     * charset.
     */
    private String readStream(InputStream input_stream) throws IOException, EOFException
    {
        if (input_stream == null) return ""; // a reply without a body has no stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int bytes_read;
        byte[] data = new byte[4096];
        while ((bytes_read = input_stream.read(data)) != -1) buffer.write(data, 0, bytes_read);
        return buffer.toString();
    }

    @Override
    protected Void doInBackground(URL... params)
    {
        HttpURLConnection connection = null;

        try
        {
            // Only the first URL passed to execute is used.
            connection = (HttpURLConnection) params[0].openConnection();
            String wasabi_result_string = connection.getHeaderField("Wasabi-Result");
            // A header "-3" gives -3, and no header with a 404 status gives 404. A non-numeric
            // header throws NumberFormatException, which the catch below turns into -1.
            if (wasabi_result_string != null) mWasabiResult = Integer.parseInt(wasabi_result_string);
            else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) mWasabiResult = 0;
            else mWasabiResult = connection.getResponseCode();
            mContent = (connection.getResponseCode() == HttpURLConnection.HTTP_OK) ? readStream(connection.getInputStream()) : readStream(connection.getErrorStream());
        }
        catch (EOFException eofx)
        {
            mContent = "INTERNAL ERROR: Unexpected EOF, perhaps another request made too soon?!";
            mWasabiResult = -1;
        }
        catch (Exception x)
        {
            String msg = x.getLocalizedMessage();
            if (msg == null)
                msg = "Request cancelled?! Exception: '"+x+"'";
            Log.e(TAG, msg);
            // Replaces only the default 0, so a status already recorded before a failed body read
            // is kept.
            if (mWasabiResult == 0)
                mWasabiResult = -1;
            if (mContent == null)
                mContent = msg;
        }
        finally
        {
            // The connection is released whether or not the request succeeded.
            if (connection != null) connection.disconnect();
        }

        return null;
    }

    public String getContent() { return mContent; }
    public int getWasabiResult() { return mWasabiResult; }
}

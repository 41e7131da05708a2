/*
 * AsyncTask that prepares the wasabi Runtime and personalizes the device. onPreExecute initializes
 * the runtime in the app-private "wasabi" directory on the calling thread and applies
 * RejectSelfSignedCertificates. doInBackground personalizes only when the runtime reports it is
 * not yet personalized, and onPostExecute logs the outcome. Each step stores its failure in
 * mInitException, a later one overwriting an earlier one, and callers read it through
 * getInitException. The static helpers are also called directly by DemoActivity and
 * DemoWebViewClient.
 */
package com.quasaza.ExpressPlayer;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quasaza.wasabi.ErrorCodeException;

public class Initializer extends AsyncTask<Void, Void, Void>
{
    Context mContext;
    /**
     * null means every step succeeded. It is package-visible so subclasses, such as the one in
     * DemoWebViewClient, can set it.
     */
    Exception mInitException;
    Boolean mAlreadyPersonalized;

    private static final String TAG = "WasabiInit";

    Initializer(Context context)
    {
        mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
        try
        {
            com.quasaza.wasabi.Runtime.initialize(mContext.getDir("wasabi", Context.MODE_PRIVATE).getAbsolutePath());
            RejectSelfSignedCertificates();
        }
        catch (Exception x)
        {
            Log.e(TAG, x.getLocalizedMessage());
            mInitException = x;
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            // Runtime.personalize is called only when the device is not already personalized.
            if (!com.quasaza.wasabi.Runtime.isPersonalized())
            {
                Log.i(TAG, "Device not personalized");
                com.quasaza.wasabi.Runtime.personalize();
                Log.i(TAG, "Personalization complete");
            }
            else Log.i(TAG, "Device already personalized");
        }
        catch (Exception x)
        {
            Log.e(TAG, String.valueOf(x.getLocalizedMessage()));
            mInitException = x;
        }

        // The task returns no value; its outcome is read from mInitException.
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (mInitException != null)
        {
            Log.e(TAG, "Initialization Failure"+mInitException.getLocalizedMessage());
        }
        else
        {
            Log.i(TAG, "Personalization complete");
        }
    }

    public Exception getInitException() { return mInitException; }

    public static void RejectSelfSignedCertificates()
    {
        // Each property is set to FALSE on its own. A failure on one is logged as a warning and
        // the next is still tried, so this method does not throw.
        com.quasaza.wasabi.Runtime.Property[] props = {com.quasaza.wasabi.Runtime.Property.MS3_ACCEPT_SELF_SIGNED_CERTS, com.quasaza.wasabi.Runtime.Property.MS3_ACCEPT_HOSTNAME_MISMATCH};

        for (com.quasaza.wasabi.Runtime.Property p : props)
        {
            try
            {
                com.quasaza.wasabi.Runtime.setProperty(p, Boolean.FALSE);
                Log.i(TAG, "Disabled property "+p);
            }
            catch (Exception x)
            {
                Log.w(TAG, "Failed to set property: "+p);
            }
        }
    }

    /**
     * Only ErrorCodeException is caught here; other exceptions reach the caller, which
     * DemoActivity.onDestroy wraps in a try block.
     */
    public static void Shutdown()
    {
        try
        {
            com.quasaza.wasabi.Runtime.shutdown();
        }
        catch (ErrorCodeException x)
        {
            Log.e(TAG, x.getLocalizedMessage());
        }
    }
}

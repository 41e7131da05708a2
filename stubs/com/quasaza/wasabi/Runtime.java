// Stand-in for the media runtime SDK (com.quasaza.wasabi), which can't be had: only what the app calls.
// It keeps its state in the folder it is initialized in; personalizing records a file there.
package com.quasaza.wasabi;

import java.io.File;
import java.io.IOException;

public class Runtime
{
    public enum Property { MS3_ACCEPT_SELF_SIGNED_CERTS, MS3_ACCEPT_HOSTNAME_MISMATCH }

    private static final int ERROR_NOT_INITIALIZED = -100;
    private static final int ERROR_STORAGE = -101;

    private static File sFolder;

    public static synchronized void initialize(String folder) throws ErrorCodeException
    {
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new ErrorCodeException(ERROR_STORAGE, "cannot create " + folder);
        sFolder = dir;
    }

    public static synchronized void shutdown() throws ErrorCodeException
    {
        checkInitialized();
        sFolder = null;
    }

    public static synchronized boolean isPersonalized()
    {
        return sFolder != null && new File(sFolder, "personalized").exists();
    }

    public static synchronized void personalize() throws ErrorCodeException
    {
        checkInitialized();
        try
        {
            new File(sFolder, "personalized").createNewFile();
        }
        catch (IOException x)
        {
            throw new ErrorCodeException(ERROR_STORAGE, x.getMessage());
        }
    }

    public static synchronized void setProperty(Property property, Object value) throws ErrorCodeException
    {
        checkInitialized(); // the stand-in's proxy always keeps Java's own certificate and host checks, so the value has nothing to act on
    }

    private static void checkInitialized() throws ErrorCodeException
    {
        if (sFolder == null)
            throw new ErrorCodeException(ERROR_NOT_INITIALIZED, "runtime not initialized");
    }
}

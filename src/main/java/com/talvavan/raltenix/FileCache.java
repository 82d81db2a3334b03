package com.talvavan.raltenix;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache
{
    private File cacheDir;

    // FileCache, constructor
    FileCache(Context context)
    {
        // get app cache directory
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // create a raltenix directory inside external storage
            cacheDir = new File(context.getExternalFilesDir(null).getAbsolutePath(), "raltenix");
        }
        else
        {
            // create a raltenix directory inside the app's cache (external storage is not there)
            cacheDir = new File(context.getCacheDir().getAbsolutePath(), "raltenix");
        }

        // create dir if not present
        if (!cacheDir.exists())
        {
            // create dir
            cacheDir.mkdirs();
        }
    }

    // clear
    void clear()
    {
        // list all files in directory
        File[] files = cacheDir.listFiles();

        // if not valid
        if (files == null)
        {
            // get out
            return;
        }

        // remove all files inside this directory
        for (File file : files)
        {
            // remove file
            file.delete();
        }
    }

    // deleteFiles
    void deleteFiles(String[] filenames)
    {
        for (String filename : filenames)
        {
            // catch any io error
            try
            {
                // get andremove file
                fileFor(filename).delete();
            }
            catch (Throwable e)
            {
                // ignore
            }
        }
    }

    // fileFor
    File fileFor(String filename)
    {
        // create local path
        String filePath = String.valueOf(filename.hashCode());

        // get here
        File f = new File(cacheDir, filePath);

        // get out
        return f;
    }

    // sizeBytes
    public long sizeBytes()
    {
        // list all files in directory
        File[] files = cacheDir.listFiles();

        // if not valid
        if (files == null)
        {
            // get out
            return 0;
        }

        // total size
        long size = 0;

        // sum sizes of all files inside this directory
        for (File file : files)
        {
            // compute size
            size += file.length();
        }

        // get out
        return size;
    }
}

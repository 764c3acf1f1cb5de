/*
 * Stores and loads byte blobs in two places: the activity's private file area, addressed by a bare
 * key through openFileOutput, openFileInput and deleteFile, and ordinary files whose path is
 * whisp.Directory joined to the name. Writers either replace a file (MODE_PRIVATE) or add to its
 * end (MODE_APPEND, or the append flag of FileOutputStream), and they report no outcome. Readers
 * copy the whole stream into a byte array and return null when opening or reading fails.
 * whisp.activity must be set before any private-area call; a null there surfaces as a
 * NullPointerException that the methods catch.
 */
package com.zallator.whisplib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RMS
{
    /**
     * Declared native, so a native library must have registered this method before the first call,
     * or the JVM throws UnsatisfiedLinkError.
     */
    public static native void saveRmsValue(String key, byte[] data);

    public static native void saveRmsValueLength(String key, byte[] data, int len);

    public static native byte[] getRmsValue(String key);

    /**
     * Java overload, told apart from the native one by its extra arguments; writes data[pos,
     * pos+len) over any existing private file with this key, so pos 2 and len 3 on a 10-byte array
     * store bytes 2, 3 and 4.
     */
    public static void saveRmsValue(
            String key,
            byte[] data,
            int pos,
            int len)
    {
        FileOutputStream fos = null;
        try
        {
            fos = whisp.activity.openFileOutput(key, Context.MODE_PRIVATE);
            try
            {
                fos.write(data, pos, len);
                // Closing here flushes a successful write; the second close in finally does
                // nothing, because FileOutputStream.close is idempotent.
                fos.close();
            }
            catch (IOException e)
            {}

        }
        catch (IOException e)
        {
            // A failed open ends the call silently, but the finally block still runs first, with
            // fos still null.
            return;
        }
        catch (NullPointerException e)
        {

        }
        finally
        {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }

    /**
     * Same as the positional saveRmsValue, except MODE_APPEND adds the bytes after any existing
     * private content and creates the file if it is absent.
     */
    public static void saveRmsAppendValue(String filename, byte[] data, int pos, int len)
    {
        FileOutputStream fos = null;
        try
        {
            fos = whisp.activity.openFileOutput(filename, Context.MODE_APPEND);
            try
            {
                fos.write(data, pos, len);
                fos.close();
            }
            catch (IOException e)
            {}

        }
        catch (IOException e)
        {
            return;
        }
        catch (NullPointerException e)
        {

        }
        finally
        {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }

    /**
     * Appends to a file under whisp.Directory rather than the private area; the name is joined by
     * plain string concatenation, so any path separator has to be part of whisp.Directory.
     */
    public static void saveRmsValueAppend(String filename, byte[] data, int pos, int len)
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File(whisp.Directory + filename);
            // The true flag opens for appending; a missing file is created, provided its parent
            // directory exists, otherwise a FileNotFoundException ends the call.
            fos = new FileOutputStream(file, true);
            try
            {
                fos.write(data, pos, len);
                fos.close();
            }
            catch (IOException e)
            {}

        }
        catch (IOException e)
        {
            return;
        }
        catch (NullPointerException e)
        {

        }
        finally
        {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }


    /**
     * Writes the whole array, replacing any private file with this key.
     */
    public static void saveRmsValue_old(String key, byte[] data)
    {
        FileOutputStream fos = null;
        try
        {
            fos = whisp.activity.openFileOutput(key, Context.MODE_PRIVATE);
            try
            {
                fos.write(data);
                fos.close();
            }
            catch (IOException e)
            {}

        }
        catch (IOException e)
        {
            return;
        }
        catch (NullPointerException e)
        {

        }
        finally
        {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }

    /**
     * Writes only data[0, len), so len 4 stores the first four bytes and drops the rest.
     */
    public static void saveRmsValueLength_old(String key, byte[] data, int len)
    {
        FileOutputStream fos = null;
        try
        {
            fos = whisp.activity.openFileOutput(key, Context.MODE_PRIVATE);
            try
            {
                fos.write(data, 0, len);
                fos.close();
            }
            catch (IOException e)
            {}

        }
        catch (IOException e)
        {
            return;
        }
        catch (NullPointerException e)
        {

        }
        finally
        {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }

    /**
     * Checks only the whisp.Directory location, not the private area used by deleteRms and
     * getRmsValue_pld.
     */
    public static boolean fileExist( String file)
    {
        File fichier = new File(whisp.Directory + file);
        return fichier.exists();
    }

    /**
     * Reads a bundled asset whose path is dirname concatenated with filename, so dirname needs its
     * own trailing slash; returns null if the asset cannot be opened.
     */
    public static byte[] getfileRessourcesdata(
            String filename, String dirname)
    {
        InputStream fis = null;
        try
        {
            try
            {
                fis = whisp.activity.getResources().getAssets().open(dirname + filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // available() only sizes the buffer; the loop runs until read returns -1, so a larger
            // stream is still read in full: with 4096 available and 10000 bytes, the reads give
            // 4096, 4096, 1808, then -1.
            int length = fis.available();
            // When available() reports 0, nothing is read and an empty array is returned rather
            // than null.
            if (length > 0)
            {
                byte[] buf = new byte[length];
                for (;;)
                {
                    int n = fis.read(buf);
                    if (n == -1) {
                        break;
                    }
                    os.write(buf, 0, n);
                }
            }
            fis.close();

            // Clearing the reference keeps the finally block from closing the stream again.
            fis = null;
            return os.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
        catch (final NullPointerException e)
        {
            return null;
        }finally
        {
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }

    }

    /**
     * Loads a file under whisp.Directory, logging to standard output before and after opening; a
     * missing file is logged and yields null.
     */
    public static byte[] getfiledata(String filename)
    {
        FileInputStream fis = null;
        try
        {
            File file = new File(whisp.Directory + filename);
            System.out.println("Avant getfiledata lecture du fichier : " + filename);
            fis = new FileInputStream(file);
            System.out.println("Apres getfiledata lecture du fichier : " + filename);
            try
            {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int length = fis.available();
                if (length > 0)
                {
                    byte[] buf = new byte[length];
                    for (;;)
                    {
                        int n = fis.read(buf);
                        if (n == -1) {
                            break;
                        }
                        os.write(buf, 0, n);
                    }
                }
                // The stream is closed here and again in finally; the second close has no effect.
                fis.close();

                return os.toByteArray();
            }
            catch (IOException e)
            {
                // A read failure is logged with the full path and returns null, never a partial
                // array.
                System.out.println("Erreur lecture du fichier  : "+ whisp.Directory + filename + e.getMessage());
                return null;
            }
        }
        catch (FileNotFoundException e)
        {
            System.out.println("Erreur lecture du fichier  FileNotFoundException : "+ e.getMessage());
            return null;
        }
        catch (final NullPointerException e)
        {
            System.out.println("Erreur lecture du fichier  NullPointerException : "+ e.getMessage());
            return null;
        }
        finally
        {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Reads the private file stored under key; a missing file, a read error or a null activity
     * gives null, and an empty file gives an empty array.
     */
    public static byte[] getRmsValue_pld(String key)
    {
        FileInputStream fis= null;
        try
        {
            fis = whisp.activity.openFileInput(key);
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int length = fis.available();
                // a zero-length buffer would make read() return 0 forever
                if (length > 0)
                {
                    byte[] buf = new byte[length];

                    for (;;)
                    {
                        int n = fis.read(buf);
                        if (n == -1) {
                            break;
                        }
                        os.write(buf, 0, n);
                    }
                }
                fis.close();

                return os.toByteArray();
            }
            catch (IOException e)
            {
                return null;
            }
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        catch (final NullPointerException e)
        {
            return null;
        }
        finally
        {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.getStackTrace();
                }
        }
    }

    /**
     * Removes the file from the private area only; the boolean result of deleteFile is ignored.
     */
    public static void deleteRms(String filename)
    {
        whisp.activity.deleteFile(filename);
    }

    public static void deletefile(String filename)
    {
        File file = new File(whisp.Directory + filename);
        // The result is discarded, so a missing file or a failed delete goes unnoticed by the
        // caller.
        file.delete();
    }
}

/*
 * Static java.io helpers for hashing a file to an MD5 hex string, reading a stream or file into
 * text, writing text, and copying, moving, deleting and sizing files or folder trees. Every copy
 * ends in the stream-to-file overload, which deletes any existing destination and creates missing
 * parent folders first. Folder copies recurse per entry and AND the results together. A move is a
 * copy followed by a recursive delete, so the source is removed only after a copy that reported
 * success.
 */
package com.cylelix.quiz.core.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

public class FileUtils
{

    public static String md5FromFile(File file)
    {
        // Stays null if opening, reading or hashing throws; the exception is only printed, so
        // callers must check for null.
        String md5 = null;
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] block = new byte[4096];
            int length;
            // Reads 4096-byte blocks until read returns -1 at end of stream; passing the real
            // length means a short final block is hashed only up to its data.
            while ((length = in.read(block)) > 0)
            {
                digest.update(block, 0, length);
            }
            md5 = Utils.bytesToHexaString(digest.digest());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Rebuilds the text line by line with the platform default charset and appends "\n" after
     * every line, so "a\r\nb" becomes "a\nb\n". The reader closes the stream when reading
     * completes.
     */
    public static String stringContent(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null)
            builder.append(line).append("\n");
        bufferedReader.close();
        return builder.toString();
    }

    public static String stringContent(File file) throws IOException
    {
        return stringContent(new FileInputStream(file));
    }

    /**
     * FileOutputStream truncates an existing file, so the old content is fully replaced rather
     * than appended to.
     */
    public static void writeString(String string, File file) throws IOException
    {
        if (!file.exists())
            file.createNewFile();
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file))))
        {
            bw.write(string);
        }
    }

    /**
     * For a folder, each child name is appended to both paths and copied recursively; one failed
     * child turns the result false, but the remaining children are still copied.
     */
    public static boolean copyFile(File source, File destination) throws IOException
    {
        boolean result;
        if(source.isDirectory())
        {
            result = true;
            for(String fPath: source.list())
            {
                result &= copyFile(new File(source.getPath()+File.separator+fPath), new File(destination.getPath()+File.separator+fPath));
            }
        }
        else
        {
            result = copyFile(new FileInputStream(source), destination);
        }
        return result;
    }

    public static boolean copyFile(String source, String destination) throws IOException
    {
        return copyFile(new File(source), new File(destination));
    }

    public static boolean copyFile(InputStream source, String destination) throws IOException
    {
        return copyFile(source, new File(destination));
    }

    /**
     * Closes the source stream, whatever the outcome, so callers must not reuse it. Returns false
     * only when the parent folder cannot be created.
     */
    public static boolean copyFile(InputStream source, File destination) throws IOException
    {
        boolean result = false;
        // An existing destination is removed first, even a whole folder, because a
        // FileOutputStream cannot open a folder.
        if (destination.exists())
            deleteFile(destination);
        // Resolving the absolute path first gives a bare name such as "out.txt" a real parent,
        // where getParentFile would otherwise return null.
        File rootFolder = destination.getAbsoluteFile().getParentFile();
        if (!rootFolder.exists())
            if (!rootFolder.mkdirs())
            {
                source.close();
                return result;
            }
        // Both streams close even if a write throws; that IOException propagates instead of
        // producing false.
        try (InputStream in = source; OutputStream outputStream = new FileOutputStream(destination))
        {
            byte[] block = new byte[4096];
            int length;
            while ((length = in.read(block)) > 0)
            {
                outputStream.write(block, 0, length);
            }
        }
        return true;
    }

    public static boolean moveFile(String source, String destination) throws IOException
    {
        return FileUtils.moveFile(new File(source), new File(destination));
    }

    public static boolean moveFile(File source, File destination) throws IOException
    {
        boolean result;
        // If the copy succeeds but the delete fails, the move returns false although the
        // destination already holds the data.
        if ((result = copyFile(source, destination)))
        {
            result = deleteFile(source);
        }
        return result;
    }

    public static boolean deleteFile(File file)
    {
        boolean result = false;
        // Anything that is not a regular file is walked as a folder: children are deleted
        // depth-first, and the walk stops at the first failure, leaving that folder in place.
        if (!file.isFile())
        {
            result = true;
            for (File f : file.listFiles())
            {
                result &= deleteFile(f);
                if (!result)
                    return result;
            }
            result = file.delete();
        }
        else
        {
            result = file.delete();
        }
        return result;
    }

    /**
     * Sums the lengths of the regular files in a folder, recursing into subfolders; folder entries
     * themselves add nothing.
     */
    public static long fileSize(File file)
    {
        long result = 0;
        for (File f : file.listFiles())
        {
            if (f.isFile())
                result += f.length();
            else
                result += fileSize(f);
        }
        return result;
    }

}

package com.cylelix.quiz.core.data.AssetsManager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.cylelix.quiz.core.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One view over the data files: those that data updates deliver, kept in an app folder under their
 * stored names, laid over the APK's assets. Each lookup tries the updated file first.
 */
public class AssetsManager
{
    public static final String DATA_FOLDER = "assets";

    private static AssetsManager sharedInstance;
    private Context context;
    private final File dataFolder;

    public static void initAssetsManager(Context context)
    {
        sharedInstance = new AssetsManager(context);
    }

    public static AssetsManager sharedInstance()
    {
        return sharedInstance;
    }

    private AssetsManager(Context context)
    {
        this.context = context;
        this.dataFolder = new File(context.getFilesDir(), DATA_FOLDER);
    }

    /**
     * The folder holding the updated data files; created when missing.
     */
    public File dataFolder()
    {
        dataFolder.mkdirs();
        return dataFolder;
    }

    /**
     * The name under which a manifest file is stored: without "@2x", its folders joined by "_".
     */
    public String assetsFileNameFromFile(String relativePath)
    {
        return relativePath.replace("@2x", "").replace('/', '_');
    }

    private File updatedFile(String relativePath)
    {
        return new File(dataFolder, assetsFileNameFromFile(relativePath));
    }

    public InputStream inputStreamForFile(String relativePath) throws IOException
    {
        File file = updatedFile(relativePath);
        if (file.isFile())
            return new FileInputStream(file);
        return context.getAssets().open(relativePath);
    }

    /**
     * The image in the file, or null when it can't be read.
     */
    public Drawable drawableForFile(String relativePath)
    {
        try
        {
            InputStream in = inputStreamForFile(relativePath);
            Drawable drawable = Drawable.createFromStream(in, relativePath);
            in.close();
            return drawable;
        }
        catch (IOException e)
        {
            Log.e(getClass().getSimpleName(), "No image " + relativePath);
            return null;
        }
    }

    public boolean fileExists(String relativePath)
    {
        try
        {
            inputStreamForFile(relativePath).close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * -1 when the file is absent.
     */
    public long sizeForFile(String relativePath)
    {
        File file = updatedFile(relativePath);
        if (file.isFile())
            return file.length();
        try
        {
            AssetFileDescriptor descriptor = context.getAssets().openFd(relativePath);
            long length = descriptor.getLength();
            descriptor.close();
            return length;
        }
        catch (IOException e)
        {
            // A compressed asset has no descriptor: its bytes are counted.
            try
            {
                InputStream in = context.getAssets().open(relativePath);
                long length = 0;
                byte[] block = new byte[4096];
                int read;
                while ((read = in.read(block)) > 0)
                    length += read;
                in.close();
                return length;
            }
            catch (IOException absent)
            {
                return -1;
            }
        }
    }

    /**
     * Lower-case hexadecimal MD5 of the file, or null when it is absent.
     */
    public String md5ForFile(String relativePath)
    {
        try (InputStream in = inputStreamForFile(relativePath))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] block = new byte[4096];
            int read;
            while ((read = in.read(block)) > 0)
                digest.update(block, 0, read);
            return Utils.bytesToHexaString(digest.digest());
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            return null;
        }
    }
}

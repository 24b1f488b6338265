/*
 * Loads images from URLs as RoundedDrawable objects and keeps them in an in-memory cache keyed by
 * URL path. loadImage looks in the cache first and, on a hit, calls the listener at once on the
 * calling thread. On a miss it starts an AsyncTask that signals the start, downloads and decodes
 * on a worker thread, stores the result in the cache, and then reports success or failure. One
 * shared instance is built by initImageLoader and read through sharedInstance.
 */
package com.cylelix.quiz.core.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.cylelix.quiz.core.utils.RoundedDrawable;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class ImageLoader
{
    //region Singleton
    private static ImageLoader sharedInstance;
    private ImageLoader(Context context, boolean debugEnabled)
    {
        super();

        this.context = context;
        this.debugEnabled = debugEnabled;
        // Downloads fill it from their worker threads.
        this.drawableCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
    }
    /**
     * Each call builds a new instance with an empty cache and replaces any earlier one; until the
     * first call, sharedInstance returns null.
     */
    public static void initImageLoader(Context context, boolean debugEnabled)
    {
        sharedInstance = new ImageLoader(context, debugEnabled);
    }
    public static ImageLoader sharedInstance()
    {
        return sharedInstance;
    }
    //endregion

    //region Listener
    public interface ImageLoaderListener
    {
        void onImageFailed(URL url);
        void onImageLoaded(URL url, Drawable drawable);
        /**
         * Sent only on a cache miss, from onPreExecute, before the download starts.
         */
        void onImageLoadingWillStart(URL url);
        void onImageLoadingCancelled(URL url);
    }
    //endregion

    //region Attributes
    private Context context;
    /**
     * Keys are URL paths alone, so URLs that differ only in host or query share one entry.
     */
    private Map<String, Drawable> drawableCache;
    private boolean debugEnabled = false;
    //endregion

    public void flushCache()
    {
        this.drawableCache.clear();
    }

    public void flushCache(URL url)
    {
        this.drawableCache.remove(url.getPath());
    }

    public void updateCache(URL url, Drawable image)
    {
        this.drawableCache.put(url.getPath(), image);
    }

    /**
     * On a hit the listener is called before this method returns. On a miss every callback arrives
     * later through the AsyncTask, and, as AsyncTask requires, this method must then be called on
     * the main thread.
     */
    public void loadImage(final URL imageUrl, final ImageLoaderListener listener)
    {
        Drawable drawable = this.drawableCache.get(imageUrl.getPath());

        if (drawable != null)
        {
            listener.onImageLoaded(imageUrl, drawable);

            if (this.debugEnabled)
            {
                Log.d("ImageLoader", "Cache it for "+imageUrl);
            }
        }
        else
        {
            this.loadImageFromWeb(imageUrl, listener);


            if (this.debugEnabled)
            {
                Log.d("ImageLoader", "Cache miss "+imageUrl);
            }
        }
    }

    private void loadImageFromWeb(final URL imageUrl, final ImageLoaderListener listener)
    {
        new AsyncTask<URL, Void, Drawable>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                listener.onImageLoadingWillStart(imageUrl);
            }

            @Override
            protected Drawable doInBackground(URL... image)
            {
                Drawable drawable = null;

                if (0 < image.length) {
                    URL imageUrl = image[0];
                    // Try-with-resources closes the stream on both success and failure; any
                    // exception leaves drawable null, which onPostExecute reports through
                    // onImageFailed.
                    try (InputStream is = imageUrl.openStream()) {
                        // The wrapper makes skip() run to completion, so the decoder's skips over
                        // the network stream are not cut short.
                        Bitmap bitmap = BitmapFactory.decodeStream(new PatchInputStream(is));
                        drawable = new RoundedDrawable(bitmap);
                        // The cache is filled on the worker thread before onPostExecute runs; two
                        // loads of one path started before either finishes both download, and the
                        // later put wins.
                        ImageLoader.this.drawableCache.put(imageUrl.getPath(), drawable);
                    } catch (Exception e) {
                        if (debugEnabled) Log.e("ImageDownloader", e.getMessage(), e);
                    }
                }

                return drawable;
            }

            @Override
            protected void onCancelled()
            {
                super.onCancelled();
                listener.onImageLoadingCancelled(imageUrl);
            }

            @Override
            protected void onPostExecute(Drawable image)
            {
                boolean hasImage = image != null;
                if (hasImage)
                {
                    listener.onImageLoaded(imageUrl, image);
                }
                else
                {
                    listener.onImageFailed(imageUrl);
                }
            }
        }.execute(imageUrl);
    }

    // Skips fully: keeps calling skip() until n bytes are skipped or nothing more can be skipped
    private static class PatchInputStream extends FilterInputStream
    {
        public PatchInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException
        {
            long skipped = 0L;
            // Example: n=100, underlying skips return 40 then 60, so 100 are skipped. If they
            // return 40 then 0, the loop stops and 40 is returned.
            while (skipped < n)
            {
                long skippedNow = in.skip(n-skipped);
                // Stopping on a zero result keeps the loop from spinning at the end of the stream.
                if (skippedNow == 0L) break;
                skipped += skippedNow;
            }
            return skipped;
        }
    }
}

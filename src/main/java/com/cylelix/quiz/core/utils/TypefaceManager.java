/*
 * Singleton cache that maps string keys to Typeface objects, loaded either as a ready Typeface or
 * from an asset path through the stored context. Views are then styled by key; an unknown key
 * yields null, which setTypeface treats as the default typeface. initTypefaceManager must run
 * before sharedInstance() or any asset loading.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {

    public static final String FONT_FUTURA_STD = "FUTURA_STD";
    public static final String FONT_FUTURA_BOLD = "FUTURA_BOLD";
    public static final String FONT_FUTURA_HEAVY = "FUTURA_HEAVY";

    private static TypefaceManager sharedInstance;
    private Map<String,Typeface> mapTypefaces = new HashMap<String, Typeface>();
    private Context context;

    public static void initTypefaceManager(Context context)
    {
        sharedInstance = new TypefaceManager(context);
    }

    public static TypefaceManager sharedInstance()
    {
        return sharedInstance;
    }

    private TypefaceManager(Context context)
    {
        this.context = context;
    }

    public void registerTypeface(String fontName, Typeface typeface)
    {
        // Registering an existing key replaces its earlier typeface.
        mapTypefaces.put(fontName, typeface);
    }

    public void registerTypeface(String fontName, String assetsPath)
    {
        // The asset is loaded once, when it is registered, not each time it is looked up.
        registerTypeface(fontName, Typeface.createFromAsset(context.getAssets(), assetsPath));
    }

    public Typeface typefaceForKey(String fontName)
    {
        return mapTypefaces.get(fontName);
    }

    public void configureViewTypeface(TextView view, String typeface)
    {
        view.setTypeface(typefaceForKey(typeface));
    }

    public void configureViewTypeface(View parent, int idResource, String typeface)
    {
        // The cast requires the view found by the id to be a TextView.
        TextView view = (TextView) parent.findViewById(idResource);
        view.setTypeface(typefaceForKey(typeface));
    }

}

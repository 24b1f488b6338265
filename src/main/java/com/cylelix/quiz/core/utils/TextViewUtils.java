/*
 * Keeps the context given to initTextViewUtils in a shared instance. sharedInstance gives null
 * before that call, and each call replaces the instance.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;

public class TextViewUtils
{
    private static TextViewUtils sharedInstance;
    private Context context;

    public static void initTextViewUtils(Context context)
    {
        sharedInstance = new TextViewUtils(context);
    }

    public static TextViewUtils sharedInstance()
    {
        return sharedInstance;
    }

    private TextViewUtils(Context context)
    {
        this.context = context;
    }
}

package com.cylelix.quiz.core.utils;

import android.graphics.Color;
import android.util.Log;

public class ColorUtils
{
    public static final int DEFAULT_COLOR = Color.BLACK;

    /**
     * Parses "#RRGGBB" or "#AARRGGBB" (or a colour name); a missing or bad value gives black.
     */
    public static Integer representedColor(String value)
    {
        if (value != null)
        {
            try
            {
                return Color.parseColor(value.trim());
            }
            catch (IllegalArgumentException e)
            {
                Log.e(ColorUtils.class.getSimpleName(), "Bad colour " + value);
            }
        }
        return DEFAULT_COLOR;
    }
}

package com.cylelix.quiz.core.utils;

public class StringFileUtils
{
    private static int extensionDot(String path)
    {
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? dot : -1;
    }

    /**
     * "img/a.png" gives "img/a"; a path without extension is given back whole.
     */
    public static String fileWithoutExtension(String path)
    {
        int dot = extensionDot(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    /**
     * "img/a.png" gives "png", without the dot; a path without extension gives "".
     */
    public static String fileExtension(String path)
    {
        int dot = extensionDot(path);
        return dot < 0 ? "" : path.substring(dot + 1);
    }
}

package com.cylelix.quiz.core.utils;

public class StringUtils
{
    /**
     * French typography: the space before ":", ";", "!", "?" and "»" and after "«" becomes
     * DataUtils.NBSP_STR.
     */
    public static String stringByAddingNonBreakingSpaceCharacters(String string)
    {
        if (string == null)
            return null;
        return string.replaceAll(" ([:;!?»])", DataUtils.NBSP_STR + "$1").replaceAll("« ", "«" + DataUtils.NBSP_STR);
    }
}

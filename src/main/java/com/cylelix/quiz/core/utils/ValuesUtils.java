/*
 * Converts loosely typed values into primitives, strings, JSON text and dates, and holds one
 * shared "yyyy-MM-dd HH:mm:ss" formatter fixed to the CET zone. Each converter returns the value
 * unchanged when it already has the target type. Null gives 0, false, "" or null, and any other
 * value is parsed from its toString().
 */
package com.cylelix.quiz.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ValuesUtils
{

    /**
     * Locale.US keeps the format's digits independent of the device locale; the static block then
     * fixes the zone, so parsed text is read as CET time.
     */
    private static SimpleDateFormat dateFormatterInternal= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    static
    {
        dateFormatterInternal.setTimeZone(TimeZone.getTimeZone("CET"));
    }

    public static SimpleDateFormat dateFormatter() {
        return dateFormatterInternal;
    }

    /**
     * Values other than Double are parsed from text: Integer 3 becomes "3" and then 3.0, and
     * unparsable text throws NumberFormatException.
     */
    public static double doubleFromObject(Object object)
    {
        if (object == null)
            return 0;
        else if(object instanceof Double)
            return (Double) object;
        else
            return Double.valueOf(object.toString());
    }

    public static int integerFromObject(Object object)
    {
        // Unlike the other converters, a parse failure is swallowed and returns 0. Parsing goes
        // through Double, so decimals truncate toward zero: "7.9" gives 7 and "-2.5" gives -2.
        int result = 0;
        if (object != null)
        {
            if (object instanceof Integer)
                result = (Integer) object;
            else
            {
                try
                {
                    result = Double.valueOf(object.toString()).intValue();
                }
                catch (Exception e)
                {
                }
            }
        }
        return result;
    }

    public static float floatFromObject(Object object)
    {
        if (object == null)
            return 0;
        else if(object instanceof Float)
            return (Float) object;
        else
            return Float.valueOf(object.toString());
    }

    /**
     * The result is typed long but passes through shortValue, so values outside the short range
     * wrap: "40000" gives -25536.
     */
    public static long shortFromObject(Object object)
    {
        if (object == null)
            return 0;
        else if(object instanceof Short)
            return (Short) object;
        else
            return Double.valueOf(object.toString()).shortValue();
    }

    /**
     * Decimal text truncates toward zero, so "3.7" gives 3.
     */
    public static long longFromObject(Object object)
    {
        if (object == null)
            return 0;
        else if(object instanceof Long)
            return (Long) object;
        else
            return Double.valueOf(object.toString()).longValue();
    }

    public static String stringFromObject(Object object)
    {
        if (object == null)
            return "";
        else if (object instanceof String)
            return (String) object;
        else
            return object.toString();
    }

    public static boolean booleanFromObject(Object object)
    {
        // A String is true only for "true", in any case. Other types must print as an integer, so
        // 1 gives true and 0 gives false, while a Double such as 1.0 prints "1.0" and throws.
        boolean result = false;
        if (object != null)
        {
            if (object instanceof Boolean)
                result = (Boolean) object;
            else if(object instanceof String)
                result = Boolean.valueOf((String) object);
            else
                result = Integer.valueOf(object.toString()) != 0;
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static String javaObjectToJSONString(Object object)
    {
        String result = "";
        // Null yields an empty string rather than the JSON literal "null".
        if (object != null)
            result = JSONUtils.javaObjectToJSONObject(object).toString();
        return result;
    }

    /**
     * A Long is taken as milliseconds since the epoch. Any other value is parsed with the internal
     * CET formatter; a parse failure is printed and returns null.
     */
    public static Date dateFromObject(Object object)
    {
        Date date;
        if (object == null)
            date = null;
        else if(object instanceof Date)
            date = (Date) object;
        else if(object instanceof Long)
            date = new Date((Long) object);
        else
        {
            try
            {
                date = dateFormatterInternal.parse(object.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                date = null;
            }
        }
        return date;
    }
}

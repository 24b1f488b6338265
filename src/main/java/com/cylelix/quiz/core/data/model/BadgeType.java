/*
 * Maps the integer badge type codes kept in the database to enum constants, two of which also
 * carry an aggregate badge UID suffix. A lookup map is filled once at class initialization, and
 * any null or unknown code falls back to BadgeTypeAggregate.
 */
package com.cylelix.quiz.core.data.model;

import java.util.HashMap;
import java.util.Map;

public enum BadgeType
{
    BadgeTypeAggregate(0),
    BadgeTypeFlawless(1, "-FlawlessBadgeCondition-Aggregate"),
    BadgeTypeTime(2, "-TimeBadgeCondition-Aggregate"),
    BadgeTypeQuizCount(3),
    BadgeTypeSeriesLength(4)
    ;

    private int value;
    /**
     * Null for the constants built with the one-argument constructor.
     */
    private String aggregateBadgeUID;

    private static Map<Integer, BadgeType> typesIntMap = new HashMap<Integer, BadgeType>();
    static
    {
        BadgeType[] types = BadgeType.values();
        for(BadgeType badgeType : types)
        {
            typesIntMap.put(badgeType.getValue(), badgeType);
        }
    }
    /**
     * Example: 2 returns BadgeTypeTime, while null or an unmapped code such as 7 returns
     * BadgeTypeAggregate.
     */
    public static BadgeType badgeTypeStatusFromInteger(Integer typeInt)
    {
        BadgeType result = BadgeTypeAggregate;
        if (typeInt == null)
        {
            result = BadgeTypeAggregate;
        }
        else
        {
            result = typesIntMap.get(typeInt);
            if (result == null)
            {
                result = BadgeTypeAggregate;
            }
        }

        return result;
    }

    BadgeType(int value, String aggregateBadgeUID)
    {
        this.value = value;
        this.aggregateBadgeUID = aggregateBadgeUID;
    }
    BadgeType(int value)
    {
        this.value = value;
        this.aggregateBadgeUID = null;
    }

    public int getValue()
    {
        return value;
    }
    public String getAggregateBadgeUID()
    {
        return aggregateBadgeUID;
    }

    /**
     * Quotes the code, e.g. BadgeTypeTime gives "type = '2'".
     */
    public String condition()
    {
        return "type = '" + value + "'";
    }
}

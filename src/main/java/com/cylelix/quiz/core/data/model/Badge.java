/*
 * Adds behavior to the stored badge: rebuilding the conditions of locked aggregate badges from the
 * badges they aggregate, reading and writing the unlocked flag as server JSON, and exposing a name
 * and description taken from the badge's condition. The condition strings it returns are WHERE
 * clauses over the unlocked column.
 */
package com.cylelix.quiz.core.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.cylelix.quiz.core.data.badgeCondition.AggregateBadgeCondition;
import com.cylelix.quiz.core.data.badgeCondition.BadgeCondition;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Badge extends AbstractBadge
{
    public static final String BADGES_FILE_EXTENSION = ".png";
    public static final String
    BADGES_FOLDER = "badges";


    public Badge()
    {
    }

    public Badge(Cursor cursor)
    {
        super(cursor);
    }

    public Badge(Map<String, Object> values)
    {
        super(values);
    }

    public Badge(ContentValues contentValues)
    {
        super(contentValues);
    }

    /**
     * Reloads every badge whose type column equals the aggregate code, and for each one still
     * locked rebuilds its condition from the badges matched by the condition's aggregated type,
     * then saves it; unlocked badges keep their condition. The stored condition must be an
     * AggregateBadgeCondition or the cast throws.
     */
    public static void refreshAggregateBadges()
    {
        List<Badge> aggregateBadges = Badge.helper().buildObjects("type = " + BadgeType.BadgeTypeAggregate.getValue());
        for (Badge badge : aggregateBadges)
        {
            if (!badge.isUnlocked())
            {
                AggregateBadgeCondition condition = (AggregateBadgeCondition)badge.getCondition();
                List<Badge> badges = Badge.helper().buildObjects(condition.aggregatedBadgesType().condition());
                condition = AggregateBadgeCondition.aggregateBadgeCondition(badges);
                badge.setCondition(condition);
                badge.save();
            }
        }
    }
    public static String wonBadgesCondition()
    {
        return "unlocked = 1";
    }
    public static String notWonBadgesCondition()
    {
        return "unlocked = 0";
    }

    /**
     * When "is_unlocked" is absent the badge is set locked, so each call overwrites any earlier
     * unlocked state.
     */
    public void configureWithServerData(JSONObject jsonData)
    {
        this.setUnlocked(jsonData.optBoolean("is_unlocked", false));
    }

    /**
     * Sends the uid as "id"; if a put throws, the stack trace is printed and the partly filled
     * object is returned.
     */
    public JSONObject appData()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("id", this.getUid());
            result.put("is_unlocked", this.getUnlocked());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    public void reset()
    {
        this.setUnlocked(false);
    }
    public String name()
    {
        return ((BadgeCondition)this.getCondition()).name();
    }
    public String badgeDescription()
    {
        return ((BadgeCondition)this.getCondition()).badgeDescription();
    }
    public BadgeType badgeType()
    {
        return BadgeType.badgeTypeStatusFromInteger(this.getType());
    }
}

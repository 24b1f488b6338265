/*
 * Defines a badge condition that is met only when every aggregated badge is unlocked. An instance
 * holds badge objects when built by the factory, or only their UIDs when restored from an archive.
 * In the second case getCachedBadgesList loads the badges from the database by UID on first use.
 * Archiving writes just the UIDs. Name, description and images come from the first aggregated
 * badge's condition through its aggregate methods, while this class's own aggregate methods return
 * null.
 */
package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.google.common.base.Joiner;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.model.BadgeType;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Condition on badges statuses
 *
 * Define a condition based on the unlock status of other badges using nested goals
 * (all others must be unlocked)
 * Those badges are only aggregated to display a global goal
 */
public class AggregateBadgeCondition extends BadgeCondition
{
    //region Attributes
    private List<Badge> badges;
    /**
     * The persisted form of the aggregated badges; badges stays null after restoring from an
     * archive until getCachedBadgesList fills it.
     */
    private List<String> badgesUIDs;
    //endregion

    //region Factories
    public static AggregateBadgeCondition aggregateBadgeCondition(List<Badge> aggregatedBadges)
    {
        // The given list is kept as is, alongside the UIDs taken from it in the same order.
        AggregateBadgeCondition result = new  AggregateBadgeCondition();

        List<String> badgesUIDs = new ArrayList<>();
        for (Badge badge : aggregatedBadges)
        {
            badgesUIDs.add(badge.getUid());
        }
        result.badges = aggregatedBadges;
        result.badgesUIDs = badgesUIDs;

        return result;
    }
    //endregion

    //region Abstract methods
    @Override
    public boolean conditionMet(QuizManager quizManager)
    {
        // An empty list has no locked badge, so the condition counts as met.
        List<Badge> aggregatedBadges = getCachedBadgesList();
        for (Badge badge : aggregatedBadges)
        {
            if (!badge.getUnlocked())
            {
                return false;
            }
        }

        return true;
    }
    //endregion

    //region Abstract + Archiving methods
    public static final String BADGES_UID_KEY = "badgesUID";
    @Override
    public JSONObject archiveObject() throws JSONException
    {
        JSONArray badgesUIDs = new JSONArray();
        for (String uid : this.badgesUIDs)
        {
            badgesUIDs.put(uid);
        }

        JSONObject json = new JSONObject();
        json.put(BADGES_UID_KEY, badgesUIDs);

        return json;
    }

    /**
     * The query runs once; later calls return the same list, so conditionMet reads the unlocked
     * flags of the objects loaded at that time.
     */
    private List<Badge> getCachedBadgesList()
    {
        if (badges==null)
        {
            // Quotes are doubled so each UID stays a single SQL string literal
            List<String> escapedUIDs = new ArrayList<>();
            for (String uid : badgesUIDs)
            {
                escapedUIDs.add(uid.replace("'", "''"));
            }
            // For UIDs a and b'c the condition becomes uid in ('a', 'b''c').
            Cursor cursor = Badge.helper().allObjectsCursorWithCondition("uid in ('"+ Joiner.on("', '").join(escapedUIDs) +"')");
            badges = Badge.helper().buildObjects(cursor);
            cursor.close();
        }
        return badges;
    }

    @Override
    public void configureObjectFromArchive(JSONObject json) throws JSONException
    {
        // badges is not cleared here, so a later lazy query runs only if it is still null.
        this.badgesUIDs = new ArrayList<>();

        // getJSONArray throws JSONException if the key is absent.
        JSONArray badgesUIDs = json.getJSONArray(BADGES_UID_KEY);
        for (int i=0; i<badgesUIDs.length(); i++)
        {
            this.badgesUIDs.add(badgesUIDs.getString(i));
        }
    }
    //endregion

    //region Abstract Drawable
    @Override
    public Drawable aggregateListIconImage(Context context)
    {
        return null;
    }

    @Override
    public Drawable aggregateBadgeWonImage(Context context)
    {
        return null;
    }

    @Override
    public String aggregateName()
    {
        return null;
    }

    @Override
    public String aggregateBadgeDescription()
    {
        return null;
    }

    @Override
    public Drawable listIconImage(Context context)
    {
        // Each of these delegating methods reads element 0, so an empty badge list throws
        // IndexOutOfBoundsException.
        return ((BadgeCondition) getCachedBadgesList().get(0).getCondition()).aggregateListIconImage(context);
    }

    @Override
    public Drawable badgeWonDrawable(Context context)
    {
        return ((BadgeCondition) getCachedBadgesList().get(0).getCondition()).aggregateBadgeWonImage(context);
    }

    @Override
    public String name()
    {
        return ((BadgeCondition) getCachedBadgesList().get(0).getCondition()).aggregateName();
    }

    @Override
    public String badgeDescription()
    {
        return ((BadgeCondition) getCachedBadgesList().get(0).getCondition()).aggregateBadgeDescription();
    }


    public BadgeType aggregatedBadgesType()
    {
        return getCachedBadgesList().get(0).badgeType();
    }
    //endregion
}

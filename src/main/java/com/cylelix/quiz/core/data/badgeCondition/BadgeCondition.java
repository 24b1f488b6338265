package com.cylelix.quiz.core.data.badgeCondition;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.model.ArchivableObject;
import com.cylelix.quiz.core.data.model.Badge;
import com.cylelix.quiz.core.data.quizManager.QuizManager;

/**
 * What a badge asks of a finished quiz, and how the badge shows. The methods named aggregate* give
 * the display of the aggregate badge that groups badges of this condition.
 */
public abstract class BadgeCondition implements ArchivableObject
{
    public abstract boolean conditionMet(QuizManager quizManager);

    public abstract Drawable aggregateListIconImage(Context context);

    public abstract Drawable aggregateBadgeWonImage(Context context);

    public abstract String aggregateName();

    public abstract String aggregateBadgeDescription();

    public abstract Drawable listIconImage(Context context);

    public abstract Drawable badgeWonDrawable(Context context);

    public abstract String name();

    public abstract String badgeDescription();

    /**
     * A badge image of the data files' badges folder.
     */
    protected static Drawable badgeImage(String name)
    {
        return AssetsManager.sharedInstance().drawableForFile(Badge.BADGES_FOLDER + "/" + name + Badge.BADGES_FILE_EXTENSION);
    }
}

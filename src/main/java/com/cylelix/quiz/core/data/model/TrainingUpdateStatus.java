package com.cylelix.quiz.core.data.model;

/**
 * The phases of a training update, in the order they run.
 */
public enum TrainingUpdateStatus
{
    Downloading(0),
    UpdatingAssets(1),
    UpdatingDatabase(2),
    Completion(3);

    private final int value;

    TrainingUpdateStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * An unknown value gives Downloading.
     */
    public static TrainingUpdateStatus trainingUpdateStatusFromInteger(int value)
    {
        for (TrainingUpdateStatus status : values())
        {
            if (status.value == value)
                return status;
        }
        return Downloading;
    }
}

package com.cylelix.quiz.core.data.dataUpdate;

/**
 * Why a data update failed, carried by UpdateEvent.
 */
public enum UpdateManagerFailureReason {
    NetworkError,
    ProcessingError,
    NotEnoughSpace,
    WrongPlatformVersion,
    UpdateManagerDisabled
}

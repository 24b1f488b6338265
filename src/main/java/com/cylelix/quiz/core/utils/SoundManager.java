/*
 * Loads six sound resources into one SoundPool when initSoundManager runs, and plays them by enum
 * value. Loading is asynchronous, so a completion listener records each sample that loaded, and
 * playSound plays only those. sharedInstance gives null until initSoundManager runs, and after
 * close nothing plays.
 */
package com.cylelix.quiz.core.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cylelix.quiz.core.R;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the app's short sound effects, loaded once into a SoundPool. A sound still loading is
 * skipped.
 */
public class SoundManager
{
    public enum SoundEffect
    {
        ButtonSoundEffet,
        WrongAnswerSoundEffet,
        RightAnswerSoundEffet,
        RocketSoundEffet,
        GameOver,
        ChallengeCompleted
    }

    private static SoundManager sharedInstance;

    private SoundPool soundPool;
    private final Map<SoundEffect, Integer> soundIds = new EnumMap<>(SoundEffect.class);
    private final Set<Integer> loadedSoundIds = new HashSet<>();

    public static void initSoundManager(Context context)
    {
        sharedInstance = new SoundManager(context);
    }

    public static SoundManager sharedInstance()
    {
        return sharedInstance;
    }

    @SuppressWarnings("deprecation")
    private SoundManager(Context context)
    {
        // At most four sounds play at once, on the music stream; the last argument, the
        // sample-rate quality, is passed as 0.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status)
            {
                // A status of 0 means the sample loaded. A failed load is never recorded, so that
                // effect stays silent.
                if (status == 0)
                {
                    // The listener does not hold the SoundManager monitor, so the set has its own
                    // lock, which playSound also takes before reading it.
                    synchronized (loadedSoundIds)
                    {
                        loadedSoundIds.add(sampleId);
                    }
                }
            }
        });
        soundIds.put(SoundEffect.ButtonSoundEffet, soundPool.load(context, R.raw.sound_button, 1));
        soundIds.put(SoundEffect.WrongAnswerSoundEffet, soundPool.load(context, R.raw.sound_wrong_answer, 1));
        soundIds.put(SoundEffect.RightAnswerSoundEffet, soundPool.load(context, R.raw.sound_right_answer, 1));
        soundIds.put(SoundEffect.RocketSoundEffet, soundPool.load(context, R.raw.sound_rocket, 1));
        soundIds.put(SoundEffect.GameOver, soundPool.load(context, R.raw.sound_game_over, 1));
        soundIds.put(SoundEffect.ChallengeCompleted, soundPool.load(context, R.raw.sound_challenge_completed, 1));
    }

    public synchronized void playSound(SoundEffect effect)
    {
        Integer soundId = soundIds.get(effect);
        boolean loaded;
        synchronized (loadedSoundIds)
        {
            loaded = soundId != null && loadedSoundIds.contains(soundId);
        }
        // Plays at full volume on both channels, with priority 1, no loop and normal rate.
        if (soundPool != null && loaded)
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }

    public synchronized void close()
    {
        if (soundPool != null)
        {
            soundPool.release();
            // Nulling the pool makes later playSound calls do nothing and makes a second close
            // harmless.
            soundPool = null;
        }
    }
}

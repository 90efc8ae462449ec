package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, a device: it plays nothing and
 * only keeps the state the game reads, 0 while playing.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}

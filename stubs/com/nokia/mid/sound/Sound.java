/*
 * Plain stand-in for Nokia's UI API sound class, a device API that no registry serves. It takes
 * the ringtone bytes and plays nothing; SoundPlayer is its only caller.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}

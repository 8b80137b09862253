package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, which no registry serves. Sound output is a device, and these
 * machines have no audio line: this plain stand-in keeps the clip and whether it is playing.
 */
public class Sound {

    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int format;
    private boolean playing;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}

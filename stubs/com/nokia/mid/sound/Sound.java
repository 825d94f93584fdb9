package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's tone player (a device), which no registry serves: it holds the
 * tone data and keeps whether it is playing, but makes no sound.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    public final byte[] data;
    public int gain;
    public boolean playing;

    public Sound(byte[] data, int type)
    {
        if(data == null) throw new IllegalArgumentException();
        this.data = data;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}

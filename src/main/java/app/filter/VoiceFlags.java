/*
 * Holds an enabled switch and base flag bits for each voice. Out-of-range indexes count as
 * enabled, and buildFlags packs each voice into one int.
 */
package app.filter;

import app.base.Notifier;

public class VoiceFlags extends Notifier
{
    private final VoiceState[] voices;

    private static class VoiceState
    {
        int flagBits = 1;
        boolean enabled = true;
    }

    private int[] flags;

    public VoiceFlags(int voiceNum)
    {
        voices = new VoiceState[voiceNum];

        flags = new int[voiceNum];

        for (int i = 0; i < voices.length; i++)
        {
            voices[i] = new VoiceState();
        }
    }

    public boolean isEnabled(int index)
    {
        if (index >= 0 && index < voices.length)
        {
            return voices[index].enabled;
        }

        return true;
    }

    /**
     * Refills and returns the same array on every call, so earlier callers see later results.
     * Example: an enabled voice gives 1 | 8 = 9, and a disabled one gives 1.
     */
    public int[] buildFlags()
    {
        for (int i = 0; i < voices.length; i++)
        {
            flags[i] = voices[i].flagBits;
            if (voices[i].enabled)
            {
                // enabled voices carry bit 8
                flags[i] |= 8;
            }
        }

        return flags;
    }
}

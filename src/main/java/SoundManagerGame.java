/**
 * The game state that SoundManager and BitUtil share: the view size, the frame offset table, the
 * flag word, the mute switch and the content type of each sound type.
 */
final class SoundManagerGame
{
    // The canvas size, set by Game.init.
    static int viewWidth;
    /**
     * BitUtil.adjustY takes the height's excess over 400 off a y, as BitUtilTest checks.
     */
    static int viewHeight;

    // Start offset of each frame, with one more entry for the end of the last.
    static int[] frameOffsets;

    /**
     * Flag n is bit 1 << n: with 10, BitUtil.isFlagSet(1) is true and isFlagSet(2) false.
     */
    static int flags;

    // While set, SoundManager starts no sound.
    static boolean soundMuted;

    // Sound type 0 is MIDI, 1 WAV, 2 MP3.
    private static final String[] contentTypes = { "audio/midi", "audio/x-wav", "audio/mpeg" };

    static String getContentType(int type)
    {
        // A type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return contentTypes[type];
    }
}

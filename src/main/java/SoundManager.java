/*
 * Callers push five-int events into a per-channel ring in eventQueue through queueSound and
 * stopChannel, and processEvents later drains each ring in order, turning load, release, play,
 * stop, pause and resume events into calls on MIDP Player objects. Sound bytes come in through
 * loadSoundData and are either kept raw, so setSound builds a Player when the sound is needed, or
 * wrapped at once in a preloaded Player. playState, currentSound and playPosition carry each
 * channel's state from one call to the next. initialize must run first; until then loadSoundData
 * and the event calls do nothing, and getCurrentSound returns -1.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Static sound system driven by per-channel event queues: callers enqueue events and processEvents
 * applies them. channelCount is fixed at 1.
 */
final class SoundManager implements Runnable
{
    static int getCurrentSound(int channel)
    {
        // Always reads slot 0 whatever channel is passed, which matches the single channel.
        return !initialized?-1:currentSound != null?currentSound[0]:-1;
    }

    // Event types: 1 = load, 2 = release, 3 = play, 4 = stop, 5 = pause, 6 = resume
    static void processEvents()

    {
        if(initialized)
        {
            for(int channel = 0; channel < channelCount; channel++)
            {
                // currentEvent[0..4] receive the oldest event and currentEvent[5] the count before
                // removal, so a value above 0 means an event was taken.
                dequeueEvent(channel, currentEvent);
                if(currentEvent[5] > 0)
                {
                    // A channel marked playing whose player has since stopped, for example after a
                    // finite loop ran out, falls back to state 1 before any event is applied; if
                    // isPlaying throws, the channel is treated as not playing.
                    if(playState[channel] == 2)
                    {
                        boolean playing = false;
                        try
                        {
                            playing = isPlaying(channel);
                        }
                        catch(Exception ignored) { }
                        if(!playing)
                        {
                            playState[channel] = 1;
                        }
                    }
                    // Draining stops when a dequeue reports zero. Each event has its own try, so a
                    // failing Player call skips only that event.
                    for(; currentEvent[5] > 0; dequeueEvent(channel, currentEvent))
                    {
                        try
                        {
                            int soundIndex;
                            int volume;
                            int position;
                            int loopCount;
                            // Events blanked to type 0 by enqueueEvent reach the default branch
                            // and are skipped.
                            switch(currentEvent[0])
                            {
                                case 1:
                                    setSound(channel, currentEvent[1], currentEvent[2]);
                                    break;
                                case 2:
                                    releasePlayer(channel);
                                    break;
                                case 3:
                                    soundIndex = currentEvent[1];
                                    position = currentEvent[2];
                                    loopCount = currentEvent[4];
                                    volume = currentEvent[3];
                                    // While muted, a play event is dropped without loading
                                    // anything.
                                    if(!SoundManagerGame.soundMuted)
                                    {
                                        setSound(channel, soundIndex, position);
                                        if(SoundManagerGame.soundMuted)
                                        {
                                            break;
                                        }
                                        // setSound may leave no player because the sound has no
                                        // data. It may also leave the channel in state 2 because
                                        // the new position was higher or the same sound was
                                        // already loaded. In both cases nothing is started.
                                        if(playState[channel] != 1 || players[channel] == null)
                                        {
                                            break;
                                        }
                                        // A loop count of 0 becomes -1, which Player treats as
                                        // looping without end.
                                        if(loopCount == 0)
                                        {
                                            players[channel].setLoopCount(-1);
                                        }
                                        else
                                        {
                                            players[channel].setLoopCount(loopCount);
                                        }
                                        players[channel].start();
                                        playState[channel] = 2;
                                        volumeLevel[channel] = volume;
                                        loopCounts[channel] = loopCount;
                                        playPosition[channel] = position;
                                        // The bookkeeping is recorded only after start returns; if
                                        // start throws, the catch leaves the channel in state 1.
                                        currentSound[channel] = soundIndex;
                                    }
                                    break;
                                case 4:
                                    if(players[channel] != null)
                                    {
                                        players[channel].stop();
                                        playState[channel] = 1;
                                    }
                                    break;
                                case 5:
                                    // Pausing is a Player stop marked with state 3, so only a
                                    // paused channel is resumed by event 6.
                                    if(playState[channel] == 2 && players[channel] != null)
                                    {
                                        players[channel].stop();
                                        playState[channel] = 3;
                                    }
                                    break;
                                case 6:
                                    if(playState[channel] == 3 && players[channel] != null)
                                    {
                                        players[channel].start();
                                        playState[channel] = 2;
                                    }
                                default:
                                    break;
                            }
                        }
                        catch(Exception ignored)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Allocates the per-channel arrays and 37 sound slots. eventQueue holds 7 events of 5 ints for
     * each channel, and currentEvent has a sixth int for the dequeue count.
     */
    static void initialize(int config)
    {
        players = new Player[channelCount];
        preloadedPlayers = new Player[37];
        currentSound = new int[channelCount];
        playPosition = new int[channelCount];
        playState = new int[channelCount];
        volumeLevel = new int[channelCount];
        loopCounts = new int[channelCount];
        eventQueue = new int[channelCount * 7 * 5];
        queueHead = new int[channelCount];
        queueCount = new int[channelCount];
        currentEvent = new int[6];
        for(int channel = 0; channel < channelCount; channel++)
        {
            currentSound[channel] = -1;
            queueHead[channel] = 0;
            queueCount[channel] = 0;
        }
        soundSlots = 37;
        soundData = new byte[37][];
        soundTypes = new int[soundSlots];
        masterVolume = 100;
        initialized = true;
    }

    private static void setSound(int channel, int sound, int position) throws IOException, MediaException
    {
        // position works as a priority where a lower value wins. While a sound plays at position
        // 2, a request at 5 leaves it alone and a request at 1 goes ahead.
        if(playState[channel] != 2 || playPosition[channel] >= position)
        {
            // The same sound already loaded is not reloaded unless the channel has no player
            // (state 0).
            if(currentSound[channel] != sound || playState[channel] == 0)
            {
                int previousSound = currentSound[channel];
                releasePlayer(channel);
                // A preloaded player is taken first, otherwise one is built from the raw bytes. If
                // there are no bytes either, the method returns with the channel released: state 0
                // and current sound -1.
                players[channel] = preloadedPlayers[sound];
                if(players[channel] == null)
                {
                    if(soundData[sound] == null)
                    {
                        return;
                    }

                    players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), SoundManagerGame.getContentType(soundTypes[sound]));
                }
                if(players[channel] != null)
                {
                    players[channel].realize();
                    players[channel].prefetch();
                    playState[channel] = 1;
                    currentSound[channel] = sound;
                    // releasePlayer has already stopped the channel's own player. This also stops
                    // the previous sound's preloaded player if it is still started.
                    if(previousSound >= 0 && previousSound < soundSlots)
                    {
                        if(preloadedPlayers[previousSound] != null && preloadedPlayers[previousSound].getState() == Player.STARTED)
                        {
                            preloadedPlayers[previousSound].stop();
                        }
                    }
                }
            }
        }
    }

    static void queueSound(int channel, int sound, int position, int loopCount, int volume)
    {
        // Negative sound indices are ignored.
        if(sound >= 0)
        {
            pushEvent(channel, 3, sound, position, volume, loopCount);
        }
    }

    // Each channel owns a ring buffer of 7 events, 5 ints per event
    private static void enqueueEvent(int channel, int eventType, int soundIndex, int position, int volume, int loopCount)
    {
        if(initialized)
        {
            int head = queueHead[channel];
            int count = queueCount[channel];
            int index;
            int i;
            // These loops wrap head + count into 0..6 without %: head 5 with count 4 gives 9, then
            // 2.
            for(index = head + count; index >= 7; index -= 7) {}
            for(; index < 0; index += 7) {}
            // Drop queued events of the same type that this one supersedes
            for(i = 0; i < count; i++)
            {
                int j;
                // j walks backward from the newest queued event, wrapped into 0..6 in the same
                // way.
                for(j = index - i - 1; j >= 7; j -= 7) {}
                for(; j < 0; j += 7) {}
                int k = channel * 7 * 5 + j * 5;
                // For play and load, only queued entries whose position is at least the new one
                // are blanked. A queued play at position 3 is cleared by a new play at 2 but kept
                // for one at 4. Blanked entries keep their slot and count.
                if(eventQueue[k] == eventType && (eventType != 3 && eventType != 1 || eventQueue[k + 2] >= position))
                {
                    eventQueue[k] = 0;
                }
            }
            int base = channel * 7 * 5;
            int slot = index * 5;
            eventQueue[base + slot] = eventType;
            eventQueue[base + slot + 1] = soundIndex;
            eventQueue[base + slot + 2] = position;
            eventQueue[base + slot + 3] = volume;
            eventQueue[base + slot + 4] = loopCount;
            // A full ring drops its oldest event, whose slot the new one has just taken.
            if(count == 7)
            {
                queueHead[channel] = (head + 1) % 7;
            }
            else
            {
                queueCount[channel]++;
            }
        }
    }

    // Copies the next event into eventData; eventData[5] receives the queued count
    private static void dequeueEvent(int channel, int[] eventData)
    {
        // The count is stored before the decrement, so 1 means this was the last queued event.
        eventData[5] = queueCount[channel];
        if(queueCount[channel] > 0)
        {
            int offset = queueHead[channel];
            int index = channel * 7 * 5 + offset * 5;
            System.arraycopy(eventQueue, index, eventData, 0, 5);
            offset = queueHead[channel];
            int next;
            for(next = offset + 1; next >= 7; next -= 7) {}
            for(; next < 0; next += 7) {}
            queueHead[channel] = next;
            queueCount[channel]--;
        }
    }

    static void loadSoundData(byte[] data, int type, int index, boolean preload) throws IOException, MediaException
    {
        if(initialized && data != null && data.length > 0)
        {
            // index must be below 37, the size set by initialize.
            soundData[index] = data;
            soundTypes[index] = type;
            if(preload)
            {
                // The raw bytes are dropped once the player exists, so isLoaded and setSound then
                // rely on preloadedPlayers[index].
                preloadedPlayers[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), SoundManagerGame.getContentType(soundTypes[index]));
                soundData[index] = null;
            }
        }
    }

    static boolean isLoaded(int index)
    {
        // True if either raw bytes or a preloaded player is held; false before initialize, since
        // both arrays are still null.
        return soundData != null && index < soundData.length && soundData[index] != null
            || preloadedPlayers != null && index < preloadedPlayers.length && preloadedPlayers[index] != null;
    }

    static void updateChannels()
    {
        for(int channel = 0; channel < channelCount; channel++)
        {
            // The stop is queued behind any pending events, so those still run when processEvents
            // drains the queue, and the stop comes last.
            stopChannel(channel);
        }
        processEvents();
    }

    final static void stopChannel(int channel)
    {
        pushEvent(channel, 4, -1, -1, -1, -1);
    }

    private static void pushEvent(int channel, int event, int sound, int position, int volume, int loopCount)
    {
        enqueueEvent(channel, event, sound, position, volume, loopCount);
    }

    protected static boolean isPlaying(int channel)
    {
        // A channel at or beyond channelCount reports not playing.
        return initialized && channel < channelCount && players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    private static void releasePlayer(int channel) throws MediaException
    {
        if(initialized)
        {
            if(players[channel] != null)
            {
                players[channel].stop();
                players[channel].deallocate();
                int previousSound = currentSound[channel];
                // Preloaded players are reused, so only players created on demand are closed
                if(previousSound < 0 || preloadedPlayers[previousSound] == null)
                {
                    players[channel].close();
                }
                players[channel] = null;
                System.gc();
            }
            // The state is reset even when no player was held, so state 0 always pairs with
            // current sound -1.
            playState[channel] = 0;
            currentSound[channel] = -1;
        }
    }

    @Override
    public final void run()
    {
    }

    private static int[] soundTypes;
    /**
     * setSound checks against this before it touches preloadedPlayers for the previous sound.
     */
    private static int soundSlots = 0;
    private static byte soundData[][];
    private static int masterVolume;
    private static boolean initialized = false;
    private static final int channelCount = 1;
    private static Player[] players;
    private static Player[] preloadedPlayers;
    private static int[] currentSound;
    private static int[] playPosition;
    private static int[] volumeLevel;
    private static int[] loopCounts;
    private static int[] eventQueue;
    private static int[] queueHead;
    private static int[] queueCount;
    private static int[] currentEvent;
    // 0 = no player, 1 = prefetched, 2 = playing, 3 = paused
    private static int[] playState;
    private static int soundCount = -1;
}

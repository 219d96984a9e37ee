package unnamed;

import java.util.Vector;

/**
 * One piece of a Timeline: a span of duration ms over which six values move from the start the
 * Timeline hands in to this segment's own end values, with actors shown and moved over their own
 * windows, and timed sound and effect events. Times are ms from the segment's start; values and
 * positions are 16.16.
 */
public final class Segment {
    public final int id;

    public final int duration;

    public final boolean looping;

    public final int actorCount;

    /** Number of effect slots the Timeline keeps while this segment plays. */
    public final int effectCount;

    private final int[] startValues = new int[6];

    private final int[] endValues = new int[6];

    /** This segment's own end values; -1 takes the end value the Timeline passes to setEnd. */
    private final int[] keyValues = { -1, -1, -1, -1, -1, -1 };

    private final int[] actorTypes;
    private final int[] actorMotions;
    private final int[] actorAnims;
    private final int[] actorHeadings;
    private final int[] showTimes;
    private final int[] hideTimes;
    /** Per actor: x, y, z where its window starts, then x, y, z where it ends. */
    private final int[][] actorPaths;
    private final boolean[] prepared;

    /** Sound events as { time, sound index }, effect events as { time, kind, x, y, z }. */
    private final Vector sounds = new Vector();
    private final Vector events = new Vector();

    /** Last segment time each event list was run up to; -1 before the first call. */
    private int heardTime;
    private int eventTime;

    public Segment(int id, int duration, boolean looping, int actorCount, int effectCount) {
        this.id = id;
        this.duration = duration;
        this.looping = looping;
        this.actorCount = actorCount;
        this.effectCount = effectCount;
        actorTypes = new int[actorCount];
        actorMotions = new int[actorCount];
        actorAnims = new int[actorCount];
        actorHeadings = new int[actorCount];
        showTimes = new int[actorCount];
        hideTimes = new int[actorCount];
        actorPaths = new int[actorCount][6];
        prepared = new boolean[actorCount];
        // Starts with every actor unprepared and both event clocks at -1.
        reset();
    }

    public final void setValues(int a, int b, int c, int d, int e, int f) {
        store(keyValues, a, b, c, d, e, f);
    }

    public final void reset() {
        for (int i = 0; i < actorCount; ++i) {
            prepared[i] = false;
        }

        // -1 makes the first run include events timed at 0, since they must be later than from.
        heardTime = -1;
        eventTime = -1;
    }

    public final void setStart(int a, int b, int c, int d, int e, int f) {
        store(startValues, a, b, c, d, e, f);
        // The Timeline builds fresh actors for each start, so none of them is prepared yet.
        reset();
    }

    public final void setEnd(int a, int b, int c, int d, int e, int f) {
        store(endValues, a, b, c, d, e, f);

        // Key values set by setValues override what the Timeline passed in.
        for (int i = 0; i < 6; ++i) {
            if (keyValues[i] != -1) {
                endValues[i] = keyValues[i];
            }
        }
    }

    /**
     * Progress through the segment at time t as a 16.16 fraction, 0 at the start and 0x10000 from
     * duration on.
     */
    public final int progressAt(int t) {
        // A duration of 0 or less jumps straight to the end values, which also avoids a division
        // by zero.
        if (duration <= 0 || t >= duration) {
            return 0x10000;
        }

        if (t <= 0) {
            return 0;
        }

        // The long keeps t << 16 from overflowing past 32767 ms. t = 500 with a duration of 2000
        // gives 16384, which is 0.25.
        return (int) (((long) t << 16) / duration);
    }

    /**
     * Writes the six values at time t into out. A value left at -1 on one side takes the other
     * side's value.
     */
    public final void sampleValues(int[] out, int t) {
        int progress = progressAt(t);

        for (int i = 0; i < 6; ++i) {
            int from = startValues[i];
            int to = endValues[i];

            if (from == -1) {
                out[i] = to;
            } else if (to == -1) {
                out[i] = from;
            } else {
                // from + (to - from) * progress: from 10.0, to 20.0 at 0.25 gives 12.5.
                out[i] = from + FixedMath.mul(to - from, progress);
            }
        }
    }

    /** True once actor i has been set up by prepareActor. */
    public final boolean isDynamic(int i) {
        return prepared[i];
    }

    /**
     * Sets actor i up once its show time has come: its figure type, motion and heading. Returns
     * true when that happened and the actor is to be shown now.
     */
    public final boolean prepareActor(GameObject actor, int i, int t) {
        // Each actor is set up only once per start, and not before its show time.
        if (prepared[i] || t < showTimes[i]) {
            return false;
        }

        actor.setMotion(actorTypes[i], actorMotions[i], actorAnims[i], looping);
        actor.setHeading(actorHeadings[i]);
        prepared[i] = true;
        // Returns false when the actor is already past its hide time, even though it was set up.
        return isActorVisible(i, t);
    }

    public final boolean isActorVisible(int i, int t) {
        // A negative hide time means the actor is never hidden.
        return t >= showTimes[i] && (hideTimes[i] < 0 || t < hideTimes[i]);
    }

    /** Writes actor i's position at time t into out[0..2]. */
    public final void actorPosition(int[] out, int i, int t) {
        // Without a hide time, the actor moves until the segment ends.
        int end = hideTimes[i] < 0 ? duration : hideTimes[i];
        int start = showTimes[i];
        int progress = 0x10000;

        if (t <= start) {
            progress = 0;
        } else if (t < end) {
            // Only reached when start < t < end, so end - start is positive and never zero.
            progress = (int) (((long) (t - start) << 16) / (end - start));
        }

        int[] path = actorPaths[i];
        out[0] = path[0] + FixedMath.mul(path[3] - path[0], progress);
        out[1] = path[1] + FixedMath.mul(path[4] - path[1], progress);
        out[2] = path[2] + FixedMath.mul(path[5] - path[2], progress);
    }

    /**
     * Plays each sound whose time was passed since the last call (on the first call, since the
     * start), at most delta ms back.
     */
    public final void notifyListener(int t, int delta, SoundPlayer listener) {
        // Sounds play in the window (from, t]. delta caps how far back it reaches after a long
        // gap. If t is below the last time heard, nothing plays until reset.
        int from = heardTime < 0 ? -1 : Math.max(t - delta, heardTime);

        for (int i = 0; i < sounds.size(); ++i) {
            int[] sound = (int[]) sounds.elementAt(i);

            if (sound[0] > from && sound[0] <= t) {
                listener.play(sound[1]);
            }
        }

        heardTime = t;
    }

    /**
     * Spawns each effect whose time was passed since the last call (on the first call, since the
     * start), at most delta ms back.
     */
    public final void runEvents(int t, int delta, Timeline timeline) {
        // Uses the same window rule as notifyListener, with its own clock.
        int from = eventTime < 0 ? -1 : Math.max(t - delta, eventTime);

        for (int i = 0; i < events.size(); ++i) {
            int[] event = (int[]) events.elementAt(i);

            if (event[0] > from && event[0] <= t) {
                timeline.addEffect(event[1], event[2], event[3], event[4]);
            }
        }

        eventTime = t;
    }

    private static void store(int[] to, int a, int b, int c, int d, int e, int f) {
        to[0] = a;
        to[1] = b;
        to[2] = c;
        to[3] = d;
        to[4] = e;
        to[5] = f;
    }
}

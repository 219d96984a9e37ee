/*
 * Plays a list of Segment objects one after another on a shared clock, and drives each segment's
 * actors, effects and events on the owning TileMap. The caller fills the list with reset and
 * addSegment, seeds values with setInitial and setFinal, and then calls rewind, which resets every
 * segment and starts the first one. advance is then called once per tick. When a segment ends, the
 * six values it yields at its full duration become the start values of the next one, so segments
 * chain without jumps. Each segment gets fresh actors, which are added to and removed from the map
 * as their visibility changes.
 */
package unnamed;

public final class Timeline {
    /**
     * Scratch space for six sampled values or three coordinates. It is static, so every Timeline
     * shares it, and each use reads it straight after filling it.
     */
    private static final int[] SOLVER_BUFFER = new int[6];

    private TileMap owner;

    public int startTime;

    public boolean paused;

    private int initialA;

    private int initialB;

    private int initialC;

    private int initialD;

    private int initialE;

    private int initialF;

    private int finalA;

    private int finalB;

    private int finalC;

    private int finalD;

    private int finalE;

    private int finalF;

    /**
     * Total playback time, made of the deltas already scaled by speed; segment-local time is clock
     * minus segmentStartClock.
     */
    private int clock;

    private int segmentStartClock;

    /**
     * Multiplies every delta in advance; any value other than 1 also stops listener callbacks.
     */
    public int speed;

    /**
     * Index of the playing segment: -1 only inside rewind, segments.length or more once every
     * segment is done.
     */
    private int segmentIndex;

    private int addedSegments;

    private Segment[] segments;

    /**
     * Actors of the current segment, rebuilt by startSegment; actorActive records which of them
     * are currently added to the owner map.
     */
    private GameObject[] actors;
    private boolean[] actorActive;
    /**
     * Effect slots, sized by the current segment's effectCount; a null entry is a free slot.
     */
    private GameObject[] effects;

    public SoundPlayer listener;

    public Timeline(TileMap host) {
        owner = host;
        startTime = -1;
        initialA = -1;
        initialB = -1;
        initialC = -1;
        initialD = -1;
        initialE = -1;
        initialF = -1;
        finalA = -1;
        finalB = -1;
        finalC = -1;
        finalD = -1;
        finalE = -1;
        finalF = -1;
        clock = 0;
        segmentStartClock = 0;
        speed = 1;
        segmentIndex = 0;
        addedSegments = 0;
        listener = null;
        paused = false;
    }

    /**
     * Every slot must be filled through addSegment before rewind, which calls reset on each
     * one.
     */
    public final void reset(int capacity) {
        addedSegments = 0;
        segments = new Segment[capacity];
    }

    public final void addSegment(Segment segment) {
        // Segments beyond the capacity given to reset are dropped without notice.
        if (addedSegments < segments.length) {
            segments[addedSegments] = segment;
            ++addedSegments;
        }
    }

    public final void setInitial(int initialA, int initialB, int initialC, int initialD, int initialE, int initialF) {
        this.initialA = initialA;
        this.initialB = initialB;
        this.initialC = initialC;
        this.initialD = initialD;
        this.initialE = initialE;
        this.initialF = initialF;
    }

    public final void setFinal(int finalA, int finalB, int finalC, int finalD, int finalE, int finalF) {
        this.finalA = finalA;
        this.finalB = finalB;
        this.finalC = finalC;
        this.finalD = finalD;
        this.finalE = finalE;
        this.finalF = finalF;
    }

    public final void rewind(boolean paused) {
        this.paused = paused;
        // Starting at -1 makes nextSegment skip the hand-over step and move straight to index 0.
        segmentIndex = -1;
        clock = 0;

        for (int i = 0; i < segments.length; ++i) {
            segments[i].reset();
        }

        nextSegment();
    }

    public final void restart() {
        // Only removes the active actors from the map; the clock and the segment index stay as
        // they are.
        releaseActors();
    }

    public final void advance(int delta) {
        if (isFinished()) {
            return;
        } else {
            // Example: speed 2 and delta 16 give 32, which the clock, motion, effects and events
            // all receive.
            delta *= speed;
        }

        // The end check uses the clock from before this tick's delta, so on the tick a segment
        // ends the delta goes into switching and the new segment starts at time 0. Example: a
        // segment of duration 500 that started at clock 1000, with clock now 1520, calls
        // nextSegment here and segmentStartClock becomes 1520. While paused, the clock stays
        // frozen at the segment's end.
        if (isSegmentOver()) {
            if (!paused) {
                nextSegment();
            }
        } else {
            clock += delta;
        }

        int segmentTime = clock - segmentStartClock;

        // If nextSegment has just run past the end, this falls back to the last segment, which
        // matches the actor arrays still in place.
        Segment segment = currentSegment();
        TileMap map = owner;

        for (int i = 0; i < segment.actorCount; ++i) {
            GameObject actor = actors[i];

            // Static actors may be placed by prepareActor, and a true result adds them to the map;
            // dynamic actors move by their own motion instead.
            if (!segment.isDynamic(i)) {
                if (segment.prepareActor(actor, i, segmentTime)) {
                    map.addObject(actor);
                    actorActive[i] = true;
                }
            }

            if (segment.isDynamic(i)) {
                actor.advanceMotion(delta);
            }

            // Visibility at segment time decides map membership: a visible actor is added once and
            // moved to the first three buffer slots, and a hidden one is removed.
            if (segment.isActorVisible(i, segmentTime)) {
                if (!actorActive[i]) {
                    map.addObject(actor);
                    actorActive[i] = true;
                }

                segment.actorPosition(SOLVER_BUFFER, i, segmentTime);
                actor.setPosition(SOLVER_BUFFER[0], SOLVER_BUFFER[1], SOLVER_BUFFER[2]);

                // cellIndex is refreshed from the tile under the new position.
                actor.cellIndex = map.tileAt(SOLVER_BUFFER[0], SOLVER_BUFFER[1], SOLVER_BUFFER[2]);
            } else if (actorActive[i]) {
                map.removeObject(actor);
                actorActive[i] = false;
            }
        }

        if (listener != null) {
            // Listener callbacks happen only at normal speed.
            if (speed == 1) {
                segment.notifyListener(segmentTime, delta, listener);
            }
        }

        GameObject[] effects = this.effects;

        // Each effect ticks with the scaled delta.
        for (int i = 0; i < effects.length; ++i) {
            GameObject effect;

            if ((effect = effects[i]) != null) {
                effect.onEvent(delta);
                // Once onEvent leaves finished set, the effect is released and its slot is freed.
                if (effect.finished) {
                    map.releaseEffect(effect);
                    effects[i] = null;
                }
            }
        }

        // Events run last, after actors and effects have moved, and receive this Timeline.
        segment.runEvents(segmentTime, delta, this);
    }

    /**
     * Spawns into the first free slot; when every slot is taken, the request is dropped.
     */
    public final void addEffect(int kind, int x, int y, int z) {
        GameObject[] effects = this.effects;

        for (int i = 0; i < effects.length; ++i) {
            if (effects[i] == null) {
                effects[i] = owner.spawnEffect(kind, x, y, z);
                return;
            }
        }
    }

    public final boolean isFinished() {
        return segmentIndex >= segments.length;
    }

    /**
     * Example: with duration 500 and a start at clock 1000, the segment is over from clock 1500
     * on.
     */
    public final boolean isSegmentOver() {
        Segment segment = currentSegment();
        return segment.duration <= (clock - segmentStartClock);
    }

    public final boolean isOnLastSegment() {
        // True on the last segment and also after the end.
        return segmentIndex >= segments.length - 1;
    }

    public final boolean isLooping() {
        return currentSegment().looping;
    }

    public final void nextSegment() {
        // The ending segment's values at its full duration become the next segment's start values
        // before its actors leave the map.
        if (segmentIndex >= 0) {
            currentSegment().sampleValues(SOLVER_BUFFER, currentSegment().duration);

            setInitial(SOLVER_BUFFER[0], SOLVER_BUFFER[1], SOLVER_BUFFER[2], SOLVER_BUFFER[3], SOLVER_BUFFER[4], SOLVER_BUFFER[5]);
            releaseActors();
        }

        ++segmentIndex;
        // Past the last segment nothing starts, and isFinished turns true.
        if (segmentIndex < segments.length) {
            startSegment(segmentIndex);
        }
    }

    public final void startSegment(int segmentIndex) {
        segmentStartClock = clock;

        // Start values are the previous segment's end values, or those from setInitial before the
        // first segment; end values always come from setFinal.
        segments[segmentIndex].setStart(initialA, initialB, initialC, initialD, initialE, initialF);
        segments[segmentIndex].setEnd(finalA, finalB, finalC, finalD, finalE, finalF);

        int actorCount = 0;
        // Actors are always new objects; the previous segment's actors are not reused.
        actors = new GameObject[(actorCount = segments[segmentIndex].actorCount)];
        actorActive = new boolean[actorCount];

        for (int i = 0; i < actorCount; ++i) {
            actors[i] = new GameObject(0, 0, 0, 0, 0, 0, 0);
            actorActive[i] = false;
        }

        effects = new GameObject[segments[segmentIndex].effectCount];
    }

    private void releaseActors() {
        for (int i = 0; i < actorActive.length; ++i) {
            if (actorActive[i]) {
                owner.removeObject(actors[i]);
            }
        }
    }

    public final int currentValue() {
        return currentSegment().progressAt(clock - segmentStartClock);
    }

    /**
     * Samples at segment-local time; after the end it samples the last segment, whose clocks no
     * longer move.
     */
    public final void readValues(int[] out) {
        int segmentTime = clock - segmentStartClock;
        if (isFinished()) {
            segments[segments.length - 1].sampleValues(out, segmentTime);
        } else {
            segments[segmentIndex].sampleValues(out, segmentTime);
        }
    }

    public final int currentIndex() {
        // Returns -1 when nothing has been added or while rewind runs; after the end it returns
        // the last segment's id.
        if (addedSegments <= 0 || segmentIndex < 0) {
            return -1;
        }

        if (isFinished()) {
            return segments[segments.length - 1].id;
        }

        return segments[segmentIndex].id;
    }

    public final Segment currentSegment() {
        // Clamps to the last index once finished, so callers still get a segment after the end;
        // this needs at least one segment.
        int index = segmentIndex;

        if (isFinished()) {
            index = segments.length - 1;
        }

        return segments[index];
    }
}

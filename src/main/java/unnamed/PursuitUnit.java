/*
 * Drives one enemy unit as a numbered state machine that runs once per tick through onEvent. Each
 * tick, updateTargeting picks a target, works out the reach and strike flags and turns the unit;
 * the per-state handler then idles, moves, aims, fires, flinches or dies. Every state change goes
 * through setState, which sets the clip, the movement flags and the per-state counters, and fires
 * a shot on entering state 10 or 5. Movement steers toward the shared goal in homeX/homeY, which
 * comes from patrol path points, from grid waypoints found by repath's cover search, or from lunge
 * and retreat targets. Per-kind tuning is read from a 30-value table row in reset, and
 * Unit.tempIndices serves as shared scratch space.
 */
package unnamed;

import java.util.Vector;

/**
 * Every timer below counts in the delta units passed to onEvent, and every position, range and
 * angle is 16.16 fixed point, which is why the whole-unit tuning values are shifted left by 16
 * before distance tests.
 */
public class PursuitUnit extends Unit {

    // Row of the stage table that holds the tuning values for a unit kind.
    private static int stateTableIndex(int kind) {
        switch (kind) {
            case 32: return 1;
            case 33: return 2;
            case 34: return 3;
            case 35: return 4;
            case 36: return 5;
            case 37: return 6;
            case 38: return 7;
            // Several kinds share a row: 28, 29 and 30 all read row 9, and 41 and 47 both read row
            // 15, which starts at index 450.
            case 30: case 28: case 29: return 9;
            case 39: return 10;
            case 54: return 12;
            case 53: return 11;
            case 41: case 47: return 15;
            case 42: case 48: return 16;
            case 43: case 49: return 17;
            case 44: case 50: return 18;
            case 45: case 51: return 19;
            case 46: case 52: return 21;
            case 55: case 56: return 13;
            // Any kind not listed reads row 0, the first 30 values of the table.
            default: return 0;
        }
    }

    public boolean emoteVisible;
    /**
     * Bit set tested across the class: 0x1 spreads shots with distance falloff, 0x2 makes the unit
     * aim from its own spot through state 12, 0x4 and 0x8 pick the shot sound, 0x10 allows
     * rushing, 0x20 changes cover and recovery rules, 0x40 marks cautious units, 0x80 allows
     * jumping gaps and flanking, and 0x100 keeps onEvent ticking while disabled.
     */
    private short behaviorFlags;
    /**
     * sightRange and detectRange are whole units; callers shift them by 16 before isNear, so a
     * detectRange of 6 tests within 393216.
     */
    private short sightRange;
    private short detectRange;
    /**
     * strikeRange is used two ways: as a percent hit chance in steerTowardTarget2 and, shifted by
     * 16, as the player distance that stops a spawner from spawning.
     */
    private short strikeRange;
    private short attackPower;
    private short minDelay;
    private short maxDelay;
    /**
     * Damage summed in hitAccum is compared with retreatThreshold; reaching it makes the unit
     * flinch.
     */
    private short retreatThreshold;
    private short sprintStart;
    private short sprintEnd;
    private short rageMin;
    private short rageMax;
    private short ambushChance;
    private short restMin;
    private short restMax;
    private short idleMin;
    private short idleMax;
    private short wanderMin;
    private short wanderMax;
    private short reactMin;
    private short reactMax;
    private short moveSpeed;
    private short walkRadius;
    private short alertRadius;
    private short fleeBase;
    private short stepLimit;
    private short burstLimit;
    private short variant;
    private short spawnType;

    /**
     * Counts down between shots and is refilled from the minDelay..maxDelay pair after each shot
     * or abort.
     */
    private short attackDelay;
    private short rageEnd;
    private short restTimer;
    private short alertTimer;
    private short turnTimer;
    /**
     * Shots since the last entry to state 11; when it reaches stepLimit the unit pauses in state
     * 11.
     */
    private short strikeCount;
    /**
     * Shots fired in the current burst; 0 selects walkRadius as the aim time and any later shot
     * selects alertRadius, and burstLimit caps it in state 10.
     */
    private short phase;
    /**
     * Consecutive misses; a hit zeroes it, and six misses in a row start a four-move retreat in
     * updateChase.
     */
    private short idleCount;
    /**
     * Number of retreat moves still owed; updateChase spends one per retreatFromTarget call.
     */
    private short retreatCounter;
    /**
     * flipA and flipB alternate on every use so that paired clips take turns.
     */
    private boolean flipA;
    private boolean flipB;
    /**
     * True when the last contact had kind 6; it chooses death clip 23 and stops knockback.
     */
    private boolean pounced;
    public short animClip;
    /**
     * aggressive is set by setState for the moving states; updateTargeting copies it into
     * aggressiveNext, which updateAnimation reads to swap clip 0 for clip 8.
     */
    private boolean aggressive;
    private boolean aggressiveNext;
    /**
     * False in states where the unit must stand still; updateTargeting only turns the whole body
     * toward a target while this is true.
     */
    private boolean canMove;

    /**
     * canReach means the target is inside detectRange with line of sight, and canStrike means it
     * is also inside sightRange; both are refreshed every tick.
     */
    private boolean canReach;
    private boolean canStrike;
    /**
     * Set on entering state 4; when a move or dash ends, the unit charges or lunges instead of
     * going back to patrol.
     */
    private boolean lungeQueued;
    /**
     * Code of the last retreat direction, or -1; retreatFromTarget rejects the opposite code so
     * the unit does not bounce back and forth.
     */
    private short lastDir;
    /**
     * Index into the grid path pathId while following it, or -1; pathStep (+1 or -1) gives the
     * direction of travel.
     */
    private short pathIndex;
    /**
     * Result of the last knockBack slide; it picks death clip 6 and is cleared on the next move
     * step.
     */
    private boolean pathFound;
    /**
     * Aim point for shots and camera; reset sets -65536 as the "no aim yet" value.
     */
    private int targetX;
    private int targetY;
    /**
     * Aim progress kept across state 12 entries; startCharge restores step from it so a broken-off
     * aim resumes.
     */
    private int chargeTicks;
    /**
     * homeX and homeY are the movement goal set by setGoal, not only the spawn point; reset starts
     * them at the spawn position.
     */
    private int homeX;
    private int homeY;
    /**
     * Landing point of a gap jump taken in state 6.
     */
    private int dashTargetX;
    private int dashTargetY;
    private short pathStep;
    private short hitAccum;
    /**
     * waitTimer grows toward waitLimit while enabled; reaching it starts a retreat and redraws the
     * limit from reactMin..reactMax.
     */
    private int waitTimer;
    private int waitLimit;
    /**
     * Counts up to just over 500 and then triggers a new target search.
     */
    private int regroupTimer;
    /**
     * Set when a kick lands; on death it releases the variant's bomb projectile.
     */
    private boolean carriesBomb;
    /**
     * True when the last turret turn ended within 196608 (3 << 16) of the target angle; a miss by
     * the mounted gun is placed along its heading while this is false.
     */
    private boolean targetClose;

    /**
     * Flat array of column,row pairs from findPath, so pair i sits at 2i and 2i+1; pathTarget is
     * the pair now being walked to, or -1.
     */
    private int[] pathPoints;
    private short pathTarget;
    /**
     * Set when a goal is placed on the player; once the unit gets close, moveTowardGoal stops it
     * where it stands.
     */
    private boolean needsRepath;
    /**
     * pathValid marks a repath that found a real cover cell; pathStale marks one that fell back to
     * a non-cover cell, which blocks new searches until the player moves.
     */
    private boolean pathValid;
    private boolean pathStale;
    /**
     * The player's heading index and position saved at the last repath, compared each tick to
     * detect that the player moved.
     */
    private int lastTargetRow;
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Counts toward 300 while a flank, rush or stalk condition holds; reaching it lets the move
     * happen, so brief conditions are ignored.
     */
    private short dodgeTimer;
    /**
     * Length of the pause in state 11, set on entry; attackProgress divides by it.
     */
    private short attackWindow;

    public Motion bodyAnim;
    public Motion headAnim;
    /**
     * turnAngle turns the upper part away from the heading, tiltAngle turns the lower part; both
     * are 16.16 angles with a full turn of 23592960.
     */
    public int turnAngle;
    public int tiltAngle;

    /**
     * Chosen rival or, for a spawner, its latest child; getTargetEntity drops it once it is dying
     * or dead.
     */
    public Unit currentTarget;

    /**
     * repath remaps the player's heading index through this table for kind 55, and through
     * dirRotateB for kind 56.
     */
    private final short[] dirRotateA = {
        7, 0, 1, 2, 5, 6, 7, 0
    };
    private final short[] dirRotateB = {
        1, 2, 3, 4, 3, 4, 5, 6
    };
    /**
     * 13 cell-offset pairs tried around the player in order when the heading index is even;
     * offsetsB holds 14 pairs for odd indexes.
     */
    private final short[] offsetsA = {
        2, 0, 2, -1, 2, 1, 1, -2, 1, 2, 0, -2, 0, 2, 1, -1, 1, 1, 1, 0,
        0, -1, 0, 1, -1, 0
    };
    private final short[] offsetsB = {
        2, 2, 2, 1, 1, 2, 2, 0, 0, 2, 2, -1, -1, 2, 1, 1, 1, 0, 0, 1, 1,
        0, 0, 1, 0, -1, -1, 0
    };

    /**
     * Working values are set in reset, which reads them from the per-kind table.
     */
    public PursuitUnit(GameplayScene world, int posX, int posY, int posZ, int heading, int pathId, int kind) {
        super(world, posX, posY, posZ, heading, pathId, kind);
    }

    @Override
    public void reset() {
        // Picks clips, clears all runtime state, loads the tuning row for the kind and enters the
        // start state; teleportAway calls it again after changing the shape.
        super.reset();
        AnimationSet animSet = super.world.animSet;
        // Mounted guns play motion 8 on both channels, since renderShadow draws a single part.
        if (isMountedGun()) {
            bodyAnim = animSet.getMotion(8);
            headAnim = animSet.getMotion(8);
        } else {
            bodyAnim = animSet.getMotion(0);
            headAnim = animSet.getMotion(1);
        }
        super.frame = 0;
        // State -1 guarantees that the final setState sees a change, because setState ignores a
        // move to the current state for anything but 14 and 10.
        super.state = -1;
        super.step = 0;
        turnAngle = 0;
        tiltAngle = 0;
        int kind = shape.kind;
        // Spawners start dormant in state 22 and wake when the player comes within sightRange.
        int startState = isSpawner() ? 22 : 0;
        canMove = true;
        attackDelay = 0;
        rageEnd = 0;
        restTimer = 0;
        alertTimer = 0;
        hitAccum = 0;
        canStrike = false;
        canReach = false;
        aggressive = false;
        lungeQueued = false;
        retreatCounter = 0;
        lastDir = -1;
        pathFound = false;
        currentTarget = null;
        targetX = -65536;
        targetY = -65536;
        pathIndex = -1;
        pathStep = 1;
        phase = 0;
        idleCount = 0;
        strikeCount = 0;
        regroupTimer = 0;
        dodgeTimer = 0;
        waitTimer = 0;
        pathTarget = -1;
        pathPoints = null;
        needsRepath = false;
        pathValid = false;
        pathStale = false;
        lastTargetRow = -1;
        lastTargetX = -1;
        lastTargetY = -1;
        carriesBomb = false;
        targetClose = true;
        // each kind has 30 tuning values in the stage table
        short[] stageTable = super.world.owner.levels;
        // Worked example: kind 41 maps to row 15, so the reads cover table entries 450 to 479 in
        // field order.
        int index = stateTableIndex(kind) * 30;
        behaviorFlags = stageTable[index++];
        super.maxHealth = stageTable[index++];
        // Health starts full: health is reset to the per-kind maximum on every reset,
        // including the one inside teleportAway.
        super.health = super.maxHealth;
        sightRange = stageTable[index++];
        detectRange = stageTable[index++];
        strikeRange = stageTable[index++];
        attackPower = stageTable[index++];
        minDelay = stageTable[index++];
        maxDelay = stageTable[index++];
        retreatThreshold = stageTable[index++];
        sprintStart = stageTable[index++];
        sprintEnd = stageTable[index++];
        rageMin = stageTable[index++];
        rageMax = stageTable[index++];
        ambushChance = stageTable[index++];
        restMin = stageTable[index++];
        restMax = stageTable[index++];
        idleMin = stageTable[index++];
        idleMax = stageTable[index++];
        wanderMin = stageTable[index++];
        wanderMax = stageTable[index++];
        reactMin = stageTable[index++];
        reactMax = stageTable[index++];
        moveSpeed = stageTable[index++];
        walkRadius = stageTable[index++];
        alertRadius = stageTable[index++];
        fleeBase = stageTable[index++];
        stepLimit = stageTable[index++];
        burstLimit = stageTable[index++];
        variant = stageTable[index++];
        spawnType = stageTable[index];
        // Both the wander timer and the reaction limit start from their tuning pairs, so units of
        // one kind do not act in lockstep.
        turnTimer = (short) jitter(wanderMin, wanderMax);
        waitLimit = (short) jitter(reactMin, reactMax);
        chargeTicks = 0;
        flipB = super.world.owner.randomInt(0, 1) == 0;
        flipA = super.world.owner.randomInt(0, 1) == 0;
        pounced = false;
        animClip = 14;
        // Kind 33 starts in state 8 and stays there until the player comes within 1638400 (25 <<
        // 16).
        if (kind == 33) {
            startState = 8;
        }
        updateAnimation();
        // Because the goal starts at the spawn point, onEvent does not move a tank until something
        // changes homeX/homeY.
        homeX = posX;
        homeY = posZ;
        if (isTank()) {
            setBounds(-1212416, -393216, 2162688, 786432);
        }
        // Spawners, tanks, guns, skill kinds, patrollers and 0x2 units get 0x100 so onEvent keeps
        // running for them while disabled.
        if (isSpawner() || isTank() || isMountedGun() || hasSkill() || isChasingOther() || (behaviorFlags & 0x2) != 0) {
            behaviorFlags |= 0x100;
        }
        setState(startState);
    }

    @Override
    public void release() {
        super.release();
        currentTarget = null;
    }

    /**
     * Lets the caller tick the unit while it plays the state 21 clip that follows a pause.
     */
    public final void tickAttackPhase(int delta) {
        if (super.state == 21) {
            onEvent(delta);
        }
    }

    /**
     * Runs before the state handler each tick: it checks for a blocker, counts timers down,
     * refreshes the target every 500 or so, sets canReach and canStrike, turns the unit and
     * advances both clips.
     */
    private void updateTargeting(int delta) {
        int state = super.state;
        Unit target = getTargetEntity();
        // A blocker at the unit's own spot kills it at once unless it is already dying or dead.
        if (state != 18 && state != 19 && super.world.findBlocker(posX, posZ, this) != -1) {
            setState(18);
            return;
        }
        // The shot delay only counts down while idle in state 0, or at any time for tanks.
        if (attackDelay > 0 && (state == 0 || isTank())) {
            attackDelay -= delta;
        }
        if (restTimer > 0) {
            restTimer -= delta;
        }
        if (alertTimer > 0) {
            alertTimer -= delta;
            // 0 means "no alert pending", so an exact landing on 0 is moved to -1; updateChase
            // reads any negative value as an expired alert and calls resetPath.
            if (alertTimer == 0) {
                alertTimer = -1;
            }
        }
        if (regroupTimer <= 500) {
            regroupTimer += delta;
        }
        // Retargeting is skipped while aiming in states 9 and 12, so the aim does not switch to
        // another unit in mid-charge.
        if (regroupTimer > 500 && state != 9 && state != 12) {
            regroupTimer = 0;
            boolean hadTarget = target != null;
            findNearestRival();
            target = getTargetEntity();
            // Gaining or losing a target while walking in state 2 re-picks the walk clip.
            if (hadTarget != (target != null) && state == 2) {
                updateAnimation();
            }
        }
        if (target == null) {
            canReach = false;
            canStrike = false;
            aggressiveNext = aggressive;
        } else {
            // canReach needs the target inside detectRange with line of sight; canStrike further
            // needs sightRange and, for frozen or stunned kinds, a target inside their firing
            // sector from inFiringArc.
            canReach = !isDying()
                    && !isDead()
                    && isNear(target, detectRange << 16)
                    && hasLineOfSight(target);
            // Mounted guns and tanks can only strike targets inside inFiringArc; other units need
            // no arc.
            if (canReach && (!isMountedGun() && !isTank() || inFiringArc(target.posX, target.posZ))) {
                canStrike = isNear(target, sightRange << 16);
            } else {
                canStrike = false;
            }

            // The aggressive walk clip is only kept while following a valid cover path, or for
            // skill kinds.
            aggressiveNext = aggressive && (pathValid || hasSkill());
        }

        Pathed player = super.world.player;
        // A hidden player is revealed as soon as a unit that can strike sees them from a spot the
        // player is not covered from.
        if (target == player && canStrike && player.hidden && !player.isCoveredFrom(posX, posZ)) {
            player.hidden = false;
        }

        // Tanks turn only the turret; state 6 faces the dash landing; non-moving states face the
        // target whenever the body may turn; moving states face the goal, and states 3 to 5 also
        // turn the upper part toward a reachable target.
        if (isTank()) {
            if (canStrike) {
                faceEntityLater(target);
            } else {
                turnAngle = 0;
            }
        } else if (state == 6) {
            faceToward(dashTargetX, dashTargetY);
        } else if (state != 2 && state != 3 && state != 4 && state != 5) {
            if (canMove && canReach && !isMountedGun()) {
                faceEntity(target);
            }
        } else if (canReach && state != 2) {
            faceToward(homeX, homeY);
            faceEntityLater(target);
        } else {
            faceToward(homeX, homeY);
        }

        bodyAnim.advance(delta);
        headAnim.advance(delta);
    }

    /**
     * Handles state 0: it finishes a queued lunge, steps off a triggered path while the target is
     * hidden, lets updateChase act, then patrols, fires or wanders.
     */
    private void updateIdle(int delta) {
        TileMap pathGrid = super.world.grid;
        Unit target = getTargetEntity();
        if (lungeQueued || hasPathAndTarget() && pathIndex != -1) {
            // The lunge is finished only if the unit is free of paths, or the target is in view;
            // otherwise it walks to the nearest path point instead.
            if (!isChasingOther() && !hasPathAndTarget()
                    || target != null
                    && (!(target instanceof Pathed)
                    || !target.isCoveredFrom(posX, posZ) && !super.world.hasDeferred())) {
                if (lungeQueued) {
                    if (canStrike) {
                        startCharge();
                    } else {
                        retreatFromTarget();
                    }

                    lungeQueued = false;
                    return;
                }
            } else {
                int pointCount = pathGrid.countPath(pathId);
                int bestDist = -1;
                int bestIndex = -1;

                for (int index = 0; index < pointCount; index++) {
                    pathGrid.getPathPoint(Unit.tempIndices, pathId, index);
                    int dx = posX - Unit.tempIndices[0];
                    int dz = posZ - Unit.tempIndices[2];
                    int dist = Math.abs(dx) + Math.abs(dz);
                    // Manhattan distance must exceed 196608 (3 << 16), so the point the unit
                    // already stands on is never picked.
                    if ((bestDist == -1 || dist < bestDist) && dist > 196608) {
                        bestDist = dist;
                        bestIndex = index;
                    }
                }

                if (bestIndex != -1) {
                    selectPathPoint(bestIndex);
                    setState(3);
                    lungeQueued = false;
                    return;
                }
            }
        }

        // updateChase returns true when it changed state, and in that case idle handling stops for
        // this tick.
        if (updateChase(delta, true)) {
            return;
        }
        if (isChasingOther()
                && restTimer <= 0
                && (target == null || !isNear(target, 2293760))) {
            // Patrol turns around at either end: on a 4-point path, index 3 sets pathStep to -1 so
            // the next goal is index 2.
            if (pathIndex == 0) {
                pathStep = 1;
            } else if (pathIndex == pathGrid.countPath(pathId) - 1) {
                pathStep = -1;
            }

            selectPathPoint(pathIndex + pathStep);
            setState(2);
        } else if (canStrike && attackDelay <= 0) {
            startCharge();
        } else if (!isMountedGun() && !isTank()) {
            if (turnTimer > 0) {
                turnTimer -= (short) delta;
                // Same 0 to -1 step as alertTimer, so an exact landing on 0 still counts as
                // expired.
                if (turnTimer == 0) {
                    turnTimer = -1;
                }
            }

            // With nothing in reach and the timer spent, the unit plays the look-around state 7
            // and re-arms the timer.
            if (!canReach && turnTimer < 0) {
                turnTimer = (short) jitter(wanderMin, wanderMax);
                setState(7);
            }
        }
    }

    /**
     * Handles state 9, the plain aim: after the radius has passed in step it fires (10) or gives
     * up (0); until then it keeps re-aiming, and mounted guns turn their turret gradually.
     */
    private void updateAlert(int delta) {
        Unit target = getTargetEntity();
        // The first shot of a burst waits walkRadius and later shots wait alertRadius.
        short radius = phase == 0 ? walkRadius : alertRadius;
        if (super.step > radius) {
            if (target != null) {
                setState(10);
            } else {
                setState(0);
            }
        } else if (target != null) {
            if (isMountedGun()) {
                steerTowardTarget(delta);
            } else {
                resetIdle();
            }
        } else {
            setState(0);
        }
    }

    /**
     * Handles states 12 (aim from own spot) and 13 (abort). Both drive the camera: pitch and lift
     * rise while aiming and ease out during the abort.
     */
    private void updateCharge(int delta) {
        short radius = phase == 0 ? walkRadius : alertRadius;
        int rampEnd = radius * 3 / 4;
        int ticks = chargeTicks;
        int halfRadius = radius >> 1;
        int state = super.state;
        int elapsed = super.step;
        if (state == 12) {
            // chargeTicks follows step during state 12, so startCharge can restore step and resume
            // the aim where it broke off.
            this.chargeTicks = elapsed;
            Unit target;
            if ((target = getTargetEntity()) == null) {
                chargeTicks = 0;
                setState(0);
                return;
            }

            // Breaks off when the target can no longer be struck, or when it is covered after more
            // than half the radius; the shot delay is refilled before state 13.
            if (!canStrike || ticks > halfRadius && target.isCoveredFrom(posX, posZ)) {
                this.attackDelay = (short) jitter(this.minDelay, this.maxDelay);
                setState(13);
                return;
            }

            this.faceEntity(target);
            this.targetX = target.posX;
            this.targetY = target.posZ;
            if (elapsed > radius) {
                chargeTicks = 0;
                setState(10);
                return;
            }
        } else if (elapsed > 750) {
            this.chargeTicks = 0;
            setState(0);
            return;
        }

        int pitch;
        int lift;
        if (ticks < rampEnd) {
            if (state == 12) {
                int x = this.posX;
                int z = this.posZ;
                int dx = this.targetX - x;
                int dz = this.targetY - z;
                // During the ramp the aim point slides from the unit toward the target, by a
                // fraction that rises with elapsed time over rampEnd.
                int ratio = FixedMath.ramp(0, rampEnd, elapsed);
                this.targetX = x + FixedMath.mul(dx, ratio);
                this.targetY = z + FixedMath.mul(dz, ratio);
            }

            // Pitch climbs from 4 to 24 during the ramp, then falls back toward 12 over the rest
            // of the radius; lift climbs to 205887 and holds there.
            pitch = 4 + 20 * ticks / rampEnd;
            // Worked example: radius 400 gives rampEnd 300; at ticks 150, pitch = 4 + 20*150/300 =
            // 14 and lift = 205887*150/300 = 102943; at ticks 350, pitch = 24 - 12*50/100 = 18.
            lift = 205887 * ticks / rampEnd;
        } else {
            pitch = 24 - 12 * (ticks - rampEnd) / (radius - rampEnd);
            lift = 205887;
        }

        if (state == 13) {
            // The abort flips pitch negative and blends it toward 35 over 750 while lift drops to
            // 0; from pitch 24 at elapsed 375 it gives -(24 + 11*375/750) = -29.
            pitch = -(pitch + (35 - pitch) * elapsed / 750);
            lift -= lift * elapsed / 750;
        }

        super.world.setCamera(pitch, lift, this.targetX, this.targetY);
    }

    /**
     * Handles state 23 for spawners: while their child is gone and the player is not too close, it
     * counts down attackDelay and spawns a new child whenever it runs out.
     */
    private void updateRecover(int delta) {
        Unit target = getTargetEntity();
        Pathed player = super.world.player;
        // Spawners without a trigger go back to dormant state 22 when the player leaves sight
        // range or, while enabled, is out of the spawner's line of sight.
        if (super.triggerId == -1
                && (!this.isNear(player, this.sightRange << 16)
                || this.enabled && !this.hasLineOfSight(player))) {
            setState(22);
        } else {
            // A health of -1 means unlimited spawns; otherwise each spawn uses up one and the
            // spawner dies (state 19) at zero.
            if ((super.health == -1 || super.health > 0)
                    && (target == null || target.isDead())
                    && !this.isNear(super.world.player, this.strikeRange << 16)) {
                if (this.attackDelay <= 0) {
                    this.attackDelay = (short) jitter(this.minDelay, this.maxDelay);
                    this.spawnChild(this.spawnType);
                    if (super.health != -1) {
                        --super.health;
                    }

                    // Worked example: health 3 allows three spawns, and the third one moves the
                    // spawner to state 19.
                    if (super.health == 0) {
                        setState(19);
                    }
                } else {
                    this.attackDelay -= (short) delta;
                }
            }
        }
    }

    @Override
    public void onEvent(int delta) {
        GameplayScene world = super.world;
        // Only units that are disabled, lack 0x100, are not on a triggered path and see neither a
        // live world nor pending deferred work stop ticking.
        if (!this.enabled
                && (this.behaviorFlags & 0x100) == 0
                && !this.hasPathAndTarget()
                && !world.isAlive()
                && !world.hasDeferred()) {
            return;
        }
        super.step += delta;
        Unit target = this.getTargetEntity();
        Pathed player = world.player;
        if (!this.isSpawner()) {
            this.updateTargeting(delta);
        }

        // A tank whose goal differs from its position moves toward it in every state except dying
        // or dead.
        if (this.isTank()
                && !this.isDying()
                && !this.isDead()
                && (this.homeX != this.posX || this.homeY != this.posZ)) {
            this.moveTowardGoal(delta);
        }

        // A mounted gun with the player inside 1310720 (20 << 16) but out of sight moves away and
        // becomes kind 34; the rest of the tick is skipped.
        if (this.isMountedGun()
                && this.isNear(player, 1310720)
                && !this.hasLineOfSight(player)) {
            this.teleportAway();
            return;
        }

        Motion body = this.bodyAnim;
        int elapsed = super.step;
        switch (super.state) {
            case 0:
                this.updateIdle(delta);
                return;

            case 1:
                this.updateChase(delta, true);
                return;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Tanks do not walk in states 2 to 6; they only fire once they can strike and the
                // delay has run out.
                if (this.isTank()) {
                    if (this.canStrike && this.attackDelay <= 0) {
                        this.startCharge();
                    }
                    return;
                }
                this.moveTowardGoal(delta);
                return;

            case 7:
                if (this.updateChase(delta, true)) {
                    return;
                }
                // The look-around clip ends early if a target becomes strikable after 800.
                if (body.isPlaying() && (!this.canStrike || elapsed <= 800)) {
                    return;
                }
                this.setState(0);
                return;

            case 8:
                if (this.isNear(player, 1638400)) {
                    this.setState(0);
                }
                return;

            case 9:
                this.updateAlert(delta);
                return;

            case 10:
                // The shot marker from setState's emoteVisible shows only for the first 100 of
                // state 10.
                if (elapsed > 100) {
                    this.emoteVisible = false;
                }

                if (this.isMountedGun()) {
                    this.steerTowardTarget(delta);
                }

                // While the shot clip plays (for guns and tanks, only for the first 140) the unit
                // may only update chase state without acting.
                if (body.isPlaying() && (!this.isMountedGun() && !this.isTank() || elapsed <= 140)) {
                    this.updateChase(delta, false);
                } else if (this.strikeCount >= this.stepLimit) {
                    this.setState(11);
                } else if (this.phase < this.burstLimit && this.canStrike) {
                    this.startCharge();
                } else if (!this.updateChase(delta, true)) {
                    this.setState(0);
                }
                return;

            case 11:
                // Waits out attackWindow, which setState derives from the clip length or a fixed
                // per-type value.
                if (elapsed >= this.attackWindow) {
                    if (!this.updateChase(delta, true)) {
                        this.setState(0);
                    }
                    return;
                }
                this.updateChase(delta, false);
                return;

            case 12:
            case 13:
                this.updateCharge(delta);
                return;

            case 14:
                // Flinch uses break instead of return, so the clip-end check at the bottom moves
                // it on.
                break;

            case 15:
                // Recovery lasts sprintStart; a queued lunge at a player-type target wins, low
                // health (under sprintEnd) turns to rage, and otherwise the unit idles.
                if (elapsed >= this.sprintStart) {
                    if (this.lungeQueued && target != null && target instanceof Pathed) {
                        this.lungeAtTarget();
                    } else if (super.health < this.sprintEnd) {
                        this.setState(16);
                    } else if ((this.behaviorFlags & 0x20) != 0) {
                        // 0x20 units covered from their target also refill the shot delay, which
                        // holds off firing right after recovery.
                        if (target != null && this.isCoveredFrom(target.posX, target.posZ)) {
                            this.attackDelay = (short) jitter(this.minDelay, this.maxDelay);
                        }

                        this.setState(0);
                    } else {
                        this.setState(0);
                    }
                }
                return;

            case 16:
                if (elapsed > rageEnd) {
                    // Once rageEnd has passed, an ambushChance percent roll lets the unit lunge at
                    // the player; break then reaches the clip-end check below.
                    if (canStrike
                            && world.owner.randomInt(0, 99) < ambushChance
                            && target != null
                            && target == player) {
                        lungeAtTarget();
                        break;
                    }
                    setState(0);
                }
                // Break, not return: if the rage clip ends first, the bottom check moves the unit
                // to 15 (or 18 at zero health).
                break;

            case 17:
                // A landing kick arms the bomb and kills the unit; a kick that stops without
                // landing becomes rage with step set to rageEnd, so the rage check runs out on the
                // next tick.
                if (player.isKickLanding()) {
                    this.carriesBomb = true;
                    this.setState(18);
                } else if (!player.isKicking()) {
                    this.setState(16);
                    super.step = this.rageEnd;
                }
                return;

            case 18:
                if (this.isTank()) {
                    // After 500 a dying tank becomes dead, is removed and added back to the world,
                    // and frame 1 makes renderHead draw the wreck.
                    if (elapsed > 500) {
                        this.setState(19);
                        world.removeUnit(this);
                        world.addUnit(this);
                        super.frame = 1;
                    }
                } else if (!body.isPlaying()) {
                    this.setState(19);
                }
                return;

            case 19:
                // Non-tank bodies stay for 1024 and are then removed once; finished stops a second
                // removal.
                if (!this.isTank() && elapsed > 1024 && !this.finished) {
                    world.removeUnit(this);
                    this.finished = true;
                }
                return;

            case 20:
                return;

            case 21:
                if (!body.isPlaying()) {
                    this.setState(0);
                }
                return;

            case 22:
                // A spawner with no trigger wakes when the player is inside sightRange; a spawner
                // with a trigger is woken by onHit.
                if (super.triggerId == -1 && this.isNear(player, this.sightRange << 16)) {
                    this.setState(23);
                }
                return;

            case 23:
                this.updateRecover(delta);
                return;

            default:
                return;
        }

        // Reached only from states 14 and 16: when the clip has ended, the unit dies or enters
        // recovery.
        if (!body.isPlaying()) {
            if (super.health <= 0) {
                this.setState(18);
            } else {
                this.setState(15);
            }
        }
    }

    @Override
    public void render(Renderer batch, ModelData models, int layer) {
        if (layer != 16 && (layer != 8 || !this.isTank())) {
            return;
        }
        if (this.isSpawner()) {
            return;
        }
        int state = super.state;
        // Dead non-tanks blink, hidden whenever bit 0x100 of step is set, so they flicker in
        // 256-long halves until removed.
        if (!this.isTank() && state == 19 && (super.step & 0x100) > 0) {
            return;
        }
        // Nothing is drawn in state 1, nor in state 20 except for skill kinds.
        if (state != 1 && (state != 20 || this.hasSkill())) {
            if (this.isMountedGun()) {
                this.renderShadow(batch, models);
            } else if (this.isTank()) {
                this.renderHead(batch, models, layer);
            } else {
                this.renderBody(batch, models);
            }
        }
    }

    /**
     * Draws two parts: parts[0] posed from headAnim and turned by tiltAngle, then parts[1] posed
     * from bodyAnim and turned by turnAngle.
     */
    public final void renderBody(Renderer batch, ModelData models) {
        int[] parts = this.shape.partIds;
        Part model = models.getFigure(parts[0]);
        Part upperModel = models.getFigure(parts[1]);
        model.update(headAnim.frame);
        upperModel.update(bodyAnim.frame);
        Matrix matrix;
        if (tiltAngle != 0) {
            matrix = helper;
            matrix.set(GameObject.getTransform(this));
            matrix.rotate(FixedMath.toFloat(tiltAngle), 0.0F, 1.0F, 0.0F);
        } else {
            matrix = GameObject.getTransform(this);
        }

        batch.drawNode(model, matrix);
        // When tilt and turn are equal, the matrix of the first part is used again for the second.
        if (tiltAngle != turnAngle) {
            if (turnAngle != 0) {
                matrix = helper;
                matrix.set(GameObject.getTransform(this));
                matrix.rotate(FixedMath.toFloat(turnAngle), 0.0F, 1.0F, 0.0F);
            } else {
                matrix = GameObject.getTransform(this);
            }
        }

        batch.drawNode(upperModel, matrix);
        if (emoteVisible) {
            // The shot marker is drawn with the upper part's matrix.
            batch.drawNode(models.getFigure(41), matrix);
        }

    }

    /**
     * Draws the mounted gun as one part posed from bodyAnim, plus figure 88 while the shot marker
     * shows.
     */
    private void renderShadow(Renderer batch, ModelData models) {
        int[] parts = this.shape.partIds;
        Matrix matrix = helper;
        matrix.set(GameObject.getTransform(this));
        Part model = models.getFigure(parts[0]);
        model.update(this.bodyAnim.frame);
        batch.drawNode(model, matrix);
        if (emoteVisible) {
            batch.drawNode(models.getFigure(88), matrix);
        }

    }

    /**
     * Draws tanks: frame 0 is the live tank, with a base on layer 8 and a body with turret on
     * layer 16; any other frame draws the two wreck figures.
     */
    private void renderHead(Renderer batch, ModelData models, int layer) {
        Matrix matrix = helper;
        matrix.set(GameObject.getTransform(this));
        Part model;
        if (super.frame == 0) {
            if (layer == 8) {
                boolean moving = this.homeX != this.posX || this.homeY != this.posZ;
                // A moving tank swaps base figures every 64 of step: step mod 128 below 64 shows
                // 53, otherwise 52.
                if (moving && (super.step & 128) < 64) {
                    model = models.getFigure(53);
                } else {
                    model = models.getFigure(52);
                }

                batch.drawNode(model, matrix);
                return;
            }

            model = models.getFigure(51);
            model.update(super.world.unitMotion.frame);
            batch.drawNode(model, matrix);
            if (this.turnAngle != 0) {
                int angle = FixedMath.wrapAngle(this.turnAngle);
                // The turret turn is clamped to ±1474560, so it never swings past that sector
                // however far turnAngle goes.
                if (angle > 1474560) {
                    angle = 1474560;
                } else if (angle < -1474560) {
                    angle = -1474560;
                }

                matrix.rotate(FixedMath.toFloat(angle), 0.0F, 1.0F, 0.0F);
            }

            matrix.translate(0.0F, 5.7F, 2.7F);
            model = models.getFigure(54);
            batch.drawNode(model, matrix);
        } else {
            batch.drawNode(models.getFigure(49), matrix);
            batch.drawNode(models.getFigure(50), matrix);
        }

    }

    /**
     * Central transition: a change of state, or a repeat of 14 or 10, resets the movement flags
     * and marker, picks a clip and per-state values, then plays the clip; a state with no case
     * here is ignored and the state stays unchanged.
     */
    private void setState(int newState) {
        if (super.state != newState || newState == 14 || newState == 10) {
            this.aggressive = false;
            this.canMove = true;
            emoteVisible = false;
            short animIndex = animClip;
            switch (newState) {
                case 0:
                    // In cover the idle clip is 9, which getY reads as crouched and lowers by
                    // 131072.
                    if (isInCover()) {
                        animIndex = 9;
                    } else {
                        animIndex = 14;
                    }
                    phase = 0;
                    break;

                case 5:
                    aggressive = true;
                    animIndex = flipA ? (short) 2 : (short) 2;
                    flipA = !flipA;
                    // Entering 5 locks onto the player and re-aims before the shot that fires
                    // below.
                    currentTarget = super.world.player;
                    resetIdle();
                    break;

                case 14:
                    canMove = false;
                    animIndex = flipB ? (short) 3 : (short) 4;
                    flipB = !flipB;
                    break;

                case 4:
                    aggressive = true;
                    lungeQueued = true;
                    animIndex = 0;
                    break;

                case 2:
                case 3:
                    aggressive = true;
                    animIndex = 0;
                    break;

                case 17:
                    faceEntity(super.world.player);
                    break;

                case 18:
                    canMove = false;
                    // Death sets health to -1 so later damage cannot push health further and any
                    // spawner stops.
                    super.health = -1;
                    // Death clip: 23 after a kind-6 hit, 6 after a knockback slide, 5 when dying
                    // from a kick, otherwise a random choice among 5, 6 and 21.
                    if (pounced) {
                        animIndex = 23;
                    } else if (pathFound) {
                        animIndex = 6;
                    } else if (super.state == 17) {
                        animIndex = 5;
                    } else {
                        switch (super.world.owner.randomInt(0, 2)) {
                            case 1:
                                animIndex = 6;
                                break;
                            case 2:
                                animIndex = 21;
                                break;
                            default:
                                animIndex = 5;
                                break;
                        }
                    }

                    super.world.owner.g_SoundPlayer.play(0);
                    if (carriesBomb) {
                        playBombEffect2();
                    }
                    break;

                case 7:
                    animIndex = 34;
                    break;

                case 6:
                    canMove = false;
                    aggressive = true;
                    animIndex = 18;
                    break;

                case 13:
                case 9:
                case 12:
                    canMove = false;
                    animIndex = 1;
                    break;

                case 8:
                    canMove = false;
                    animIndex = 34;
                    break;

                case 10:
                    canMove = false;
                    emoteVisible = true;
                    animIndex = flipA ? (short) 2 : (short) 2;
                    flipA = !flipA;
                    break;

                case 11:
                    strikeCount = 0;
                    phase = 0;
                    canMove = false;
                    animIndex = 24;
                    break;

                case 15:
                    canMove = false;
                    break;

                case 16:
                    canMove = false;
                    animIndex = 20;
                    rageEnd = (short) jitter(rageMin, rageMax);
                    break;

                case 21:
                    canMove = false;
                    animIndex = 31;
                    break;

                case 23:
                    attackDelay = (short) jitter(minDelay, maxDelay);
                    break;

                case 22:
                    attackDelay = 0;
                    break;

                case 20:
                    canMove = false;
                    if (hasSkill()) {
                        animIndex = 30;
                    }
                    break;

                case 19:
                    canMove = false;
                    break;

                default:
                    return;
            }

            // The clip and state must be stored before updateAnimation reads them, and step is
            // zeroed after.
            animClip = animIndex;
            super.state = newState;
            updateAnimation();
            super.step = 0;
            // Entering 10 or 5 fires one shot at once through steerTowardTarget2.
            if (newState == 10 || newState == 5) {
                steerTowardTarget2();
            } else if (newState == 11) {
                // The state 11 pause is 3000 for guns, 0 for tanks, and the clip length for
                // others.
                if (isMountedGun()) {
                    attackWindow = 3000;
                } else if (isTank()) {
                    attackWindow = 0;
                } else {
                    attackWindow = (short) bodyAnim.getDuration();
                }
            }

        }
    }

    public final void onKicked() {
        // Any kick enters state 17, where onEvent follows the player's kick until it lands or
        // ends.
        setState(17);
    }

    @Override
    public boolean isDead() {
        // Only state 19 counts as dead; state 18 is dying and is reported by isDying.
        return super.state == 19;
    }

    @Override
    public boolean isDying() {
        return super.state == 18;
    }

    public final boolean isRaging() {
        return super.state == 16;
    }

    @Override
    public boolean isFlinching() {
        return super.state == 14;
    }

    @Override
    public boolean canTakeCover() {
        int state = super.state;
        if (state != 0
                && !this.isMountedGun()
                && !this.isTank()
                && ((this.behaviorFlags & 0x20) == 0 || state != 14 && state != 15)) {
            return false;
        }

        return true;
    }

    public final int attackProgress(int scale) {
        if (super.state == 11 && attackWindow > 0) {
            // Progress through the state 11 pause scaled to scale; step 1500 in a 3000 window with
            // scale 10 gives 5; outside the pause it returns -1.
            int progress = super.step * (scale << 16) / this.attackWindow;
            return progress >> 16;
        }

        return -1;
    }

    public final boolean hasSkill() {
        return shape.isKindOf(55);
    }

    public final boolean isChasingOther() {
        // True for units on a patrol path with no trigger, except skill kinds.
        if (pathId != -1
                && super.triggerId == -1
                && !hasSkill()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPathTarget() {
        // True for hostile non-tank units with a trigger but no path; resetPath sends them
        // straight at the player.
        if (pathId == -1
                && super.triggerId != -1
                && this.isHostile()
                && !this.isTank()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasPathAndTarget() {
        // Units with both a path and a trigger walk the path from point 0 when resetPath runs.
        return pathId != -1 && super.triggerId != -1;
    }

    /**
     * If the upper part is turned more than a quarter turn, the lower part is flipped half a turn
     * and its clip runs reversed, so legs and torso agree.
     */
    public final void updateTilt() {
        boolean reversed = false;
        if (currentTarget != null) {
            int angle;
            // Folds turnAngle into 0..11796480 (half a turn); e.g. -7864320 becomes 15728640, then
            // 7864320, which is over 5898240 and so flips.
            if ((angle = turnAngle) >= 23592960) {
                angle -= 23592960;
            }

            if (angle < 0) {
                angle += 23592960;
            }

            if (angle > 11796480) {
                angle = 23592960 - angle;
            }

            if (angle > 5898240) {
                tiltAngle = 11796480;
                reversed = true;
            } else {
                tiltAngle = 0;
            }
        }

        headAnim.setReversed(reversed);
    }

    /**
     * Snaps the lower part to the nearest quarter turn of the torso: under 2949120 stays 0, under
     * 8847360 goes ±5898240, anything further goes half a turn.
     */
    public final void resetTilt() {
        headAnim.setReversed(false);
        int tilt = 0;
        if (currentTarget != null) {
            int angle;
            if ((angle = this.turnAngle) >= 11796480) {
                angle -= 23592960;
            }

            if (angle < -11796480) {
                angle += 23592960;
            }

            int abs = Math.abs(angle);
            if (abs < 2949120) {
                tilt = 0;
            } else if (abs < 8847360) {
                tilt = angle > 0 ? 5898240 : -5898240;
            } else {
                tilt = 11796480;
            }
        }

        tiltAngle = tilt;
    }

    public final void faceVector(int dx, int dz) {
        // Sets the whole body to face along (dx, dz) and clears both part angles.
        setHeading(29491200 - FixedMath.toDegreesAlt(FixedMath.atan2(dz, dx)));
        turnAngle = 0;
        tiltAngle = 0;
    }

    public final void faceEntity(Unit entity) {
        faceToward(entity.posX, entity.posZ);
    }

    public final void faceToward(int x, int z) {
        setHeading(angleTo(x, z));
        turnAngle = 0;
        tiltAngle = 0;
    }

    public final void faceEntityLater(Unit entity) {
        // Turns only the upper part toward the entity and leaves the heading alone.
        turnAngleTo(entity.posX, entity.posZ);
    }

    public final void turnAngleTo(int x, int y) {
        turnAngle = angleTo(x, y) - heading;
    }

    public final int getHeading() {
        return TileMap.angleIndex(heading);
    }

    public final int getHeadingWithTurn() {
        return TileMap.angleIndex(heading + turnAngle);
    }

    /**
     * Plays the clip for the current state: guns and tanks use clip 1 while firing or re-aiming
     * after the first shot, and 0 otherwise; other units play animClip on both channels, with a
     * choice of play flags by state.
     */
    private void updateAnimation() {
        if (!isSpawner()) {
            Motion body = bodyAnim;
            Motion head = headAnim;
            if (isMountedGun() || isTank()) {
                int anim;
                if (super.state != 10
                        && (super.state != 9 || phase <= 0)) {
                    anim = 0;
                } else {
                    anim = 1;
                }

                body.play(anim, false, true);
            } else {
                short s;
                // The plain walk clip 0 becomes clip 8 while aggressiveNext holds.
                if (animClip == 0 && aggressiveNext) {
                    s = 8;
                } else {
                    s = animClip;
                }

                switch (super.state) {
                    // These states leave whatever clip is already playing.
                    case 1:
                    case 15:
                    case 19:
                        return;

                    case 5:
                        body.play(s, true, false);
                        head.play(8, false, true);
                        return;

                    case 6:
                    case 7:
                    case 10:
                    case 11:
                    case 14:
                    case 17:
                    case 18:
                    case 21:
                        body.play(s, true, false);
                        head.play(s, true, false);
                        return;

                    case 20:
                        if (hasSkill()) {
                            body.play(s, false, true);
                            head.play(s, false, true);
                        }
                        break;

                    default:
                        body.play(s, false, true);
                        head.play(s, false, true);
                        break;
                }

            }
        }
    }

    /**
     * Picks the closest living rival within detectRange whole units: units of the other side, and
     * the player as an extra last candidate for hostile units; tanks are never picked.
     */
    private void findNearestRival() {
        Vector units = super.world.units;
        int maxDistSq = detectRange * detectRange;
        int bestDistSq = -1;
        PursuitUnit best = null;
        Pathed player = super.world.player;
        int size = units.size();
        // The extra loop pass at index size stands for the player.
        int count = size + (this.isHostile() ? 1 : 0);

        for (int index = 0; index < count; index++) {
            PursuitUnit candidate;
            boolean rival;
            if (index == size) {
                candidate = player;
                rival = true;
            } else {
                candidate = (PursuitUnit) units.elementAt(index);
                rival = candidate.isHostile() != this.isHostile();
            }

            if (candidate != null
                    && !candidate.isDying()
                    && !candidate.isDead()
                    && rival) {
                // Distances are compared in whole units squared: dx 3 and dz 4 give 25, which
                // passes a detectRange of 6 (36).
                int dx = this.posX - candidate.posX >> 16;
                int dz = this.posZ - candidate.posZ >> 16;
                int distSq;
                if ((!this.isMountedGun() && !this.isTank() || this.inFiringArc(candidate.posX, candidate.posZ))
                        && !candidate.isTank()
                        && (distSq = dx * dx + dz * dz) < maxDistSq
                        && (bestDistSq == -1 || distSq < bestDistSq)) {
                    bestDistSq = distSq;
                    best = candidate;
                }
            }
        }

        this.currentTarget = best;
    }

    public Unit getTargetEntity() {
        Unit target;
        if ((target = currentTarget) != null
                && (target.isDying() || target.isDead())) {
            currentTarget = null;
            target = null;
        }

        return target;
    }

    /**
     * Enters an aim state: radius 0 fires at once in state 10, 0x2 units aim from their own spot
     * in state 12 resuming chargeTicks, and others aim in state 9; with no target it goes idle.
     */
    private void startCharge() {
        if (getTargetEntity() != null) {
            if ((this.behaviorFlags & 0x2) != 0) {
                // 0x2 units start the aim at their own position so updateCharge can slide it
                // toward the target.
                this.targetX = this.posX;
                this.targetY = this.posZ;
            } else if (this.isMountedGun()) {
                this.steerTowardTarget(10);
            } else {
                this.resetIdle();
            }

            if (this.phase == 0 && this.walkRadius == 0
                    || this.phase > 0 && this.alertRadius == 0) {
                this.setState(10);
            } else if ((this.behaviorFlags & 0x2) != 0) {
                this.setState(12);
                super.step = this.chargeTicks;
            } else {
                this.setState(9);
            }
        } else {
            this.setState(0);
        }
    }

    /**
     * Records the target position as the aim point (except for 0x2 units, whose aim slides in
     * updateCharge) and faces it unless the unit is a tank.
     */
    public final void resetIdle() {
        Unit target;
        if ((target = getTargetEntity()) == null) {
            return;
        }

        if ((this.behaviorFlags & 0x2) == 0) {
            this.targetX = target.posX;
            this.targetY = target.posZ;
        }

        if (!this.isTank()) {
            this.faceEntity(target);
        }

    }

    /**
     * Turns the heading toward the target by delta * 2621 per call and snaps to the exact angle on
     * overshoot; with delta 50 that is 131050 per call.
     */
    private void steerTowardTarget(int delta) {
        Unit entity;
        if ((entity = getTargetEntity()) == null) {
            return;
        }

        targetX = entity.posX;
        targetY = entity.posZ;
        int currentHeading = heading;
        int desired = FixedMath.wrapAngle(angleTo(entity.posX, entity.posZ));
        int angle = FixedMath.wrapAngle(currentHeading);
        int turn = delta * 2621;
        if (angle - desired > 0) {
            turn = -turn;
        }

        int next = angle + turn;
        if (turn > 0 && next > desired || turn < 0 && next < desired || next == desired) {
            next = desired;
        }

        // Marks the turret as on target when within 196608 of it; steerTowardTarget2 needs this
        // for a hit.
        targetClose = Math.abs(desired - next) < 196608;
        setHeading(next);
    }

    /**
     * Resolves one shot: it rolls the hit, applies damage, places impact effects and a trail,
     * plays a sound, then refills the delay and counts the shot.
     */
    private void steerTowardTarget2() {
        Unit target;
        if ((target = getTargetEntity()) == null) {
            return;
        }

        GameplayScene world = super.world;
        GameCanvas canvas = world.owner;
        Pathed player = world.player;
        boolean blocked = false;
        if (target instanceof Pathed) {
            if (player.hidden) {
                blocked = true;
            } else {
                // A player target is missed while hidden, or when checkLine reports the line
                // between them.
                blocked = world.checkLine(target.posX, target.posZ, posX, posZ, this);
            }
        }

        // Guns and tanks miss a target that is flinching.
        boolean evasive = (isMountedGun() || isTank()) && target.isTargetable() && target.isFlinching();
        // Hit needs a strikeRange percent roll, a clear line, the turret on target, the aim point
        // within 131072 of the target and no cover from the shooter.
        boolean hit = canvas.randomInt(0, 99) < strikeRange
                && !blocked
                && !evasive
                && targetClose
                && target.inRange(targetX, targetY, 131072)
                && !target.isCoveredFrom(posX, posZ);
        short flags = behaviorFlags;
        boolean spread = (flags & 1) != 0;
        int damage = attackPower;
        int distance = 0;
        int distFixed = 0;
        if (spread && hit || !hit && isMountedGun() && !targetClose) {
            distFixed = FixedMath.length2(posX - target.posX, posZ - target.posZ);
            distance = distFixed >> 16;
        }

        if (hit) {
            if (spread) {
                if (distance >= sightRange) {
                    distance = sightRange - 1;
                }
                // Spread damage falls off with distance: attackPower 40, sightRange 10 and
                // distance 4 give 40*6/10 = 24; clamping to sightRange-1 leaves at least 4.
                damage = damage * (sightRange - distance) / sightRange;
            }
            target.onContact(damage, 0, this);
            idleCount = 0;
        } else {
            idleCount++;
            // A gun that is not on target has its aim moved along its heading at the target's
            // distance, so the shot lands where it points.
            if (isMountedGun() && !targetClose) {
                int angle;
                int offsetX = FixedMath.mul(FixedMath.cos(angle = FixedMath.toRadians(heading - 5898240)), distFixed);
                int offsetZ = -FixedMath.mul(FixedMath.sin(angle), distFixed);
                targetX = posX + offsetX;
                targetY = posZ + offsetZ;
            }
        }

        int jitterX = 0;
        int jitterZ = 0;
        TileMap pathGrid = world.grid;
        if (!hit || spread) {
            // Spread shots scatter four impacts and a miss scatters one, each up to 229376 (3.5 <<
            // 16) off the aim point.
            int shots = spread ? 4 : 1;
            for (int shot = 0; shot < shots; shot++) {
                jitterX = canvas.randomInt(-229376, 229376);
                jitterZ = canvas.randomInt(-229376, 229376);
                int impactX = targetX + jitterX;
                int impactZ = targetY + jitterZ;
                world.spawn(78, impactX, pathGrid.heightAt(impactX, 0, impactZ), impactZ, 0);
            }
        }

        if (!spread) {
            world.addShotTrail(posX, posZ, targetX + jitterX, targetY + jitterZ);
        }

        int sound = 1;
        if (spread) {
            sound = 3;
        } else if ((flags & 4) != 0 || (flags & 8) != 0) {
            sound = 2;
        }

        // Units with 0x8 do not restart their sound while it is still playing.
        if (!canvas.g_SoundPlayer.isPlaying(sound) || (flags & 8) == 0) {
            canvas.g_SoundPlayer.play(sound);
        }

        attackDelay = (short) jitter(minDelay, maxDelay);
        phase++;
        strikeCount++;
    }

    @Override
    public void onContact(int amount, int kind, Unit source) {
        if (isDying() || super.state == 1) {
            return;
        }
        if (isTank() && kind != 4) {
            return;
        }
        if (isMountedGun()) {
            // A hit gun first turns into kind 34 through teleportAway, then takes the damage as
            // that kind.
            teleportAway();
        }

        pounced = kind == 6;
        super.health -= amount;
        super.world.enemyDamage += amount;
        hitAccum += (short) amount;
        canStrike = false;
        Pathed player = super.world.player;
        int spread = 65536;
        GameCanvas canvas = super.world.owner;
        super.world.spawn(87,
                canvas.randomInt(posX - spread, posX + spread),
                canvas.randomInt(posY + 425984 - spread, posY + 425984 + spread),
                canvas.randomInt(posZ - spread, posZ + spread), 0);
        // The unit reacts at zero health, or outside a dash once damage since the last reaction
        // reaches retreatThreshold, or at any hit while raging.
        if (super.health <= 0 || super.state != 6 && (hitAccum >= retreatThreshold || isRaging())) {
            if (!isTank()) {
                int dx;
                int dz;
                if (source != null) {
                    dx = posX - source.posX;
                    dz = posZ - source.posZ;
                    // A source closer than 8 units (64 in whole units squared) with kind 68 turns
                    // the unit toward the player instead of the source.
                    if ((dx >> 16) * (dx >> 16) + (dz >> 16) * (dz >> 16) < 64 && source.shape.kind == 68) {
                        dx = posX - player.posX;
                        dz = posZ - player.posZ;
                        faceVector(-dx, -dz);
                    } else {
                        faceVector(-dx, -dz);
                    }
                } else {
                    dx = posX - player.posX;
                    dz = posZ - player.posZ;
                    faceVector(-dx, -dz);
                }

                int dist;
                // Knockback needs more than 2048 of separation at the reduced scale used here, no
                // kind-6 hit, and a knockback kind, kind 1, or a source out of sight.
                if ((dist = FixedMath.length2(dx >> 8, dz >> 8)) > 2048 && !pounced
                        && (Unit.isKnockbackKind(kind) || kind == 1 || source != null && !hasLineOfSight(source))) {
                    int dirX = FixedMath.div(dx, dist) >> 8;
                    int dirZ = FixedMath.div(dz, dist) >> 8;
                    int force = amount << 16;
                    // The push is the direction scaled by amount and divided by twice fleeBase,
                    // capped at 196608 either way on each axis.
                    int mass = fleeBase << 17;
                    int pushX = FixedMath.div(FixedMath.mul(dirX, force), mass);
                    int pushZ = FixedMath.div(FixedMath.mul(dirZ, force), mass);
                    knockBack(Math.abs(pushX) > 196608 ? 196608 * (pushX > 0 ? 1 : -1) : pushX,
                            Math.abs(pushZ) > 196608 ? 196608 * (pushZ > 0 ? 1 : -1) : pushZ);
                }
            }

            if (super.health <= 0) {
                setState(18);
            } else {
                setState(14);
            }
            // hitAccum restarts after each reaction, so the next flinch needs a fresh
            // retreatThreshold of damage.
            hitAccum = 0;
        }
    }

    /**
     * Slides from the current spot toward the pushed spot, with the grid stopping it at walls,
     * then snaps to ground height.
     */
    private void knockBack(int dx, int dz) {
        TileMap pathGrid = super.world.grid;
        int[] point = Unit.tempIndices;
        pathFound = pathGrid.slide(point, posX + dx, posZ + dz, posX, posZ, -65536, -65536, 131072, 131072, 256);
        int elevation = pathGrid.heightAt(point[0], 0, point[1]);
        setPosition(point[0], elevation, point[1]);
        updateTile();
    }

    /**
     * Steps toward the goal for states 2 to 6 and handles arrival; a unit on a path that sees a
     * player-type target leaves the path to lunge.
     */
    public final void moveTowardGoal(int delta) {
        TileMap pathGrid = super.world.grid;
        Unit entity = getTargetEntity();
        int state = super.state;
        // The else branch lunges only for path units in state 2 that can reach a player-type
        // target, unless that target is strikable within the 1146880-2293760 band.
        if (!this.hasPathAndTarget() && !this.isChasingOther()
                || state != 2
                || !this.canReach
                || this.isTank()
                || entity == null
                || !(entity instanceof Pathed)
                || this.canStrike && this.isNear(entity, 2293760) && !this.isNear(entity, 1146880)) {
            // A lunge becomes a shot in state 5 once it has run 200 and the target is strikable.
            if (state == 4 && super.step > 200 && this.canStrike) {
                this.setState(5);
            }

            // A goal set on the player stops 983040 away for hostile units and 131072 for others,
            // by moving the goal to the current spot.
            int reach = this.isHostile() ? 983040 : 131072;
            if (this.needsRepath
                    && this.isNear(super.world.player, reach - 1)) {
                this.needsRepath = false;
                this.homeX = this.posX;
                this.homeY = this.posZ;
            }

            int goalX;
            int goalZ;
            if (state == 6) {
                goalX = this.dashTargetX;
                goalZ = this.dashTargetY;
            } else {
                goalX = this.homeX;
                goalZ = this.homeY;
            }

            boolean arrived = false;
            boolean blocked = false;
            int dx = goalX - this.posX >> 8;
            int dz = goalZ - this.posZ >> 8;
            int dist;
            int nextX;
            int nextZ;
            // At the reduced >> 8 scale, 128 is half a unit, so the unit snaps onto goals that
            // close.
            if ((dist = FixedMath.length2(dx, dz)) <= 128) {
                nextX = goalX;
                nextZ = goalZ;
                arrived = true;
            } else {
                int dirX = FixedMath.div(dx << 8, dist << 8);
                int dirZ = FixedMath.div(dz << 8, dist << 8);
                int speed = this.moveSpeed;
                if (state == 6) {
                    // Dash speed is fixed, 8000/400 = 20 straight along z and 8000/550 = 14
                    // otherwise, instead of moveSpeed.
                    speed = 8000 / (dirX == 0 ? 400 : 550);
                }

                int stepX = FixedMath.div(dirX * delta * speed, 65536000);
                int stepZ = FixedMath.div(dirZ * delta * speed, 65536000);
                int x = this.posX;
                int z = this.posZ;
                nextX = x + stepX;
                nextZ = z + stepZ;
                if (super.world.findBlocker(nextX, nextZ, this) != -1) {
                    nextX = x;
                    nextZ = z;
                    arrived = true;
                    blocked = true;
                }

                // Each axis is clamped at the goal so a large delta cannot carry the unit past it.
                if (dirX < 0 && nextX < goalX || dirX > 0 && nextX > goalX) {
                    nextX = goalX;
                }

                if (dirZ < 0 && nextZ < goalZ || dirZ > 0 && nextZ > goalZ) {
                    nextZ = goalZ;
                }

                if (nextX == goalX && nextZ == goalZ) {
                    arrived = true;
                }

                if (!arrived && !blocked && state != 6
                        && pathGrid.isBlockedRect(nextX - 65536, nextZ - 65536, 131072, 131072, 256)) {
                    // 0x80 units facing a wall try a jump 524288 past it, first along the main
                    // axis and then the other; it needs a clear landing, flag 2 at the blocked
                    // spot and a clear line.
                    if ((this.behaviorFlags & 0x80) != 0) {
                        boolean horizontal = Math.abs(dirX) > Math.abs(dirZ);

                        for (int attempt = 0; attempt < 2; attempt++) {
                            int jumpX;
                            int jumpZ;
                            if (horizontal) {
                                jumpX = nextX + 524288 * (dirX < 0 ? -1 : 1);
                                jumpZ = nextZ;
                            } else {
                                jumpX = nextX;
                                jumpZ = nextZ + 524288 * (dirZ < 0 ? -1 : 1);
                            }

                            horizontal = !horizontal;
                            if (!pathGrid.isBlockedRect(jumpX - 65536, jumpZ - 65536, 131072, 131072, 256)
                                    && pathGrid.isBlockedRect(nextX - 65536, nextZ - 65536, 131072, 131072, 2)
                                    && !super.world.checkLine(nextX, nextZ, jumpX, jumpZ, null)) {
                                this.dashTargetX = jumpX;
                                this.dashTargetY = jumpZ;
                                this.setState(6);
                                this.setPosition(nextX, pathGrid.heightAt(nextX, 0, nextZ), nextZ);
                                this.updateTile();
                                return;
                            }
                        }
                    }

                    nextX = x;
                    nextZ = z;
                    arrived = true;
                    blocked = true;
                }
            }

            this.setPosition(nextX, pathGrid.heightAt(nextX, 0, nextZ), nextZ);
            this.updateTile();
            // Any move clears the knockback flag, so death clip 6 only follows a knockback with no
            // walking in between.
            this.pathFound = false;
            if (arrived || blocked) {
                if (state == 6) {
                    if (this.lungeQueued && entity != null
                            && entity instanceof Pathed) {
                        this.lungeAtTarget();
                    } else {
                        this.setState(2);
                    }
                } else if (this.pathTarget != -1) {
                    // Waypoint route: skill kinds search again at each waypoint, others walk the
                    // next pair; the end or a block clears the route and idles.
                    int pointCount = this.pathPoints.length >> 1;
                    if (!blocked && this.pathTarget < pointCount - 1) {
                        if (this.hasSkill()) {
                            this.repath();
                        } else {
                            this.selectWaypoint(this.pathTarget + 1);
                        }
                    } else {
                        this.pathTarget = -1;
                        this.pathPoints = null;
                        this.setState(0);
                    }
                } else if (this.pathIndex != -1 && !this.lungeQueued) {
                    // Patrol: while points remain in pathStep's direction it walks on; a triggered
                    // path is dropped at its end, while a patrol path rests restMin..restMax
                    // before turning.
                    if (this.hasPathAndTarget()
                            && (this.pathStep > 0
                            && this.pathIndex < pathGrid.countPath(pathId) - 1
                            || this.pathStep < 0 && this.pathIndex > 0)) {
                        this.selectPathPoint(this.pathIndex + this.pathStep);
                    } else {
                        if (this.hasPathAndTarget()) {
                            this.pathId = -1;
                            this.pathIndex = -1;
                        } else if (this.isChasingOther()) {
                            this.restTimer = (short) this.jitter(this.restMin, this.restMax);
                        }

                        this.setState(0);
                    }
                } else if (this.hasPathAndTarget() && blocked) {
                    this.pathId = -1;
                    super.triggerId = -1;
                    this.pathIndex = -1;
                } else {
                    this.setState(0);
                }
            }
        } else {
            this.lungeAtTarget();
        }
    }

    /**
     * Per-tick chase logic; returns true if it changed state. With allowAct false it only updates
     * timers and never moves.
     */
    private boolean updateChase(int delta, boolean allowAct) {
        int state = super.state;
        Unit target = getTargetEntity();
        // An expired alert from onHit resets the path first, and skill kinds take the stalking
        // logic instead.
        if (alertTimer < 0 && allowAct) {
            this.resetPath();
        } else if (hasSkill()) {
            updateStalk(delta, allowAct);
        } else if (!hasPathAndTarget() && !hasPathTarget()
                && (!isChasingOther() || target != null && this.isNear(target, 2293760))
                && !isMountedGun() && !isTank()) {
            boolean cautious = (this.behaviorFlags & 0x40) != 0;
            // Six misses in a row, for a bold unit in the open, set up four retreat moves and
            // clear the last direction.
            if (idleCount >= 6
                    && target != null
                    && retreatCounter == 0
                    && !isInCover()
                    && !cautious) {
                retreatCounter = 4;
                lastDir = -1;
                idleCount = 0;
            }

            boolean flank = false;
            // Cautious 0x80 units flank by sidestepping when the target is out of sight.
            if (cautious && (this.behaviorFlags & 0x80) != 0) {
                flank = target != null && !this.hasLineOfSight(target);
            }

            boolean rush = false;
            // 0x10 units rush a player-type target within twice sightRange that they can reach but
            // not yet strike.
            if (target != null
                    && target instanceof Pathed
                    && (this.behaviorFlags & 0x10) != 0
                    && this.isNear(target, sightRange << 17)) {
                rush = this.canReach && !this.canStrike;
            }

            if (!flank && !rush) {
                this.dodgeTimer = 0;
            } else if (this.dodgeTimer < 300) {
                this.dodgeTimer += (short) delta;
            }

            // A flank or rush only happens after dodgeTimer has reached 300 and no retreat is
            // owed.
            if (allowAct && retreatCounter <= 0 && (flank || dodgeTimer >= 300)) {
                if (flank) {
                    sidestep();
                } else if (rush) {
                    dodgeTimer = 0;
                    lungeAtTarget();
                }
            } else {
                if (this.enabled) {
                    if (waitTimer < waitLimit) {
                        waitTimer += (short) delta;
                    }
                } else {
                    waitTimer = 0;
                }

                // When the reaction time is up, cautious units retreat once and others twice.
                if (retreatCounter <= 0 && waitTimer >= waitLimit) {
                    waitLimit = (short) this.jitter(this.reactMin, this.reactMax);
                    waitTimer = 0;
                    if (cautious) {
                        retreatCounter = 1;
                    } else {
                        retreatCounter = 2;
                    }
                }

                if (allowAct && retreatCounter > 0) {
                    this.retreatFromTarget();
                    retreatCounter--;
                }
            }
        }

        return state != super.state;
    }

    /**
     * Counts dodgeTimer while the unit has no usable cover route, is exposed or too close, or is
     * disabled, and searches for new cover once it reaches 300.
     */
    private void updateStalk(int delta, boolean allowAct) {
        Pathed player = super.world.player;
        Unit target = this.getTargetEntity();
        // The player's facing index, x and z are saved at each repath; any change clears the stale
        // flag so a fresh search is allowed.
        boolean playerMoved = this.lastTargetRow != player.getHeading()
                || this.lastTargetX != player.posX
                || this.lastTargetY != player.posZ;
        if (pathStale && playerMoved) {
            pathStale = false;
        }

        if (pathValid && (pathPoints == null || pathPoints.length == 0)) {
            pathValid = false;
        }

        // isInCover is sampled once here, and the counter also runs whenever there is no target,
        // the unit is exposed and the player has moved.
        boolean tile = isInCover();
        if (!pathValid
                && !pathStale
                && (!isNear(player, 1179648) && target == null
                || isNear(player, 131072)
                || !tile
                || this.canReach && !this.canStrike)
                || target == null
                && !tile
                && playerMoved
                || !this.enabled) {
            if (dodgeTimer < 300) {
                dodgeTimer += (short) delta;
            }
        } else {
            dodgeTimer = 0;
        }

        if (allowAct && dodgeTimer >= 300) {
            dodgeTimer = 0;
            repath();
        }
    }

    public final void setGoal(int x, int y) {
        homeX = x;
        homeY = y;
    }

    /**
     * Reads the path point into tempIndices and uses its x and z (slots 0 and 2) as the goal.
     */
    public final void selectPathPoint(int index) {
        super.world.grid.getPathPoint(Unit.tempIndices, pathId, index);
        pathIndex = (short) index;
        setGoal(Unit.tempIndices[0], Unit.tempIndices[2]);
    }

    /**
     * Goal is the centre of the grid cell in pair index: xOfCol plus half a cell width, and zOfRow
     * plus half a cell depth.
     */
    public final void selectWaypoint(int index) {
        TileMap pg = super.world.grid;
        pathTarget = (short) index;
        setGoal(pg.xOfCol(pathPoints[(pathTarget << 1) + 0])
                + (pg.cellWidth() >> 1),
                pg.zOfRow(pathPoints[(pathTarget << 1) + 1])
                + (pg.cellDepth() >> 1));
    }

    @Override
    public void onHit(int damage) {
        if (isSpawner()) {
            if (super.state == 22) {
                setState(23);
            }
        } else {
            if ((behaviorFlags & 0x2) != 0 && hasPathTarget()) {
                super.triggerId = -1;
            } else if (idleMin > 0) {
                alertTimer = (short) jitter(idleMin, idleMax);
            } else {
                resetPath();
            }
        }

    }

    /**
     * Restarts the burst counters; path units go to point 0, and trigger-only units lock onto the
     * player, lunge and drop the trigger.
     */
    public final void resetPath() {
        alertTimer = 0;
        strikeCount = 0;
        phase = 0;
        if (hasPathAndTarget()) {
            selectPathPoint(0);
            setState(2);
        } else if (hasPathTarget()) {
            currentTarget = super.world.player;
            lungeAtTarget();
            super.triggerId = -1;
        }

    }

    /**
     * Searches for a cover cell near the player: candidate offsets are rotated by the player's
     * heading index, cells that are taken or hold a kind-24 prop are skipped, and the first cell
     * with cover facing the target is walked to through findPath.
     */
    private void repath() {
        TileMap pathGrid = super.world.grid;
        int lastGoalX = 0;
        int lastGoalZ = 0;
        if (pathPoints != null
                && pathPoints.length > 0) {
            lastGoalX = pathGrid.xOfCol(pathPoints[pathPoints.length - 2])
                    + (pathGrid.cellWidth() >> 1);
            lastGoalZ = pathGrid.zOfRow(pathPoints[pathPoints.length - 1])
                    + (pathGrid.cellDepth() >> 1);
        }

        Pathed player = super.world.player;
        // The old goal can be reused if the old route was valid and not finished, or if it was
        // stale and the player has not moved.
        boolean resumeValid = pathValid
                && pathPoints != null
                && pathTarget < pathPoints.length >> 1;

        int playerHeading = player.getHeading();
        int playerX = player.posX;
        int playerZ = player.posZ;
        boolean resumeStale = pathStale
                && lastTargetRow == playerHeading
                && lastTargetX == playerX
                && lastTargetY == playerZ;

        pathPoints = null;
        pathTarget = -1;
        needsRepath = false;
        pathValid = false;
        pathStale = false;
        lastTargetRow = playerHeading;
        lastTargetX = playerX;
        lastTargetY = playerZ;
        int startX = posX;
        int startZ = posZ;
        int goalX = startX;
        int goalZ = startZ;
        int playerRow = pathGrid.toColumn(playerX);
        int playerCol = pathGrid.toRow(playerZ);
        int direction = lastTargetRow;
        int kind = shape.kind;
        boolean rotateA = kind == 55;
        boolean rotateB = kind == 56;
        if (rotateA) {
            direction = dirRotateA[direction];
        }

        if (rotateB) {
            direction = dirRotateB[direction];
        }

        // Odd heading indexes use the 14-pair table and even ones the 13-pair table.
        boolean diagonal = (direction & 0x1) != 0;
        int candidateCount = diagonal ? 14 : 13;
        short[] offsets = diagonal ? offsetsB : offsetsA;

        int cellX = 0;
        int cellZ = 0;
        int fallbackX = 0;
        int fallbackZ = 0;
        int targetDir = -1;
        int dirNext = -1;
        int dirPrev = -1;
        Unit entity = getTargetEntity();
        if (entity != null) {
            targetDir = pathGrid.dirTo(posX, posZ, entity.posX, entity.posZ);
            // Cover may face the direction to the target or either neighbouring direction;
            // (targetDir + 9) % 8 and (targetDir + 7) % 8 keep these in 0..7.
            dirNext = (targetDir + 8 + 1) % 8;
            dirPrev = (targetDir + 8 - 1) % 8;
        }

        boolean checkProjectiles = true;

        int candidate;
        for (candidate = 0; candidate < candidateCount; candidate++) {
            int first = (candidate << 1) + 0;
            int second = (candidate << 1) + 1;
            int offsetX;
            int offsetZ;
            switch (direction) {
                case 1:
                    offsetX = offsets[first];
                    offsetZ = offsets[second];
                    break;
                case 2:
                    offsetX = offsets[second];
                    offsetZ = offsets[first];
                    break;
                case 3:
                    offsetX = -offsets[first];
                    offsetZ = offsets[second];
                    break;
                case 4:
                    offsetX = -offsets[first];
                    offsetZ = offsets[second];
                    break;
                case 5:
                    offsetX = -offsets[first];
                    offsetZ = -offsets[second];
                    break;
                case 6:
                    offsetX = offsets[second];
                    offsetZ = -offsets[first];
                    break;
                case 7:
                    offsetX = offsets[first];
                    offsetZ = -offsets[second];
                    break;
                default:
                    offsetX = offsets[first];
                    offsetZ = offsets[second];
                    break;
            }

            if (offsetX != 0 || offsetZ != 0) {
                cellX = playerRow + offsetX;
                cellZ = playerCol + offsetZ;
                if (!isCellOccupied(cellX, cellZ)
                        && cellX >= 0 && cellZ >= 0
                        && cellX < pathGrid.width
                        && cellZ < pathGrid.height) {
                    boolean covered = false;
                    // The prop scan repeats only while it keeps finding kind-24 props; once one
                    // scan finds none, later candidates skip it.
                    if (checkProjectiles) {
                        checkProjectiles = false;
                        Vector projectiles = super.world.props;
                        int size = projectiles.size();
                        for (int index = 0; index < size && !covered; index++) {
                            ChaseSprite proj = (ChaseSprite) projectiles.elementAt(index);
                            if (proj.shape.isKindOf(24)) {
                                checkProjectiles = true;
                                int projRow = pathGrid.toColumn(proj.posX);
                                int projCol = pathGrid.toRow(proj.posZ);
                                if (cellX == projRow && cellZ == projCol) {
                                    covered = true;
                                }
                            }
                        }
                    }

                    if (!covered) {
                        int flags = pathGrid.flagsAt(cellX, cellZ);
                        // The first free cell, one without flag 0x100, is kept as a fallback;
                        // offset (0,0) means none was found yet, which is safe because zero
                        // offsets are skipped above.
                        if ((flags & 0x100) == 0
                                && fallbackX == 0
                                && fallbackZ == 0) {
                            fallbackX = offsetX;
                            fallbackZ = offsetZ;
                        }

                        int cellDir = pathGrid.coverDirAt(cellX, cellZ, 2);
                        if ((flags & 0x100) == 0
                                && (flags & 0x4) == 0
                                && cellDir != -1
                                && (entity == null
                                || cellDir == targetDir
                                || cellDir == dirNext
                                || cellDir == dirPrev)) {
                            break;
                        }
                    }
                }
            }
        }

        // Goal order: a found cover cell, then the reusable old goal, then the stale old goal,
        // then the fallback cell, and with nothing else the player's position unless within
        // 131072.
        if (candidate < candidateCount) {
            goalX = pathGrid.xOfCol(cellX) + (pathGrid.cellWidth() >> 1);
            goalZ = pathGrid.zOfRow(cellZ) + (pathGrid.cellDepth() >> 1);
            pathValid = true;
        } else if (resumeValid && lastGoalX != 0 && lastGoalZ != 0) {
            goalX = lastGoalX;
            goalZ = lastGoalZ;
            pathValid = true;
        } else if (resumeStale && lastGoalX != 0 && lastGoalZ != 0) {
            goalX = lastGoalX;
            goalZ = lastGoalZ;
            pathStale = true;
        } else if (fallbackX == 0 && fallbackZ == 0) {
            if (!isNear(player, 131072)) {
                goalX = playerX;
                goalZ = playerZ;
                needsRepath = true;
            }
        } else {
            int fallbackRow = fallbackX + playerRow;
            int fallbackCol = fallbackZ + playerCol;
            goalX = pathGrid.xOfCol(fallbackRow) + (pathGrid.cellWidth() >> 1);
            goalZ = pathGrid.zOfRow(fallbackCol) + (pathGrid.cellDepth() >> 1);
            pathStale = true;
        }

        // A goal on the unit's own spot means there is nowhere to go, so it idles.
        if (goalX == startX && goalZ == startZ) {
            setState(0);
        } else {
            // The player's cell and every kind-24 prop cell are marked before findPath so the
            // route goes around them.
            pathGrid.resetOccupancy();
            pathGrid.markCell(playerRow, playerCol);
            Vector projectiles = super.world.props;
            int size = projectiles.size();

            for (int index = 0; index < size; index++) {
                ChaseSprite proj = (ChaseSprite) projectiles.elementAt(index);
                if (proj.shape.isKindOf(24)) {
                    pathGrid.markCell(pathGrid.toColumn(proj.posX),
                            pathGrid.toRow(proj.posZ));
                }
            }

            pathPoints = pathGrid.findPath(pathGrid.toColumn(startX),
                    pathGrid.toRow(startZ),
                    pathGrid.toColumn(goalX),
                    pathGrid.toRow(goalZ));
            if (pathPoints != null && pathPoints.length > 0) {
                selectWaypoint(0);
                setState(2);
            } else {
                setState(0);
            }
        }
    }

    /**
     * Tries the four grid directions starting from a random one, and takes a cell two steps away
     * whose near cell has flag 0x2 and that gives cover from the target; without one it may
     * retreat instead.
     */
    private void sidestep() {
        Unit target;
        if ((target = getTargetEntity()) == null) {
            return;
        }

        TileMap pathGrid = super.world.grid;
        int x = this.posX;
        int y = this.posZ;
        int dx2 = x;
        int dz2 = y;
        int row = pathGrid.toColumn(x);
        int col = pathGrid.toRow(y);
        byte dirA = (byte) (super.world.owner.randomInt(0, 99) < 50 ? 1 : 0);
        byte dirB = (byte) (super.world.owner.randomInt(0, 99) < 50 ? 1 : 0);
        int half = pathGrid.cellWidth() >> 1;

        for (int k = 0; k < 4; k++) {
            byte dr;
            byte dc;
            if (dirA != 0) {
                if (dirB != 0) {
                    dr = 0;
                    dc = -1;
                } else {
                    dr = 0;
                    dc = 1;
                }
            } else if (dirB != 0) {
                dr = -1;
                dc = 0;
            } else {
                dr = 1;
                dc = 0;
            }

            int near = pathGrid.flagsAt(row + dr, col + dc);
            int far = pathGrid.flagsAt(row + (dr << 1), col + (dc << 1));
            if ((near & 0x2) != 0 && (far & 0x100) == 0) {
                int tx = pathGrid.xOfCol(row + (dr << 1)) + half;
                int tz = pathGrid.zOfRow(col + (dc << 1)) + half;
                if (hasCoverAt(target.posX, target.posZ, tx, tz)
                        && !super.world.checkLine(x, y, tx, tz, null)) {
                    dx2 = tx;
                    dz2 = tz;
                    break;
                }
            }

            // dirB flips every try and dirA after the second, so the four tries cover all four
            // directions once.
            if (k == 1) {
                dirA = (byte) (dirA == 0 ? 1 : 0);
            }

            dirB = (byte) (dirB == 0 ? 1 : 0);
        }

        if (dx2 == x && dz2 == y) {
            if (dodgeTimer > 300) {
                dodgeTimer = 0;
                retreatFromTarget();
            }

        } else {
            dodgeTimer = 0;
            setGoal(dx2, dz2);
            setState(3);
        }
    }

    /**
     * Sets the goal on the target's current spot and starts the lunge; needsRepath makes the move
     * stop early once the player is close.
     */
    public final void lungeAtTarget() {
        Unit target;
        if ((target = getTargetEntity()) == null) {
            return;
        }

        needsRepath = true;
        setGoal(target.posX, target.posZ);
        setState(4);
    }

    /**
     * Picks a move around the target: away when closer than minRange, toward it when beyond
     * maxRange, random in between; four tries cover away, toward and both sideways, and a cover or
     * line-clear spot ends the search.
     */
    public final void retreatFromTarget() {
        Unit target;
        if ((target = getTargetEntity()) == null) {
            return;
        }

        TileMap pathGrid = super.world.grid;
        int x = this.posX;
        int y = this.posZ;
        int bestX = x;
        int bestY = y;
        int dx = target.posX - x;
        int dy = target.posZ - y;
        int dist;
        // Targets within 16385 (about a quarter unit) give no usable direction, so nothing
        // happens.
        if ((dist = FixedMath.length2(dx >> 8, dy >> 8) << 8) < 16385) {
            return;
        }

        int dirX = FixedMath.div(dx, dist);
        int dirY = FixedMath.div(dy, dist);
        // Worked example: sightRange 40 gives minRange max(10, 8) = 10 units and maxRange 30
        // units.
        int minRange = Math.max(sightRange << 14, 524288);
        int maxRange = sightRange * 3 / 4 << 16;
        GameCanvas canvas = super.world.owner;
        boolean backward;
        boolean straight;
        if (dist < minRange) {
            backward = true;
            straight = true;
        } else if (dist > maxRange) {
            backward = true;
            straight = false;
        } else {
            backward = canvas.randomInt(0, 99) < 30;
            straight = canvas.randomInt(0, 99) < 50;
        }

        boolean cautious = (this.behaviorFlags & 0x40) != 0;
        boolean tile = this.isInCover();
        // During a long retreat (more than 2 moves owed) a bold unit in the open moves 5 to 20
        // units; otherwise it moves 5 units.
        int reach = retreatCounter > 2 && !tile && !cautious
                ? canvas.randomInt(5, 20) << 16
                : 327680;

        int stepX = FixedMath.mul(dirX, reach);
        int stepY = FixedMath.mul(dirY, reach);
        short chosenDir = -1;

        for (int attempt = 0; attempt < 4; attempt++) {
            int dirCode = (backward ? 1 : 0) | (straight ? 2 : 0);
            int oppositeCode = (backward ? 1 : 0) | (straight ? 0 : 2);
            int offsetX;
            int offsetY;
            if (backward) {
                if (straight) {
                    offsetX = -stepX;
                    offsetY = -stepY;
                } else {
                    offsetX = stepX;
                    offsetY = stepY;
                }
            } else if (straight) {
                offsetX = stepY;
                offsetY = -stepX;
            } else {
                offsetX = -stepY;
                offsetY = stepX;
            }

            int[] outPair = Unit.tempIndices;
            pathGrid.slide(outPair, x + offsetX, y + offsetY, x, y, -65536, -65536, 131072, 131072, 256);
            int tx = outPair[0];
            int ty = outPair[1];
            // A spot counts if it is at least 2 units away, has no unit within 8 units, keeps the
            // range rule for its direction and does not reverse the last retreat.
            if (Math.abs(x - tx) + Math.abs(y - ty) >= 131072
                    && !this.isOtherUnitNear(tx, ty)
                    && (!backward
                    || !straight && !target.inRange(tx, ty, minRange)
                    || straight && target.inRange(tx, ty, maxRange))
                    && lastDir != oppositeCode) {
                boolean onPath = pathGrid.coverDirAt(pathGrid.toColumn(tx), pathGrid.toRow(ty), 2) != -1;
                boolean take = false;
                boolean done = false;
                // The first acceptable spot is kept as a fallback, and cautious units in cover
                // only take it if it is a cover cell.
                if (bestX == x && bestY == y && (!cautious || onPath || !tile)) {
                    take = true;
                }

                if ((onPath
                        || !canReach && pathGrid.lineClear(x, y, tx, ty, 512)
                        || !pathGrid.lineClear(target.posX, target.posZ, tx, ty, 512))
                        && (onPath || !cautious)) {
                    take = true;
                    done = true;
                }

                if (take) {
                    chosenDir = (short) dirCode;
                    bestX = tx;
                    bestY = ty;
                }

                if (done) {
                    break;
                }
            }

            if (attempt == 1) {
                backward = !backward;
            }

            straight = !straight;
        }

        if (bestX == x && bestY == y) {
            this.lastDir = -1;
        } else {
            this.lastDir = chosenDir;
            this.setGoal(bestX, bestY);
            this.setState(3);
        }
    }

    /**
     * True if any other unit, or the player, is within 524288 (8 << 16) of the point.
     */
    public final boolean isOtherUnitNear(int x, int y) {
        Vector units = super.world.units;
        int size = units.size();

        for (int index = 0; index < size + 1; index++) {
            Unit other;
            if (index < size) {
                other = (PursuitUnit) units.elementAt(index);
            } else {
                other = super.world.player;
            }

            if (other != this && other.inRange(x, y, 524288)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A cell counts as taken if another unit stands in it or ends its cover route there, so two
     * units do not choose the same cell.
     */
    public final boolean isCellOccupied(int x, int y) {
        TileMap grid = super.world.grid;
        Vector vec;
        int count = (vec = super.world.units).size();
        for (int i = 0; i < count; i++) {
            PursuitUnit other;
            if ((other = (PursuitUnit) vec.elementAt(i)) != this) {
                if (grid.toColumn(other.posX) == x
                        && grid.toRow(other.posZ) == y) {
                    return true;
                }

                int[] otherPath;
                if ((otherPath = other.pathPoints) != null
                    && otherPath.length != 0
                    && otherPath[otherPath.length - 2] == x
                    && otherPath[otherPath.length - 1] == y) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Variants 1 to 4 release projectile kinds 62 to 65 at the unit; other variants release
     * nothing.
     */
    private void playBombEffect2() {
        int kind = -1;
        switch (variant) {
            case 1:
                kind = 62;
                break;
            case 2:
                kind = 63;
                break;
            case 3:
                kind = 64;
                break;
            case 4:
                kind = 65;
                break;
            default:
                break;
        }

        if (kind != -1) {
            Shape projectileType = super.world.grid.shapeFor(kind);
            ChaseSprite projectile;
            (projectile = (ChaseSprite) super.world.spawn(projectileType, posX, posY, posZ, heading)).setLaunch(0, 0, 0, 128679, 500, 4);
        }
    }

    /**
     * The child takes the spawner's path with trigger 0, so resetPath sends it along the path from
     * point 0; the spawner targets the child to know when it has died.
     */
    public final void spawnChild(int kind) {
        PursuitUnit child;
        if ((child = (PursuitUnit) super.world.spawn(kind, this.posX, this.posY, this.posZ, this.heading)) != null) {
            child.triggerId = 0;
            child.pathId = this.pathId;
            child.resetPath();
            this.currentTarget = child;
        }
    }

    /**
     * Firing sector relative to the target offset (dx, dz = own minus target): kind 28 needs
     * target z at least own z plus the x gap, kind 30 needs target x at most own and z at least
     * own, kind 39 needs target x at most own, and others need both at least own.
     */
    public final boolean inFiringArc(int x, int y) {
        int dx = this.posX - x;
        int dz = this.posZ - y;
        switch (shape.kind) {
            case 28:
                return dx < 0 && dz <= dx
                        || dx == 0 && dz <= 0
                        || dx > 0 && dz <= -dx;
            case 30:
                return dx >= 0 && dz <= 0;
            case 39:
                return dx >= 0;
            default:
                return dx <= 0 && dz <= 0;
        }
    }

    /**
     * Leaves an effect at the old spot, moves to the offset gun point from getX/getZ and becomes
     * kind 34; reset then loads row 3 of the table.
     */
    private void teleportAway() {
        super.world.spawn(83,
                this.posX,
                this.posY,
                this.posZ,
                this.heading);
        int x = this.getX();
        int z = this.getZ();
        this.setPosition(x, this.posY, z);
        this.updateTile();
        this.shape = super.world.grid.shapeFor(34);
        // Health survives the swap; reset would otherwise refill it from the new kind's
        // table.
        int savedPending = super.health;
        this.reset();
        super.health = savedPending;
    }

    public final boolean isHeld() {
        return super.state == 20;
    }

    public final void setPaused(boolean pause) {
        // Pausing enters 20; unpausing skill kinds play the state 21 clip first, others go
        // straight to idle.
        if (pause) {
            setState(20);
        } else if (hasSkill()) {
            setState(21);
        } else {
            setState(0);
        }
    }

    /**
     * Screen hit test: the unit's point is projected to (left, top) and the test passes when x
     * lies in left-14-clearW..left+14 and y in top-42-clearH..top.
     */
    public final boolean canReachAt(int x, int y, int clearW, int clearH) {
        int[] pos = Unit.tempIndices;
        pos[0] = this.getX();
        pos[1] = this.getY();
        pos[2] = this.getZ();
        int[] bounds = Unit.tempPair;
        super.world.projectPoint(bounds, pos);
        int left = bounds[0];
        int top = bounds[1];
        if (x - (left - 14) < -clearW) {
            return false;
        }

        if (x - (left - 14) > 28) {
            return false;
        }

        if (y - (top - 42) < -clearH) {
            return false;
        }

        if (y - (top - 42) > 42) {
            return false;
        }

        return true;
    }

    @Override
    public int getX() {
        int x = this.posX;
        if (this.isMountedGun()) {
            // A gun's point sits 294912 (4.5 << 16) out along its heading, the same offset
            // teleportAway moves to.
            x += -FixedMath.mul(FixedMath.sin(FixedMath.toRadians(this.heading)), 294912);
        }

        return x;
    }

    @Override
    public int getY() {
        if (animClip == 9) {
            // Clip 9 is the crouch used when idle in cover, so the point drops by 131072.
            return this.posY - 131072;
        }

        return this.posY;
    }

    @Override
    public int getZ() {
        int z = this.posZ;
        if (this.isMountedGun()) {
            z += -FixedMath.mul(FixedMath.cos(FixedMath.toRadians(this.heading)), 294912);
        }

        // Units paused in state 20 report a point 131072 back along z.
        if (super.state == 20) {
            z -= 131072;
        }

        return z;
    }
}

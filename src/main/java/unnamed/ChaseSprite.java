/*
 * Drives one family of world sprites whose behaviour is picked by shape kind and shape flags.
 * reset chooses the per-kind setup: parts, motion clip, timers and partner units. Each onEvent
 * tick advances the motion and the blink meter, then the arc flight and the timed glide, and moves
 * the sprite. It then counts delay down into onTimeout and dispatches to a flag or kind routine
 * that changes state through setState. onContact and launchAttack link sprites, because an attack
 * calls onContact on the player, on nearby units and on other sprites, which may start further
 * attacks. render, renderShadow and paintHud read the shared fields rise, tilt, type, phase, meter
 * and delay to draw the sprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Per-kind behaviour for one family of world sprites, keyed by shape.kind and shape flags.
 * state holds the state number and step counts ms spent in that state. setState resets step
 * to 0 on every change.
 */
public final class ChaseSprite extends Unit {

    /**
     * render uses this as an index into shape.partIds and draws the overlay only when it is above
     * 0 and below the array length, so 0 also shows no overlay.
     */
    private int phase;       // overlay part index, -1 when none
    /**
     * render draws anything for a pass only when the pass shares a bit with renderLayer or with
     * this mask, and it draws the overlay part only when the pass matches this mask.
     */
    private int drawMask;    // render flag for secondary part
    /**
     * onEvent counts this down only while it is above 0. Crossing to 0 or below calls onTimeout
     * and ends that tick early, and -1 leaves the timer off. paintHud also reads it as a countdown
     * from 5000 ms.
     */
    public int delay;        // countdown one-shot timer (ms)
    /**
     * Milliseconds since setTarget started the glide. onEvent sets it back to 0 once it passes
     * duration.
     */
    private int elapsed;     // accumulator (ms)
    /**
     * Length in ms of the glide set by setTarget. While it is above 0, onEvent replaces the
     * velocity step with interpolation between the start and target points.
     */
    private int duration;
    /**
     * 16.16 vertical offset that render adds to the body, and that renderShadow compares with
     * riseSpeed to size the shadow. Kinds 57, 58 and 82 start it at 70 << 16 and lower it by 1310
     * per ms.
     */
    private int rise;
    /**
     * Whole-unit value. During an arc it scales the sine, and renderShadow takes riseSpeed << 16
     * as the starting height. If it is 0, the shadow keeps its base scale.
     */
    private int riseSpeed;
    /**
     * Height that rise settles at when an arc lands. setLaunch sets it to 0x10000 for kind-61
     * shapes and to 0 otherwise.
     */
    private int riseBoost;
    /**
     * Per-millisecond velocity on each axis. onEvent adds velocity * dt to the position each tick,
     * unless a glide is active.
     */
    private int velX;
    private int velY;
    private int velZ;
    /**
     * While this is above 0, onEvent shrinks it by travelStep * dt, feeds it to FixedMath.sin for
     * rise, and calls onEnd when it reaches 0 or below.
     */
    private int travelLeft;  // remaining distance
    /**
     * Amount that travelLeft falls per ms, computed by setLaunch as totalDist / duration.
     */
    private int travelStep;
    /**
     * End point of the glide. Kind 69 stores the aim marker here, kind 11 stores its chosen strike
     * point, and setLaunch stores the point its velocity reaches after duration ms.
     */
    private int targetX;
    private int targetY;
    private int targetZ;
    /**
     * Position captured by setTarget. The glide blends from here to the target.
     */
    private int startX;
    private int startY;
    private int startZ;
    /**
     * 16.16 angle that render turns into a rotation about the X axis. Only shapes with bit 0x80
     * change it during an arc.
     */
    private int tilt;
    /**
     * Tilt that a bit-0x80 shape reaches when its arc lands.
     */
    private int tiltTarget;
    /**
     * Holds a different count for each kind. updateGroup stops spawning once it reaches 11, kind
     * 72 draws spawnCount - 1 extra parts, and setSpawnCount(0) marks the sprite finished.
     */
    public int spawnCount;
    /**
     * Linked unit. For kinds 11, 15 and 82 it is a PursuitUnit that this sprite holds or watches.
     * For kind 71 it is a ChaseSprite marker, and for kind 0x54 render draws the partner instead
     * of itself.
     */
    public Unit partner;
    /**
     * Object spawned alongside this sprite (kinds 26 and 70). setState(5) finishes it and drops
     * the reference.
     */
    private GameObject attached;
    /**
     * Blink counter run by advanceMeter. render draws nothing while it is above meterCap.
     */
    private int meter;
    /**
     * When meter reaches this value it wraps to 0. A value of 0 also stops onEvent from calling
     * advanceMeter at all.
     */
    private int meterReset;
    /**
     * Highest meter value at which the sprite is still drawn.
     */
    private int meterCap;

    // --- Lifecycle ----------------------------------------------------

    public ChaseSprite(GameplayScene w, int x, int y, int z, int heading, int shape, int frames) {
        // All per-kind setup happens in reset rather than here.
        super(w, x, y, z, heading, shape, frames);
    }

    public final void reset() {
        // The fields below are cleared before the per-kind setup, which relies on these defaults:
        // phase -1 means no overlay, delay -1 means no timer, and type 0 selects the first part.
        super.reset();
        this.type = 0;
        this.renderLayer = 0x10;
        this.phase = -1;
        this.drawMask = 0;
        this.motion = null;
        this.state = 0;
        this.step = 0;
        this.delay = -1;
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
        this.travelLeft = 0;
        this.travelStep = 0;
        this.elapsed = 0;
        this.riseBoost = 0;
        this.duration = 0;
        this.riseSpeed = 0;
        this.rise = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.targetZ = 0;
        this.startX = 0;
        this.startY = 0;
        this.startZ = 0;
        this.tilt = 0;
        this.tiltTarget = 0;
        this.spawnCount = 0;
        this.partner = null;
        this.meter = 0;
        this.meterReset = 0;
        this.meterCap = 0;

        // The flag checks come first, so a shape that matches isKindOf(61), 0x49 or 0x12 never
        // reaches the kind switch below.
        Shape s = this.shape;
        int kind = s.kind;
        AnimationSet pool = this.world.animSet;

        if (s.isKindOf(61) != false) {
            // Starts a blink cycle at 400. From there the meter climbs past the cap and hides the
            // sprite until it reaches 500 and wraps to 0. setState(3) then holds the pickup until
            // onEnd moves it to state 0.
            setMeter(0x1f4, 400);
            setState(3);
            this.phase = 1;
            this.drawMask = 0x8;
        } else if (s.isKindOf(0x49) != false) {
            setMeter(0xfa, 0x7d);
            this.phase = 1;
            this.drawMask = 0x8;
        } else if (s.isKindOf(0x12) != false) {
            setBounds(-629145, -104857, 1258290, 209714);
        } else {
            switch (kind) {
                case 11:
                case 12:
                    this.type = 0;
                    this.phase = 1;
                    this.drawMask = 0x10;
                    // A delay of 1 expires on the first onEvent tick. onTimeout then runs
                    // setState(2) for kind 11, which chooses a strike point.
                    this.delay = 1;
                    this.motion = pool.getMotion(7);
                    this.motion.play(1, true, true);
                    if (kind != 12) {
                        // Kind 11 carries a paused unit of kind 31 0x40000 above itself.
                        // setState(1) later unpauses it if it is still held.
                        PursuitUnit w2 = (PursuitUnit) this.world.spawn(31, this.posX, this.posY,
                                this.posZ + 0x40000, this.heading);
                        w2.setPaused(true);
                        this.partner = w2;
                    } else {
                        // The shape swap has to come before setState(1), so that the state entry
                        // runs the kind-11 branch. Since partner is still null, there is nothing
                        // to release.
                        this.shape = this.world.grid.shapeFor(11);
                        setState(1);
                    }
                    this.spawnCount = 3;
                    break;

                case 13:
                    // frame and health are both set to the same starting value. For kind 13
                    // health is not used anywhere else in this class.
                    this.frame = 1500;
                    this.health = this.frame;
                    this.motion = pool.getMotion(3);
                    this.motion.play(0, true, false);
                    break;

                case 15:
                    this.frame = 8;
                    this.health = this.frame;
                    this.phase = 2;
                    this.drawMask = 0x10;
                    this.motion = pool.getMotion(8);
                    this.motion.play(1, true, true);
                    break;

                case 16:
                case 17:
                    this.frame = 8;
                    this.health = this.frame;
                    if (kind == 17) {
                        this.phase = 2;
                        this.drawMask = 0x10;
                    }
                    break;

                case 24:
                case 25:
                case 72:
                    this.renderLayer = 0x4;
                    break;

                case 26:
                    // For kind 26, health acts as hit points. onContact subtracts damage from it,
                    // and below 700 the sprite enters state 6.
                    this.health = 1000;
                    // A 0x60000-wide square centred on the sprite.
                    setBounds(-0x30000, -0x30000, 0x60000, 0x60000);
                    break;

                case 57:
                    // fall through
                case 58:
                    // rise becomes 70 << 16, while riseSpeed keeps 70 in whole units so that
                    // renderShadow can rebuild the starting height.
                    this.rise = this.riseSpeed = 70;
                    this.rise <<= 16;
                    this.motion = pool.getMotion(2);
                    this.motion.play(0, true, true);
                    this.type = 0;
                    this.phase = 2;
                    this.drawMask = 0x10;
                    break;

                case 59:
                    // fall through
                case 60:
                    // fall through
                case 80:
                    // Type -1 fails the render check type >= 0, so these kinds draw no body part.
                    this.type = -1;
                    break;

                case 69:
                    // After 6000 ms, onTimeout runs setState(2), which strikes with stun level 3.
                    // The aim point is copied now, so later moves of the marker do not change it.
                    this.delay = 6000;
                    this.targetX = this.world.aimMarker.posX;
                    this.targetY = this.world.aimMarker.posY;
                    this.targetZ = this.world.aimMarker.posZ;
                    break;

                case 81:
                    this.motion = pool.getMotion(2);
                    this.motion.play(1, true, false);
                    break;

                case 82: {
                    this.motion = pool.getMotion(2);
                    this.motion.play(0, true, true);
                    // riseSpeed stays 0 here, so renderShadow keeps the shadow at its base scale
                    // of 0.3 for this kind.
                    this.rise = 70 << 16;

                    // alternate between the two spawn kinds
                    int sp = 55;
                    // If lastDropKind is 55 this drop is 56; any other value gives 55, so
                    // consecutive drops alternate.
                    if (this.world.lastDropKind == 55) {
                        sp = 56;
                    }
                    this.world.lastDropKind = sp;

                    PursuitUnit w2 = (PursuitUnit) this.world.spawn(sp, this.posX, this.posY, this.posZ, 11796480);
                    // The child stays paused and is carried down with rise in the kind-82 tick
                    // until it is released on landing.
                    w2.setPaused(true);
                    this.partner = w2;
                    break;
                }
            }
        }
    }

    public final void release() {
        // Drops the links to other objects so that they are not reached through this sprite after
        // release.
        super.release();
        this.partner = null;
        this.attached = null;
    }

    // --- Internal helpers ---------------------------------------------

    private void setMeter(int reset, int cap) {
        // meter starts at the cap. Example with setMeter(0xfa, 0x7d) and dt 50: 125 rises to 175
        // and 225 (hidden), then 275, which wraps to 0. It climbs back through 50 and 100 (shown),
        // is clamped at 125, and the cycle repeats.
        this.meterReset = reset;
        this.meterCap = cap;
        this.meter = this.meterCap;
    }

    public final void setTarget(int x, int y, int z, int ms) {
        // The start is the position at the moment of this call. onEvent then blends toward x, y, z
        // over ms milliseconds.
        this.startX = this.posX;
        this.startY = this.posY;
        this.startZ = this.posZ;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.elapsed = 0;
        // A value of 0 or below leaves the glide inactive.
        this.duration = ms;
    }

    /**
     * Starts an arc. travelLeft falls by travelStep each ms over `duration` ms, and rise follows
     * sin(travelLeft) * speed. duration must not be 0 because of the division. For example,
     * setLaunch(0, 0, 0, 0x1f6a7, 500, 4) gives travelStep = 128679 / 500 = 257.
     */
    public final void setLaunch(int vx, int vy, int vz, int totalDist, int duration, int speed) {
        this.velX = vx;
        this.velY = vy;
        this.velZ = vz;
        this.travelLeft = totalDist;
        this.rise = 1;
        this.riseSpeed = speed;
        // Integer division truncates. For 128679 / 500 the step is 257, so 257 * 500 = 128500
        // leaves 179, and the arc lands one millisecond after the 500 ms mark.
        this.travelStep = this.travelLeft / duration;
        // These targets only record where the constant velocity ends up. The arc itself moves the
        // sprite through velX, velY and velZ in onEvent.
        this.targetX = this.posX + this.velX * duration;
        this.targetY = this.posY + this.velY * duration;
        this.targetZ = this.posZ + this.velZ * duration;
        this.tilt = 0;
        this.riseBoost = 0;
        // A bit-0x80 shape tilts during the arc and lands without a boost. Because of the else, it
        // gets no boost even if it is also kind 61.
        if (this.shape.hasBit(0x80) != false) {
            this.tiltTarget = -5898240;
        } else if (this.shape.isKindOf(61) != false) {
            this.riseBoost = 0x10000;
        }
    }

    public final boolean isDead() {
        // State 5 is the end state that setState(5) enters after removing the sprite from the
        // active list.
        if (this.state == 5) {
            return true;
        }
        return false;
    }

    public final boolean isDying() {
        // State 4 is the dying state entered from onContact or after a kick lands.
        if (this.state == 4) {
            return true;
        }
        return false;
    }

    public final boolean canTakeCover() {
        // State 0 is the idle or waiting state for every kind here.
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    private void setState(int newState) {
        // States without a case here (3, 6, 7 and 8) only record the new state and reset step.
        int kind = this.shape.kind;
        GameplayScene w = this.world;

        switch (newState) {
            case 0:
                if (kind == 11) {
                    // Re-arms the timer from jitter so that onTimeout later sends kind 11 back
                    // into state 2.
                    int v = jitter(0x2710, 1500);
                    this.delay = v;
                    this.motion.play(1, true, true);
                } else if (kind == 13) {
                    this.motion.play(0, true, false);
                }
                break;

            case 1:
                if (kind == 11) {
                    // Releases the carried unit, unpausing it only if it is still held, then swaps
                    // to body part 1, hides the overlay and stops the timer.
                    PursuitUnit w2 = (PursuitUnit) this.partner;
                    this.partner = null;
                    if (w2 != null && w2.isHeld() != false) {
                        w2.setPaused(false);
                    }
                    this.type = 1;
                    this.phase = -1;
                    this.drawMask = 0;
                    this.delay = -1;
                    this.motion.play(0, true, true);
                }
                break;

            case 2:
                if (kind == 11) {
                    GameObject target = w.player;
                    // Picks a point near the player. For example, rx = 1024 gives an X offset of
                    // 1024 << 8 = 0x40000.
                    int rx = ((Screen) w).owner.randomInt(-2048, 2048);
                    int rz = ((Screen) w).owner.randomInt(-2048, 2048);
                    this.targetX = target.posX + (rx << 8);
                    this.targetY = target.posY;
                    this.targetZ = target.posZ + (rz << 8);
                    // Bit 0 of the tile flags must be set at the chosen point.
                    int walkable = this.world.grid.flagsAt(this.targetX, this.targetY, this.targetZ) & 0x1;
                    if (walkable == 0) {
                        // retry on the next tick without changing state
                        this.delay = 1;
                        // The return also skips the state and step update at the end, so the
                        // sprite stays in its previous state until a retry succeeds.
                        return;
                    } else {
                        this.delay = -1;
                        this.motion.play(2, true, false);
                    }
                } else if (kind == 13) {
                    this.motion.play(1, true, false);
                } else if (kind == 68) {
                    // Each kind strikes with its own floor damage, radius, reach and stun level.
                    // The stun level becomes the type that each victim's onContact receives.
                    launchAttack(0x19, 0x60e, 0xc0000, 2);
                } else if (kind == 69) {
                    launchAttack(0x19, 0x60e, 0x140000, 3);
                    this.world.setFocus((ChaseSprite) null);
                } else if (kind == 71) {
                    ((ChaseSprite) this.partner).setSpawnCount(0);
                    this.partner = null;
                    launchAttack(0x19, 0x7d0, 0xc0000, 4);
                } else if (this.shape.isKindOf(24) != false) {
                    // Reached by kinds 24 and 25 after their timer, by kind 26 once its health
                    // drains, and by shapes flagged 0x18, since 0x18 is 24.
                    launchAttack(0x19, 0x60e, 0xf0000, 5);
                }
                break;

            case 4:
                // A dying bit-8 shape joins the active list and runs a 2000 ms timer. When it
                // expires, the default case of onTimeout moves it to state 5, and the kind ticks
                // swap its part once the delay falls below 1850, 150 ms in.
                if (this.shape.hasBit(8) != false) {
                    w.addActive((Unit) this);
                    w.notifyObjective(1);
                    this.delay = 2000;
                }
                break;

            case 5: {
                // Removal from the active list happens for every shape, whatever its bits.
                w.removeActive((Unit) this);
                Pathed ptmp = w.player;
                boolean canAct = !ptmp.isDyingState() && !ptmp.isDead();
                if (this.shape.hasBit(8) != false) {
                    if (canAct != false && w.focus == this) {
                        w.setFocus((Unit) null);
                    }
                } else {
                    // Shapes without bit 8 set finished at this point. Shapes with bit 8 only give
                    // focus back, and only when the player can act.
                    this.finished = true;
                }
                if (this.attached != null) {
                    // Ends the object spawned by kind 26 or 70 together with this sprite.
                    this.attached.finish();
                    this.attached = null;
                }
                break;
            }

            case 9:
                // Entered from launchTo. updateApproach returns kind 11 to state 1 when this clip
                // reaches its end.
                this.motion.play(2, true, false);
                break;
        }

        // The state is stored after the entry action, so code inside the switch still sees the old
        // state.
        this.state = newState;
        this.step = 0;
    }

    // --- Event handlers -----------------------------------------------

    private void onTimeout() {
        // Called only from onEvent, which returns right after this, so the tick that fires the
        // timer skips the kind update and the step increment.
        int kind = this.shape.kind;

        switch (kind) {
            case 11:
                // fall through
            case 68:
                // fall through
            case 69:
                // For kind 11 this chooses a strike point. For kinds 68 and 69 it launches their
                // attack.
                setState(2);
                break;

            case 24:
                // fall through
            case 25:
                // Reached 300 ms after an onContact of type 2 or 4, so a blast nearby sets off
                // these sprites a moment later.
                setState(2);
                break;

            case 57:
                // fall through
            case 58:
                // First expiry, 1000 ms after a drop: stop blinking, hide the body with type -1
                // and wait 20000 ms. Second expiry: turn the timer off so that updateSpawn may
                // raise the sprite again.
                if (this.type == -1) {
                    this.delay = -1;
                } else {
                    this.delay = 0x4e20;
                    setMeter(0, 0);
                    this.type = -1;
                }
                break;

            case 71:
                // Drops from rise 36 << 16 over 500 ms of step in the kind-71 tick. rise = 36 *
                // (500 - step) / 500 reaches 0 once step is at least 487, and setState(2) then
                // strikes.
                this.rise = this.riseSpeed = 36;
                this.rise <<= 16;
                setPosition(this.posX, 0, this.posZ);
                this.type = 0;
                setState(3);
                break;

            case 80:
                // Kind 80 is spawned by a stun-level-3 attack with delays of 150 and 400 ms. It
                // explodes only while it is still in state 0.
                if (this.state != 0) {
                    break;
                }
                this.world.shakeCamera();
                ((Screen) this.world).owner.vibrate();
                this.world.spawn(0x4f, this.posX, this.posY, this.posZ, 0);
                this.finished = true;
                break;

            case 82:
                // Runs 800 ms after the kind-82 landing. If the sprite still has focus, focus is
                // given back.
                if (this.world.focus == this) {
                    this.world.setFocus((Unit) null);
                }
                this.finished = true;
                break;

            default:
                // Any kind without its own case moves to state 5 when its timer runs out, for
                // example the dying kinds 13 to 17 after 2000 ms.
                setState(5);
                break;
        }
    }

    private void onEnd() {
        // Called from onEvent when an arc lands, before rise is set to riseBoost.
        if (this.shape.isKindOf(61) != false) {
            if (this.state == 3) {
                // A pickup that has landed waits in state 0, where onEvent collects it when the
                // player comes within 0x40000. If it is not collected, the 20000 ms timer reaches
                // onTimeout.
                this.delay = 0x4e20;
                setState(0);
            }
        } else {
            int kind = this.shape.kind;

            if (kind == 69) {
                // Kind 69 stops and turns to a fixed heading when it lands, then waits for its
                // 6000 ms timer.
                this.velX = 0;
                this.velY = 0;
                this.velZ = 0;
                setHeading(5898240);
            } else if (kind == 70) {
                this.velX = 0;
                this.velY = 0;
                this.velZ = 0;
                // The spawned object is kept in attached so that state 5 can finish it.
                this.attached = this.world.spawn(0x56, this.posX, this.posY, this.posZ, 0);
            } else if (kind != 74) {
                if (kind != 75) {
                    if (kind != 76) {
                        setState(2);
                    }
                }
            }
        }
    }

    private void checkExit() {
        // Called by onEvent once the motion stops playing. Kind 81 plays its clip without looping,
        // so it finishes when the clip ends.
        if (this.shape.kind == 81) {
            this.finished = true;
        }
    }

    public final void onContact(int dmg, int type, Unit src) {
        // dmg is the scaled damage and type is the attacker's stun level, as passed by
        // launchAttack.
        int kind = this.shape.kind;

        switch (kind) {
            case 11:
                // Kind 11 reacts only while idle (state 0) or heading to a strike (state 2), and
                // then drops its carried unit in setState(1).
                if (this.state != 0) {
                    if (this.state != 2) {
                        break;
                    }
                }
                setState(1);
                break;

            case 13:
                // fall through
            case 15:
                // fall through
            case 16:
                // fall through
            case 17:
                // Only stun level 3, the kind-69 strike, puts these kinds into their dying state.
                // The first of them to be hit also takes focus if nobody holds it.
                if (type == 3) {
                    setState(4);
                    if (this.world.focus == null) {
                        this.world.setFocus((Unit) this);
                    }
                }
                break;

            case 24:
                // fall through
            case 25:
                // Stun levels 2 and 4 arm a 300 ms timer. Any other type leaves the sprite
                // unchanged.
                if (type != 2) {
                    if (type != 4) {
                        break;
                    }
                }
                this.delay = 300;
                break;

            case 26:
                // Example: from 1000, hits of 200 and 150 leave 650, below 700, so state 6 starts.
                // From 650 the dt >> 2 drain runs out after about 2600 ms.
                this.health -= dmg;
                if (src instanceof Pathed != false) {
                    // A hit from a Pathed source adds an effect 0x30000 above the sprite.
                    this.world.spawn(0x4e, this.posX, this.posY + 0x30000, this.posZ, this.heading);
                }
                if (this.state == 0 && this.health < 700) {
                    setState(6);
                    this.attached = this.world.spawn(0x55, this.posX, this.posY + 0x30000, this.posZ, 0);
                }
                break;

            case 68:
                // Kind 68 strikes where it stands when touched, unless it is already striking (its
                // own blast touches it too).
                if (this.finished) {
                    break;
                }
                // launchAttack sets finished before it walks world.props, which is what the
                // finished check above depends on.
                this.targetX = this.posX;
                this.targetY = this.posY;
                this.targetZ = this.posZ;
                setState(2);
                break;
        }
    }

    // --- State machine ------------------------------------------------

    public final void tickInput(int dt) {
        // Only the kinds listed below advance through onEvent from this call. For any other kind,
        // tickInput does nothing.
        Shape s = this.shape;
        int kind = s.kind;
        switch (kind) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 22:
            case 23:
            case 70:
            case 80:
            case 81:
            case 82:
                onEvent(dt);
                break;
        }
    }

    private void advanceMeter(int dt) {
        // Three bands: at or above meterReset the meter wraps to 0. Below meterCap it climbs but
        // is clamped at the cap, so it rests there for one tick. From the cap up to the reset
        // value it climbs unclamped while render hides the sprite.
        int m = this.meter;
        if (m >= this.meterReset) {
            this.meter = 0;
        } else if (m < this.meterCap) {
            int v = this.meter + dt;
            this.meter = v;
            if (v > this.meterCap) {
                this.meter = this.meterCap;
            }
        } else {
            this.meter = this.meter + dt;
        }
    }

    public final void onEvent(int dt) {
        // The motion advances before anything else, so checkExit sees the state the clip has after
        // this tick.
        Motion m = this.motion;
        if (m != null) {
            m.advance(dt);
            if (m.isPlaying() == false) {
                checkExit();
            }
        }

        // setMeter(0, 0) turns blinking off here and leaves meter at 0, which keeps the sprite
        // visible.
        if (this.meterReset != 0) {
            advanceMeter(dt);
        }

        // These velocity-based positions apply unless an active glide below overwrites them.
        int nx = this.posX + this.velX * dt;
        int ny = this.posY + this.velY * dt;
        int nz = this.posZ + this.velZ * dt;
        Shape shape = this.shape;

        if (this.travelLeft > 0) {
            this.travelLeft -= this.travelStep * dt;
            boolean needTilt = shape.hasBit(0x80);
            // Landing: onEnd runs first, then rise and tilt snap to their final values, whatever
            // the sine gave on the last tick.
            if (this.travelLeft <= 0) {
                onEnd();
                this.rise = this.riseBoost;
                if (needTilt != false) {
                    this.tilt = this.tiltTarget;
                }
            } else {
                // rise follows sin(travelLeft) scaled by riseSpeed, with riseBoost added on top.
                // On landing it settles at riseBoost.
                this.rise = FixedMath.sin(this.travelLeft) * this.riseSpeed + this.riseBoost;
                if (needTilt != false) {
                    // As travelLeft falls toward 0, the subtracted angle shrinks and tilt moves
                    // toward tiltTarget.
                    this.tilt = this.tiltTarget - FixedMath.toDegrees(this.travelLeft << 2);
                }
            }
        }

        if (this.duration > 0) {
            this.elapsed += dt;
            // progress is used as a 16.16 weight: each axis is start * (0x10000 - progress) +
            // target * progress.
            int progress = FixedMath.ramp(0, this.duration << 16, this.elapsed << 16);
            nx = FixedMath.mul(this.startX, 0x10000 - progress) + FixedMath.mul(this.targetX, progress);
            ny = FixedMath.mul(this.startY, 0x10000 - progress) + FixedMath.mul(this.targetY, progress);
            // nz holds the start weight for a moment before it takes the blended Z value.
            nz = 0x10000 - progress;
            int px = FixedMath.mul(this.startZ, nz);
            nz = FixedMath.mul(this.targetZ, progress) + px;
            // The glide ends only once elapsed is past duration. That final tick still uses the
            // position computed above.
            if (this.elapsed > this.duration) {
                this.duration = 0;
                this.elapsed = 0;
            }
        }

        if (nx != this.posX || ny != this.posY || nz != this.posZ) {
            // The position and tile are updated only when the sprite actually moved.
            setPosition(nx, ny, nz);
            updateTile();
        }

        if (this.delay > 0) {
            this.delay -= dt;
            if (this.delay <= 0) {
                onTimeout();
                // The early return skips the kind update and step += dt for this tick.
                return;
            }
        }

        TileMap tiles = this.world.grid;
        // cellIndex is refreshed every tick that reaches this point, even when the position has
        // not changed.
        this.cellIndex = tiles.tileAt(this.posX, this.posY, this.posZ);
        int kind = this.shape.kind;
        int state = this.state;
        Pathed player = this.world.player;
        Shape s = this.shape;

        // The flag checks take priority over the kind switch. A shape flagged 4, 61, 0x12 or 0x18
        // uses only that routine.
        if (s.isKindOf(4) != false) {
            updateCharge(dt);
        } else if (s.isKindOf(61) != false) {
            if (state == 0) {
                // A pickup is collected only in state 0, after landing, and only within 0x40000 of
                // the player.
                boolean near = player.isNear(this, 0x40000);
                if (near != false) {
                    this.world.collectPickup(this);
                    this.finished = true;
                }
            }
        } else if (s.isKindOf(0x12) != false) {
            updateWander(dt);
        } else if (s.isKindOf(0x18) != false) {
            updateScan(dt);
        } else {
            switch (kind) {
                case 11:
                    updateApproach(dt);
                    break;

                case 13:
                    updateSwing(dt);
                    break;

                case 15: {
                    PursuitUnit p = (PursuitUnit) this.partner;
                    if (p != null) {
                        // A dying or dead child is dropped, so a new child may be spawned below.
                        if (p.isDying() != false || p.isDead() != false) {
                            this.partner = null;
                            p = null;
                        }
                    }
                    if (isDead() == false) {
                        if (isDying() == false) {
                            SoundPlayer sfx = ((Screen) this.world).owner.g_SoundPlayer;
                            if (sfx.isPlaying(2) == false) {
                                // The sound plays during the first 3072 ms (0xc00) of every 4096
                                // ms of step, and only when it is not already playing.
                                int rem = this.step % 4096;
                                if (0xc00 > rem) {
                                    sfx.play(2);
                                }
                            }
                        }
                    }
                    if (isDying() != false) {
                        // Dying starts with a 2000 ms delay, so after 150 ms the sprite swaps to
                        // part 1, hides its overlay and stops animating.
                        if (this.delay < 1850) {
                            this.type = 1;
                            this.phase = -1;
                            this.drawMask = 0;
                            this.motion = null;
                        }
                    } else if (isDead() == false) {
                        // health limits how many children this sprite can spawn. Each spawn uses
                        // one up.
                        int p2 = this.health;
                        if (p2 > 0) {
                            GameObject dummy0 = this.world.player;
                            int thr0 = 0x640000;
                            // A child is spawned only when the player is within 0x640000 but not
                            // within 0x140000, no live child exists, and randomInt(0, 50) returns
                            // 0.
                            boolean near0 = isNear(dummy0, thr0);
                            if (near0 != false) {
                                GameObject dummy1 = this.world.player;
                                int thr1 = 0x140000;
                                near0 = isNear(dummy1, thr1);
                                if (near0 == false) {
                                    if (p == null) {
                                        int rr = ((Screen) this.world).owner.randomInt(0, 50);
                                        if (rr == 0) {
                                            PursuitUnit child = (PursuitUnit) this.world.spawn(
                                                    33, this.posX + 0xc0000, this.posY, this.posZ, 0);
                                            // Triggers the child with id -2 and starts its idle
                                            // behaviour, then keeps it as partner.
                                            child.triggerId = -2;
                                            child.resetIdle();
                                            this.health = this.health - 1;
                                            this.partner = child;
                                            p = child;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case 16:
                    // fall through
                case 17:
                    if (isDying() != false) {
                        if (this.delay < 1850) {
                            this.type = 1;
                            this.phase = -1;
                            this.drawMask = 0;
                        }
                    }
                    break;

                case 26:
                    if (state == 6) {
                        // State 6 drains health at dt/4 per tick, so starting from 700 the attack
                        // fires about 2800 ms later.
                        this.health -= dt >> 2;
                        if (this.health < 0) {
                            setState(2);
                        }
                    } else if (state == 2) {
                        // The blast fires on the first tick in state 2 after step passes 300 ms,
                        // and setState(5) then ends the sprite.
                        if (this.step > 300) {
                            launchAttack(0x19, 0x5dc, 0xf0000, 2);
                            this.world.spawn(0x4f, this.posX, this.posY, this.posZ, this.heading);
                            setState(5);
                        }
                    }
                    break;

                case 57:
                    // fall through
                case 58:
                    updateSpawn(dt);
                    // Returning here skips step += dt, so step does not advance for kinds 57 and
                    // 58.
                    return;

                case 59:
                    // Kind 59 runs the wave spawner for every kind-60 prop in the world.
                    updateGroup(dt);
                    break;

                case 68:
                    // Kind 68 strikes as soon as this call returns true for a 0x10000 square at
                    // its position.
                    boolean clear = tiles.isBlockedRect(this.posX, this.posZ, 0x10000, 0x10000, 1024);
                    if (clear != false) {
                        setState(2);
                    }
                    break;

                case 71: {
                    int dur = this.duration;
                    int el = this.elapsed;
                    int rank = 3;
                    // The shift applies to el * 3, so with dur 3000 the rank is 1 below 1000 ms, 2
                    // below 2000 ms and 3 after that. The marker then draws 0, 1 or 2 extra parts.
                    if (el * 3 < dur) {
                        rank = 1;
                    } else if (el * 3 >> 1 < dur) {
                        rank = 2;
                    }
                    ChaseSprite part = (ChaseSprite) this.partner;
                    part.setSpawnCount(rank);
                    if (state == 3) {
                        // Linear fall over 500 ms of step from riseSpeed whole units. Integer
                        // division makes rise reach 0 a little before step 500.
                        this.rise = this.riseSpeed * (500 - this.step) / 500;
                        this.rise <<= 16;
                        if (this.rise <= 0) {
                            setState(2);
                        }
                    }
                    break;
                }

                case 82:
                    if (this.rise > 0) {
                        // Falls by 1310 per ms, so from 70 << 16 the landing comes after about
                        // 3502 ms. The carried unit follows at posY + rise.
                        this.rise -= dt * 1310;
                        if (this.rise < 0) {
                            this.rise = 0;
                        }

                        PursuitUnit spawn = (PursuitUnit) this.partner;
                        spawn.setPosition(this.posX, this.posY + this.rise, this.posZ);
                        spawn.updateTile();

                        if (this.rise == 0) {
                            // On landing, this spawns an effect, plays clip 1 once and frees the
                            // unit. It also marks the sprite finished and sets an 800 ms timer
                            // whose expiry gives focus back.
                            this.world.spawn(0x51, this.posX, this.posY, this.posZ, this.heading);
                            this.motion.play(1, true, false);
                            this.delay = 800;
                            spawn.setPaused(false);
                            this.partner = null;
                            this.finished = true;
                        }
                    }
                    break;

                case 83:
                    // Within 0x20000 of the player, kind 83 leaves the active list and switches to
                    // part 1, which render draws together with part 0x58 when hasEscort is true.
                    boolean close = isNear(player, 0x20000);
                    if (close != false) {
                        this.world.removeActive(this);
                        this.type = 1;
                    }
                    break;
            }
        }

        // Only ticks that run through to the end reach this line. The early returns after
        // onTimeout and for kinds 57 and 58 skip it.
        this.step += dt;
    }

    private void updateSpawn(int dt) {
        // Runs the drop cycle for kinds 57 and 58: wait, rise, fall, spawn a child, then blink for
        // 1000 ms before onTimeout hides the sprite.
        int kind = this.shape.kind;
        Pathed ply = this.world.player;
        TileMap tilesRef = this.world.grid;

        // A new rise may start only when the timer is off or expired and the sprite is on the
        // ground.
        if (this.delay <= 0) {
            if (this.rise <= 0) {
                boolean allowed = false;
                if (kind == 58) {
                    allowed = true;
                } else {
                    // Kind 57 is held back only while the player's current item has type 2 and a
                    // count other than 0. With no item, or an item of another type, it may rise.
                    WeaponDef wd = ply.currentItem;
                    if (wd != null) {
                        int m = wd.type;
                        if (m == 2) {
                            int a = wd.count();
                            if (a == 0) {
                                allowed = true;
                            }
                        } else {
                            allowed = true;
                        }
                    } else {
                        allowed = true;
                    }
                }
                if (allowed != false) {
                    // this.speed is passed as the gate id for the flag lookup.
                    int cell = tilesRef.gateFlags(this.triggerId, 0x100);
                    if (cell != 0) {
                        this.rise = this.riseSpeed = 70;
                        this.rise <<= 16;
                        this.motion.play(0, true, true);
                        this.type = 0;
                        this.phase = 2;
                        this.drawMask = 0x10;
                    }
                }
            }
        }

        if (this.rise > 0) {
            this.rise -= dt * 1310;
            // The landing tick resets rise and the parts, spawns an effect and a child, and starts
            // the 1000 ms blink.
            if (this.rise <= 0) {
                this.world.spawn(0x51, this.posX, this.posY, this.posZ, this.heading);
                this.rise = 0;
                this.type = 1;
                this.phase = -1;
                this.drawMask = 0;

                int childKind;
                if (kind == 57) {
                    childKind = 63;
                } else {
                    // Kind 58 picks its child at random: 0 gives 62, 1 gives 64 and any other
                    // value gives 65.
                    int roll = ((Screen) this.world).owner.randomInt(0, 2);
                    if (roll == 0) {
                        childKind = 62;
                    } else if (roll == 1) {
                        childKind = 64;
                    } else {
                        childKind = 65;
                    }
                }

                ChaseSprite child = (ChaseSprite) this.world.spawn(childKind,
                        this.posX, this.posY, this.posZ, this.heading);
                // The child hops on the same 500 ms arc used for kicked pickups, with no sideways
                // velocity.
                child.setLaunch(0, 0, 0, 0x1f6a7, 500, 4);
                this.delay = 1000;
                setMeter(0xfa, 0x7d);
            }
        }
    }

    private void updateGroup(int dt) {
        // Spawns up to 11 units in total from kind-60 props, then waits for gate bit 4 to clear
        // and the area to be empty before ending the round.
        TileMap dummyMap = this.world.grid;
        int cnt = this.spawnCount;

        // Once 11 units have been spawned, nothing more is spawned. endRound is called only when
        // gate bit 4 is clear and isAreaClear returns true.
        if (cnt >= 11) {
            int flag = dummyMap.gateFlags(this.triggerId, 4);
            if (flag != 0) {
                return;
            }
            boolean keep = this.world.isAreaClear();
            if (keep != false) {
                this.world.endRound();
            }
            return;
        }

        Vector v = this.world.props;
        int n = v.size();

        for (int i = 0; i < n; ++i) {
            // Each element of world.props is cast to ChaseSprite.
            ChaseSprite origin = (ChaseSprite) v.elementAt(i);
            boolean flagged = origin.shape.isKindOf(60);
            if (flagged != false) {
                int sc2 = this.spawnCount;
                if (sc2 >= 11) {
                    continue;
                }

                PursuitUnit h = (PursuitUnit) origin.partner;
                if (h == null) {
                    // The kind grows with the number already spawned: 0 to 3 give 33, 4 and 5 give
                    // 31, 6 and 7 give 35, 8 and 9 give 37, and 10 gives 38.
                    int kind = 33;
                    int sc = this.spawnCount;
                    if (sc > 9) {
                        kind = 38;
                    } else if (sc > 7) {
                        kind = 37;
                    } else if (sc > 5) {
                        kind = 35;
                    } else if (sc > 3) {
                        kind = 31;
                    }
                    h = (PursuitUnit) this.world.spawn(kind, origin.posX, origin.posY, origin.posZ, origin.heading);
                    // The new unit inherits the prop's path and trigger ids, so it starts from the
                    // same route.
                    h.pathId = origin.pathId;
                    h.triggerId = origin.triggerId;
                    h.resetIdle();
                    this.spawnCount += 1;
                } else if (h.isDead() != false) {
                    // Clearing the link for a dead or dying unit lets the next tick spawn a
                    // replacement from this prop, while spawnCount is still below 11.
                    h = null;
                } else if (h.isDying() != false) {
                    h = null;
                }
                origin.partner = h;
            }
        }
    }

    // --- Render -------------------------------------------------------

    public final void render(Renderer r, ModelData res, int pass) {
        // Blinking: the sprite is hidden for every pass while meter is above its cap.
        if (this.meter > this.meterCap) {
            return;
        }

        int type = this.type;
        Shape shape = this.shape;
        int kind = shape.kind;
        if (kind == 0x54) {
            // Kind 0x54 draws its partner in place of itself.
            Unit factory = this.partner;
            factory.render(r, res, pass);
        } else {
            int[] partIds = shape.partIds;
            // type picks the body part from partIds, so type -1 or a type past the array end draws
            // nothing.
            if (partIds != null && type >= 0 && type < partIds.length) {
                if (pass == 4) {
                    // Pass 4 draws the ground shadow for airborne sprites and for shapes flagged
                    // 0x47.
                    if (this.rise > 0 || this.shape.isKindOf(0x47) != false) {
                        renderShadow(r, res);
                    }
                }

                if ((pass & (this.renderLayer | this.drawMask)) != 0) {
                    Part bodyM = res.getFigure(partIds[type]);
                    Matrix m = Unit.helper;
                    m.set(GameObject.getTransform(this));
                    // rise lifts the body and tilt turns it about the X axis. Both are applied to
                    // the shared helper matrix before any part is drawn.
                    if (this.rise != 0) {
                        float riseF = FixedMath.toFloat(this.rise);
                        m.translate(0.0F, riseF, 0.0F);
                    }
                    if (this.tilt != 0) {
                        m.rotate(FixedMath.toFloat(this.tilt), 1.0F, 0.0F, 0.0F);
                    }

                    Motion mot = this.motion;
                    if ((pass & this.renderLayer) != 0) {
                        if (mot != null) {
                            // Body and overlay are posed from the same motion frame when a motion
                            // exists.
                            bodyM.update(mot.frame);
                        }
                        r.drawNode(bodyM, m);
                    }

                    int overlay = this.phase;
                    if (overlay > 0) {
                        if (overlay < partIds.length) {
                            if ((pass & this.drawMask) != 0) {
                                Part olay = res.getFigure(partIds[overlay]);
                                if (mot != null) {
                                    olay.update(mot.frame);
                                }
                                if (kind == 15) {
                                    // Kind 15 adds part 0x5d when randomInt(0, 0x63) returns a
                                    // value below 30, which gives it a flicker.
                                    int fl = ((Screen) this.world).owner.randomInt(0, 0x63);
                                    if (fl < 30) {
                                        r.drawNode(res.getFigure(0x5d), m);
                                    }
                                }
                                r.drawNode(olay, m);
                            }
                        }
                    }

                    if ((pass & this.renderLayer) != 0) {
                        // During the show (state 7 after 1000 ms) and in state 6, 0x12 shapes draw
                        // parts 16 and 13 posed by the world's shared prop motion, 4 units
                        // forward. They then skip the extras below.
                        if (shape.isKindOf(0x12) != false
                                && (this.state == 7 && this.step >= 1000 || this.state == 6)) {
                            // Extra parts animated with the camera motion, pushed forward
                            m.translate(0.0F, 0.0F, 4.0F);
                            Motion camMot = this.world.propMotion;

                            Part partA = res.getFigure(16);
                            partA.update(camMot.frame);
                            r.drawNode(partA, m);

                            Part partB = res.getFigure(13);
                            partB.update(camMot.frame);
                            r.drawNode(partB, m);
                            return;
                        }

                        if (kind != 72 || this.spawnCount <= 1) {
                            // Kind 11 draws part 0x57 while its motion is looping.
                            if (kind == 11) {
                                Motion bm = this.motion;
                                if (bm.isLooping() != false) {
                                    Part heart = res.getFigure(0x57);
                                    r.drawNode(heart, m);
                                }
                            } else if (kind == 83 && this.type == 1) {
                                if (this.world.hasEscort() != false) {
                                    Part shadowP = res.getFigure(0x58);
                                    r.drawNode(shadowP, m);
                                }
                            }
                        } else {
                            // Kind 72 with spawnCount n above 1 draws parts 0x55 up to 0x54 + n -
                            // 1. For example, n = 3 draws 0x55 and 0x56.
                            int n = 1;
                            while (n < this.spawnCount) {
                                int idx = 0x54 + n;
                                Part extra = res.getFigure(idx);
                                r.drawNode(extra, m);
                                n += 1;
                            }
                        }
                    }
                }
            }
        }
    }

    public final void renderShadow(Renderer r, ModelData res) {
        // The shadow ignores the sprite's height and lies on the ground under it.
        TileMap tiles = this.world.grid;
        Matrix m = Unit.helper;
        m.setIdentity();

        int px = this.posX;
        int pz = this.posZ;
        int ground = tiles.heightAt(px, 0, pz);
        float fx = FixedMath.toFloat(px);
        // Placed 0x8000 above the ground height at X, Z.
        float fy = FixedMath.toFloat(ground + 0x8000);
        float fz = FixedMath.toFloat(pz);
        m.translate(fx, fy, fz);

        float scale = 0.3F;
        if (this.rise > 0) {
            if (this.riseSpeed > 0) {
                float start = FixedMath.toFloat(this.riseSpeed << 16);
                float cur = FixedMath.toFloat(this.rise);
                // The shadow grows as the sprite falls. With riseSpeed 70 and rise 35 << 16, scale
                // = 0.3 + (70 - 35) / 70 = 0.8.
                scale = 0.3F + (start - cur) / start;
            }
        }
        m.scale(scale, 1.0F, scale);

        Part shadowPart = res.getFigure(0x5b);
        shadowPart.update(0);
        r.drawNode(shadowPart, m);
    }

    // --- HUD overlay --------------------------------------------------

    public final void paintHud(Graphics g) {
        // The sprite's world position is projected to screen coordinates, and the box starts
        // there.
        int[] wpos = { this.posX, this.posY, this.posZ };
        int[] spos = { 0, 0 };
        this.world.projectPoint(spos, wpos);
        int sx = spos[0];
        int sy = spos[1];

        int dv = this.delay;
        int w = 0x177;
        // The width grows as delay falls, capped at 40. At delay 5000, 375 - (375000 >> 10) = 9.
        // At 4500, 375 - 329 = 46, which is capped to 40.
        int fill = 75 * dv >> 10;
        w -= fill;
        w = Math.min(w, 0x28);

        int ew = ((Displayable) ((Screen) this.world).owner).getWidth();
        int startX = ew - 0x28;
        int top = GameplayScene.hudTop + 10;
        int x = startX;
        int y = top;

        int elapsed = 5000 - this.delay;
        // For the first 1000 ms of a 5000 ms countdown the box sits on the sprite. It then slides
        // linearly to the HUD corner over 1000 ms and stays there.
        if (elapsed < 1000) {
            x = sx;
            y = sy;
        } else {
            // slide from the projected position to the HUD corner
            elapsed = 5000 - this.delay - 1000;
            if (elapsed < 1000) {
                int deltaX = (startX - sx) * elapsed / 1000;
                x = deltaX + sx;
                int deltaY = (top - sy) * elapsed / 1000;
                y = deltaY + sy;
            }
        }

        g.setColor(0xbd4142);
        g.drawRect(x + -11, y + 7, w + -1, 11);

        g.setColor(0);
        g.fillRect(x + -10, y + 8, w + -2, 10);

        // The digits appear only once the box is at least 30 wide. They show whole seconds rounded
        // up: delay 2500 gives 3.
        if (w >= 0x1e) {
            Screen scr = (Screen) this.world;
            GameCanvas gc = scr.owner;
            int secs = this.delay / 1000 + 1;
            byte[] text = gc.intToDigits(secs);
            BitmapFont fb = gc.getFont(2);
            gc.drawBytes(g, text, fb, x + 15, y + 9, 24);
        }

        // Glyph 0 is drawn at the box position once the countdown is below 5000.
        if (this.delay < 5000) {
            int ch = 0;
            this.world.hud.drawGlyph(g, ch, x, y);
        }
    }

    private void launchAttack(int dmg, int radius, int force, int stunLevel) {
        // Shared by every exploding kind. It ends the attacker, then applies damage that falls off
        // with distance to the player, to units and to eligible sprites within reach, and finally
        // spawns the blast effect.
        GameplayScene w = this.world;
        TileMap tiles = w.grid;

        Screen screen = (Screen) w;
        SoundPlayer snd = screen.owner.g_SoundPlayer;
        snd.stop(2);

        ((Screen) w).owner.g_SoundPlayer.play(6);
        ((Screen) w).owner.vibrate();

        // finished is set before the props loop, so an attacker found in world.props sees itself
        // as finished in onContact (this is what kind 68 checks).
        this.finished = true;
        int zero = 0;
        this.velX = zero;
        this.velY = zero;
        this.velZ = zero;

        // damage falls off with squared distance, but never below dmg
        int fc2 = FixedMath.mul(force, force);
        int dmgLocal = dmg;
        int foot = radius;

        Vector pursuers = this.world.units;
        Vector chasers = this.world.props;

        boolean nearPlayer = isNear((GameObject) this.world.player, force);
        if (nearPlayer != false) {
            Pathed pl = this.world.player;
            // A hidden player takes no damage.
            boolean hidden = pl.hidden;
            if (hidden == false) {
                int hx = this.posX - this.world.player.posX;
                int hz = this.posZ - this.world.player.posZ;
                int dx = FixedMath.mul(hx, hx);
                int dz = FixedMath.mul(hz, hz);
                int sum = FixedMath.mul(foot, dx + dz);
                int factor = FixedMath.div(sum, fc2);
                int scaled = foot - factor;
                if (scaled < dmgLocal) {
                    scaled = dmgLocal;
                }
                this.world.player.onContact(scaled, stunLevel, this);
            }
        }

        int np = pursuers.size();
        int pi = 0;
        while (true) {
            if (pi >= np) {
                break;
            }
            PursuitUnit un = (PursuitUnit) pursuers.elementAt(pi);
            boolean near = isNear((GameObject) un, force);
            if (near != false) {
                // Despite the local name, a unit is hit only when takesCoverFrom returns false.
                boolean blocked = un.takesCoverFrom(this.posX, this.posZ);
                if (blocked == false) {
                    int hx = this.posX - un.posX;
                    int hz = this.posZ - un.posZ;
                    int dx = FixedMath.mul(hx, hx);
                    int dz = FixedMath.mul(hz, hz);
                    int sum = FixedMath.mul(foot, dx + dz);
                    int factor = FixedMath.div(sum, fc2);
                    int scaled = foot - factor;
                    if (scaled < dmgLocal) {
                        scaled = dmgLocal;
                    }
                    un.onContact(scaled, stunLevel, this);
                }
            }
            int np2 = pi + 1;
            pi = np2;
        }

        int nc = chasers.size();
        int ci = 0;
        while (true) {
            if (ci >= nc) {
                break;
            }
            ChaseSprite cs = (ChaseSprite) chasers.elementAt(ci);
            // Only sprites for which hitsWith(16) returns true take part in the blast.
            boolean canAttack = cs.hitsWith(16);
            if (canAttack != false) {
                boolean near = isNear((GameObject) cs, force);
                if (near != false) {
                    int hx = this.posX - cs.posX;
                    int hz = this.posZ - cs.posZ;
                    int dx = FixedMath.mul(hx, hx);
                    int dz = FixedMath.mul(hz, hz);
                    int sum = FixedMath.mul(foot, dx + dz);
                    int factor = FixedMath.div(sum, fc2);
                    int scaled = foot - factor;
                    if (scaled < dmgLocal) {
                        scaled = dmgLocal;
                    }
                    cs.onContact(scaled, stunLevel, this);
                }
            }
            int nc2 = ci + 1;
            ci = nc2;
        }

        int wh = tiles.heightAt(this.posX, 0, this.posZ);
        // The blast effect is placed at ground height below the attacker.
        this.world.spawn(0x4f, this.posX, wh, this.posZ, this.heading);

        // The kind-69 strike also leaves two kind-80 charges at ground height, one 0x40000 back
        // and 0x40000 across and the other 0x20000 back and 0x40000 the other way. They explode
        // after 150 and 400 ms.
        if (stunLevel == 3) {
            Shape groundShape = tiles.shapeFor(80);

            int ax = this.posX - 262144;
            int az = this.posZ + 0x40000;
            int ay = tiles.heightAt(ax, 0, az);
            ChaseSprite cA = (ChaseSprite) this.world.spawn(groundShape, ax, ay, az, 0);
            cA.delay = 150;

            int bx = this.posX - 131072;
            int bz = this.posZ - 262144;
            int by = tiles.heightAt(bx, 0, bz);
            ChaseSprite cB = (ChaseSprite) this.world.spawn(groundShape, bx, by, bz, 0);
            cB.delay = 400;
        }

        this.world.shakeCamera();
    }

    private void updateSwing(int dt) {
        // Kind 13: states 0 and 2 alternate each time the current clip stops. State 4 swaps to the
        // dying motion, and state 5 keeps replaying.
        Motion m = this.motion;
        int state = this.state;

        if (state == 0) {
            boolean over = m.isPlaying();
            if (over == false) {
                setState(2);
            }
        } else if (state == 2) {
            boolean over = m.isPlaying();
            if (over == false) {
                setState(0);
            }
        } else if (state == 4) {
            int d = this.delay;
            // The type check makes the swap happen once, on the first tick after the 2000 ms dying
            // delay falls below 1850.
            if (d < 1850 && this.type != 1) {
                Motion replacement = this.world.animSet.getMotion(4);
                replacement.play(0, true, false);
                this.motion = replacement;
                this.type = 1;
            }
        } else if (state == 5) {
            boolean over = m.isPlaying();
            if (over == false) {
                boolean paused = m.isPaused();
                // Each time the clip stops, the paused flag is toggled before the clip restarts.
                m.setPaused(!paused);
                m.play(0, true, false);
            }
        }
    }

    private void updateApproach(int dt) {
        // Kind 11: state 2 walks to the strike point, 8 waits for the strike clip, 1 waits for the
        // player, 9 plays the clip started by launchTo, and 0 idles.
        int state = this.state;
        Pathed player = this.world.player;
        Motion m = this.motion;

        if (state == 2) {
            boolean end = m.isAtEnd();
            if (end != false) {
                // At the end of the walk clip, this launches a strike at the stored point with
                // 7500 ms of lead time. The state is written directly, so no entry action runs and
                // step is not reset.
                spawnPair(this.targetX, this.targetY, this.targetZ, 7500);
                this.state = 8;
                return;
            }
        }

        if (state == 8) {
            boolean done = m.isPlaying();
            if (done == false) {
                setState(0);
                return;
            }
        } else if (state == 1) {
            boolean near = isNear(player, 0x20000);
            // Within 0x20000 of the player, the sprite joins the active list, switches to part 2
            // with overlay 1 and loops clip 1. It stays in state 1.
            if (near != false) {
                this.world.addActive(this);
                this.type = 2;
                this.phase = 1;
                m.play(1, true, true);
                return;
            }
        } else if (state == 0 || state == 2) {
            // The walk or idle continues only while the carried unit is still held and the player
            // is more than 655360 away. Otherwise setState(1) releases the unit.
            boolean stunned = ((PursuitUnit) this.partner).isHeld();
            if (stunned != false) {
                boolean closer = isNear(player, 655360);
                if (closer == false) {
                    return;
                }
            }
            setState(1);
            return;
        } else if (state == 9) {
            boolean completed = m.isAtEnd();
            if (completed != false) {
                // The state is set directly, so step keeps counting from launchTo.
                this.state = 1;
                return;
            }
        } else if (state == 1) {
            boolean finished = m.isPlaying();
            if (finished == false) {
                m.play(1, true, true);
                this.state = 1;
                return;
            }
        }
    }

    public final void onSignal() {
        // Releases the carried unit through the state-1 entry action.
        setState(1);
    }

    public final void launchTo(int x, int y, int z) {
        // A quick strike at the given point with 500 ms of lead. State 9 plays clip 2 until it
        // ends.
        spawnPair(x, y, z, 0x1f4);
        setState(9);
    }

    public final void resetCount() {
        // Type 0 selects the first entry of partIds for rendering.
        this.type = 0;
    }

    private void updateCharge(int dt) {
        // Shapes flagged 4: the player kicks the sprite when close. When the kick lands, the
        // sprite sends a pickup flying, blinks and ends 300 ms later.
        int state = this.state;
        Pathed player = this.world.player;

        if (state == 0) {
            boolean dead = player.isDead();
            if (dead == false) {
                boolean deadPlayer = player.isDyingState();
                if (deadPlayer == false) {
                    int thr = 0x50000;
                    // Only a player that is neither dead nor dying starts a kick, and only within
                    // 0x50000.
                    boolean near = player.isNear(this, thr);
                    if (near != false) {
                        setState(1);
                        player.startKick();
                    }
                }
            }
        } else if (state == 1) {
            boolean ready = player.isKickLanding();
            if (ready != false) {
                Screen scr = (Screen) this.world;
                SoundPlayer snd = scr.owner.g_SoundPlayer;
                snd.play(5);
                setState(4);
                this.type = 1;
                int rm = 100;
                // Starts a blink with wrap value 200 and cap 100, which runs until state 5.
                setMeter(0xc8, rm);

                int kind = this.shape.kind;
                int childKind;
                // The pickup follows the shape kind: 5 to 9 give 62 to 66, and any other kind
                // gives 67. For example, kind 7 spawns 64.
                if (kind == 5) {
                    childKind = 62;
                } else if (kind == 6) {
                    childKind = 63;
                } else if (kind == 7) {
                    childKind = 64;
                } else if (kind == 8) {
                    childKind = 65;
                } else if (kind == 9) {
                    childKind = 66;
                } else {
                    childKind = 67;
                }

                // Counts each pickup released by a kick.
                this.world.spawnCounter += 1;
                ChaseSprite child = (ChaseSprite) this.world.spawn(childKind, this.posX, this.posY, this.posZ,
                        this.heading);
                int velX = 0;
                int velY = 0;
                int velZ = 0;
                int ht = 128679;
                int dur = 500;
                int ht2 = 4;
                child.setLaunch(velX, velY, velZ, ht, dur, ht2);
            } else {
                boolean nb = player.isKicking();
                if (nb == false) {
                    // If the kick ends without landing, the sprite goes back to waiting.
                    setState(0);
                }
            }
        } else if (state == 4) {
            int step = this.step;
            // The sprite stays on screen, blinking, for 300 ms after the kick before it ends.
            if (step > 300) {
                setState(5);
            }
        }
    }

    private void updateWander(int dt) {
        // Shapes flagged 0x12: wait for the gate, play a 3000 ms show while holding focus (state
        // 7), then wait for a kick (state 6). After the kick lands, the sprite blinks for 750 ms
        // before it ends.
        int state = this.state;
        Pathed player;

        if (state == 0) {
            boolean open = this.world.isAreaClear();
            if (open == false) {
                return;
            }
            int kind = this.shape.kind;
            int idx = this.triggerId;
            // The gate bit is 4 by default and 8 for kinds 20 and 23. The sprite waits while that
            // bit is set.
            int gate = 4;
            // A speed of -1 means there is no gate id, so the sprite stays in state 0.
            if (idx != -1) {
                if (kind == 20) {
                    gate = 8;
                } else {
                    if (kind == 23) {
                        gate = 8;
                    }
                }
                int f = this.world.grid.gateFlags(idx, gate);
                if (f != 0) {
                    return;
                }
                setState(7);
                this.world.setFocus((Unit) this);
            }
        } else if (state == 7) {
            int s = this.step;
            // A tick whose step falls between 3000 and 3200 ms ends the show, gives back focus if
            // this sprite holds it, and moves to state 6.
            if (s >= 3000) {
                if (s <= 3200) {
                    if (this.world.focus == this) {
                        this.world.setFocus((Unit) null);
                    }
                    setState(6);
                    return;
                }
            }
            boolean over = s >= 3200;
            if (over != false) {
                this.step = 3200;
            }
        } else if (state == 6) {
            player = this.world.player;
            boolean dead = player.isDead();
            if (dead == false) {
                boolean deadPlayer = player.isDyingState();
                if (deadPlayer == false) {
                    // The kick range here is 0x60000, wider than the 0x50000 used by updateCharge.
                    boolean near = isNear(player, 0x60000);
                    if (near != false) {
                        setState(1);
                        player.startKick();
                    }
                }
            }
        } else if (state == 1) {
            player = this.world.player;
            boolean ready = player.isKickLanding();
            if (ready != false) {
                SoundPlayer snd = ((Screen) this.world).owner.g_SoundPlayer;
                snd.play(5);
                setState(4);
                int rm = 125;
                // Starts a blink with wrap value 250 and cap 125 until state 5, 750 ms later.
                setMeter(0xfa, rm);
                this.type = 1;
            } else {
                boolean nb = player.isKicking();
                if (nb == false) {
                    setState(6);
                }
            }
        } else if (state == 4) {
            int step = this.step;
            if (step > 750) {
                setState(5);
            }
        }
    }

    private void updateScan(int dt) {
        // Shapes flagged 0x18 are proximity mines. While in state 0, the player or any unit for
        // which hasSkill returns false within 0x38000 triggers setState(2), which strikes because
        // 0x18 equals 24.
        int state = this.state;

        if (state == 0) {
            GameObject p = this.world.player;
            int thr = 0x38000;
            boolean near = isNear(p, thr);
            if (near != false) {
                setState(2);
                return;
            }
        } else {
            // In any state other than 0 the mine no longer scans.
            return;
        }

        Vector pursuers = this.world.units;
        int n = pursuers.size();
        int i = 0;

        while (true) {
            if (i >= n) {
                return;
            }
            PursuitUnit p = (PursuitUnit) pursuers.elementAt(i);
            boolean skilled = p.hasSkill();
            if (skilled == false) {
                GameObject u = p;
                int thr = 0x38000;
                boolean near = isNear(u, thr);
                if (near != false) {
                    setState(2);
                    return;
                }
            }
            i += 1;
        }
    }

    public final void spawnPair(int srcX, int srcY, int srcZ, int timeMs) {
        // Builds a strike as a pair. Kind 0x47 (71) starts 0x240000 above this sprite and glides
        // to the same height above the source point. Kind 0x48 (72) marks the source point on the
        // ground.
        Unit uA = (Unit) this.world.spawn(0x47, this.posX, this.posY + 0x240000, this.posZ, 0);
        ChaseSprite cA = (ChaseSprite) uA;

        Unit uB = (Unit) this.world.spawn(0x48, srcX, srcY, srcZ, 0);
        ChaseSprite cB = (ChaseSprite) uB;
        // The marker starts with one part. The kind-71 tick raises its count to 2 and 3 as the
        // glide proceeds, and the strike clears it with setSpawnCount(0).
        cB.setSpawnCount(1);

        // The timer expires 500 ms before the glide ends. onTimeout then drops kind 71 for its
        // last fall and strike.
        cA.delay = timeMs;
        int ly = 0x240000;
        int dd = 500;
        int targetDuration = timeMs + dd;
        cA.setTarget(srcX, srcY + ly, srcZ, targetDuration);
        cA.partner = cB;
    }

    /**
     * A count of 0 also marks the sprite finished.
     */
    public final void setSpawnCount(int n) {
        // Kind 72 draws spawnCount - 1 extra parts.
        this.spawnCount = n;
        if (n == 0) {
            this.finished = true;
        }
    }

    public final void getPosition(int[] out) {
        // Fills out with an aim point offset from the sprite's position. Kinds 13, 15 and 17 have
        // their own offsets, and every other kind uses 0x60000 above the position.
        int kind = this.shape.kind;
        int offX = 0;
        int offY = 0x60000;
        int offZ = 0;

        if (kind == 13) {
            offX = 0;
            offY = 0x20000;
            offZ = 0x30000;
        } else if (kind == 15) {
            offX = 0;
            offY = 0;
            offZ = 0;
        } else if (kind == 17) {
            offX = 0x20000;
            offY = 0x40000;
            offZ = 0x20000;
        }

        // out needs room for at least three values.
        out[0] = this.posX + offX;
        out[1] = this.posY + offY;
        out[2] = this.posZ + offZ;
    }
}

/*
 * Runs a player-controlled unit as a state machine. tickPlayer is called with an elapsed time dt
 * each tick: it advances the animations, counts down the reload timer and regenerates health, and
 * runs the handler for the current state. Walking goes through updateTargeting and throwing
 * through updateIdle. Every state change goes through updateAlert, which then runs refreshTarget,
 * setAnimSet and applyAnimation in that order. Items come from the canvas's six weapon slots:
 * currentItem is the one in use, baseItem is the fallback, and secondaryItem is the single carried
 * pickup. Health is kept both as whole points and as the 16.16 fixed-point healthFixed.
 */
package unnamed;

public final class Pathed extends PursuitUnit {
    /**
     * Aim point stored by setTarget and returned by getX, getY and getZ; it is kept separately
     * from currentTarget's own position.
     */
    private int targetX2;
    private int targetY2;
    private int targetZ;
    /**
     * Reload timer in dt units. isTimed is true only while it is above zero, so both -1 and 0 mean
     * that no reload is running.
     */
    public int cooldown = -1;
    public WeaponDef currentItem;
    public int lastItemType;
    /**
     * Item taken from slot 0 in resetState. The code falls back to it when a carried item runs out
     * or is cancelled.
     */
    private WeaponDef baseItem;
    /**
     * The one carried item with carryMode other than 0. equipItem drops the previous one when a
     * different one is picked up.
     */
    public WeaponDef secondaryItem;
    /**
     * Snapshot of the three item references, taken by saveItems and put back by restoreItems.
     */
    private WeaponDef savedItem;
    private WeaponDef savedBaseItem;
    private WeaponDef savedSecondaryItem;
    public boolean ready;
    public boolean queuedAction;
    /**
     * health in 16.16 fixed point. It accumulates fractional regeneration, and health is always
     * set to its integer part after a change.
     */
    private int healthFixed;
    /**
     * Set to 3000 on each non-fatal hit. It counts down by dt before regeneration resumes.
     */
    private int regenDelay;
    /**
     * Recomputed by updateAnimation after each move. It is true when coverDirAt(col, row, 2)
     * returns something other than -1 on a cell without flag 4.
     */
    private boolean inWater;
    private int waterDepth;
    public boolean canAttack;
    /**
     * Last input direction, which refreshTarget uses to face the unit. The saved pair keeps it
     * while state 3 zeroes it, and it is restored on returning to idle in water.
     */
    private int moveX;
    private int moveY;
    private int savedMoveX;
    private int savedMoveY;
    /**
     * Launch origin and per-step offset captured by throwAt. updateIdle reads them when it spawns
     * the sprite.
     */
    private int dragStartX;
    private int dragStartY;
    private int dragStartZ;
    private int dragDeltaX;
    private int dragDeltaY;
    private int dragDeltaZ;
    /**
     * Action code of the pending throw. actionSent makes updateIdle spawn its sprite only once per
     * throw.
     */
    private int pendingAction;
    private boolean actionSent;
    public boolean visibleToClient;
    public boolean hidden;

    public Pathed(GameplayScene world, int x, int y, int z, int a, int b, int c) {
        // All arguments pass straight to the superclass constructor; this class adds nothing here.
        super(world, x, y, z, a, b, c);
    }

    @Override // unnamed.Figure
    public final void reset() {
        GameplayScene p;
        AnimationSet aset = (p = this.world).animSet;
        this.bodyAnim = aset.getMotion(0);
        this.headAnim = aset.getMotion(1);
        this.moveX = 0;
        this.moveY = 0;
        this.savedMoveX = 0;
        this.savedMoveY = 0;
        this.finished = false;
        resetState();
    }

    @Override // unnamed.Actor
    public final void release() {
        // After the superclass release, drops every item reference, including the saved snapshot.
        super.release();
        this.currentItem = null;
        this.baseItem = null;
        this.secondaryItem = null;
        this.savedItem = null;
        this.savedBaseItem = null;
        this.savedSecondaryItem = null;
    }

    /**
     * Restores full health, clears flags and timers, and re-equips slot 0 with a refill. It also
     * zeroes slot 4's count. frame doubles as maximum health here: 1000 points, so healthFixed
     * becomes 65536000. The unit ends in state 0 with its animations replayed.
     */
    public final void resetState() {
        this.visibleToClient = true;
        this.frame = 1000;
        this.health = this.frame;
        this.healthFixed = this.health << 16;
        this.regenDelay = 0;
        this.ready = false;
        this.queuedAction = false;
        this.visibleToClient = true;
        this.cooldown = -1;
        this.inWater = false;
        this.canAttack = true;
        // baseItem must be set before currentItem, which copies it; refill then applies to the
        // shared slot 0 object.
        this.baseItem = this.world.owner.getWeapon(0);
        this.secondaryItem = null;
        this.currentItem = this.baseItem;
        this.currentItem.refill();
        this.world.owner.getWeapon(4).setCount(0);
        this.state = 0;
        this.step = 0;
        setAnimSet();
        applyAnimation();
    }

    @Override // unnamed.Actor
    public final void onEvent(int code) {
    }

    public final void tickPlayer(int dt) {
        // Per-tick update; dt is added to step, so every state timer shares its unit. The
        // states, as the predicates at the end name them: 0 canTakeCover, 1 isWalking, 2 and 3
        // isShooting, 4 isThrowing, 5 isKicking, 8 isDyingState, 9 isDead, 10 isFlinching.
        GameplayScene p;
        TileMap map = (p = this.world).grid;
        this.bodyAnim.advance(dt);
        this.headAnim.advance(dt);
        this.step += dt;
        // While a reload runs, the timer counts down. The tick on which it reaches zero or below
        // stops the item, plays cue -1, replays the animations and marks dirty bit 16.
        if (isTimed()) {
            this.cooldown -= dt;
            if (this.cooldown <= 0) {
                p.playCue(-1);
                this.currentItem.stop();
                setAnimSet();
                applyAnimation();
                p.markDirty((byte) 16);
            }
        } else if ((this.state == 1 || this.state == 0) && this.currentItem.charges <= 0) {
            p.resetShots();
            if (this.currentItem.infinite || this.currentItem.count > 0) {
                this.cooldown = this.currentItem.reloadTime;
                p.playCue(this.currentItem.type);
                setAnimSet();
                applyAnimation();
                this.world.owner.g_SoundPlayer.play(4);
            } else {
                this.lastItemType = this.currentItem.type;
                p.setPromptDelay();
                if (this.lastItemType == 2) {
                    p.setCameraLocked();
                }
                if (this.currentItem.carryMode == 2) {
                    p.dropWeapon(this.currentItem.type);
                    this.currentItem = this.world.owner.getWeapon(0);
                    this.baseItem = this.currentItem;
                } else {
                    this.currentItem = this.baseItem;
                }
            }
            p.markDirty((byte) 56);
        }
        // Regeneration, the blocker check, the state handlers and camera following all run only
        // while the scene reports play. Animations, step and the reload timer above advance
        // regardless.
        if (p.isInPlay()) {
            // Full health in fixed point: with frame 1000 this is 65536000. Regeneration needs
            // health above zero and below this value, so it never revives a unit.
            int maxHealth2 = this.frame << 16;
            if (this.healthFixed > 0 && this.healthFixed < maxHealth2) {
                if (this.regenDelay > 0) {
                    this.regenDelay -= dt;
                } else {
                    // Adds one point per 50 of dt. For example, dt 100 adds 131072, which is 2
                    // points. health mirrors the integer part.
                    this.healthFixed += (dt << 16) / 50;
                    if (this.healthFixed > maxHealth2) {
                        this.healthFixed = maxHealth2;
                    }
                    this.health = this.healthFixed >> 16;
                }
            }
            // A blocker found at the unit's own position sends it to state 8 and returns at once,
            // so no handler or camera follow runs on this tick. States 8 and 9 are excluded
            // because updateAlert would refuse or repeat the change.
            if (this.state != 8 && this.state != 9 && p.findBlocker(this.posX, this.posZ, null) != -1) {
                updateAlert(8);
                return;
            }
            switch (this.state) {
                case 0:
                    // After more than 3000 of uninterrupted idle, a partly used item with supply
                    // left is topped up. Any state change resets step, which restarts this wait.
                    if (this.step > 3000 && !isTimed() && this.currentItem.charges < this.currentItem.capacity && (this.currentItem.infinite || this.currentItem.count > 0)) {
                        this.cooldown = this.currentItem.reloadTime;
                        p.playCue(this.currentItem.type);
                        p.markDirty((byte) 56);
                        this.world.owner.g_SoundPlayer.play(4);
                        setAnimSet();
                        applyAnimation();
                        break;
                    } else if (this.currentTarget != null) {
                        refreshTarget();
                        setAnimSet();
                        applyAnimation();
                        break;
                    }
                    break;
                case 1:
                    updateTargeting(dt);
                    break;
                case 2:
                    // State 2 lasts 200 of step and then returns to idle.
                    if (this.step > 200) {
                        updateAlert(0);
                        break;
                    }
                    break;
                case 3:
                    if (this.step > 100) {
                        this.emoteVisible = false;
                    }
                    // readyDelay gates the attack. While fireAgain holds, step restarts so the
                    // attack repeats, and an item with rewindOnShot == -1 rewinds the body animation
                    // each time.
                    if (this.step > this.currentItem.fireInterval) {
                        // Out of charges with a reload time, the unit returns to idle, where the
                        // empty-item branch above starts the reload on the next tick.
                        if (this.currentItem.charges <= 0 && this.currentItem.reloadTime > 0) {
                            updateAlert(0);
                            break;
                        } else if (p.fireAgain()) {
                            this.step = 0;
                            if (this.currentItem.rewindOnShot == -1) {
                                this.bodyAnim.seek(0);
                                break;
                            }
                        } else {
                            updateAlert(2);
                            break;
                        }
                    }
                    break;
                case 4:
                    updateIdle(dt);
                    break;
                case 5:
                    // States 5, 6, 7, 8 and 10 end when the body animation stops playing, not on a
                    // step count.
                    if (!this.bodyAnim.isPlaying()) {
                        updateAlert(0);
                        break;
                    }
                    break;
                case 6:
                case 7:
                    if (!this.bodyAnim.isPlaying()) {
                        // Only state 6, a weapon pickup, sets cooldown to 800. This makes isTimed
                        // true, so the reload branch counts it down and replays the reload
                        // animation. State 7 skips this.
                        if (this.state == 6) {
                            if (isTimed()) {
                                this.currentItem.stop();
                            }
                            this.cooldown = 800;
                        }
                        this.world.owner.g_SoundPlayer.play(5);
                        updateAlert(0);
                        break;
                    }
                    break;
                case 8:
                    if (!this.bodyAnim.isPlaying()) {
                        updateAlert(9);
                        break;
                    }
                    break;
                case 9:
                    break;
                case 10:
                    // ready, set on entering state 10, is cleared here after 1000 of step. It is
                    // also cleared by updateAlert if the flinch ends sooner.
                    if (this.ready && this.step > 1000) {
                        this.ready = false;
                        p.markDirty((byte) 127);
                    }
                    if (!this.bodyAnim.isPlaying()) {
                        updateAlert(0);
                        break;
                    }
                    break;
                default:
                    // An unknown state is only reported; the tick carries on with the camera
                    // check.
                    System.out.println(new StringBuffer().append("invalid PlayerObject state: ").append(this.state).toString());
                    break;
            }
            // The map follows the unit only while it is idle or walking.
            if (this.state == 1 || this.state == 0) {
                map.followPlayer(this);
            }
        }
    }

    @Override // unnamed.Actor
    public final void onHit(int kind) {
        // Forwards the hit kind to the scene's onTap and then asks the scene for a recheck; the
        // unit's own state is untouched.
        this.world.onTap(kind);
        this.world.requestRecheck();
    }

    /**
     * Moves the unit by the scene's input axes. Speed per dt is 1310 in fixed point, 655 in water,
     * or 983 while a slow zone is set. Example: dt 50 at normal speed gives step 65500, just under
     * one unit.
     */
    private void updateTargeting(int dt) {
        int v = 1310;
        if (this.inWater) {
            v = 655;
        } else if (this.world.slowZone != null) {
            v = 983;
        }
        int dx = this.world.getHorizontalInput();
        int dy = this.world.getVerticalInput();
        int step = dt * v;
        // No input, or a dt of zero or less, leaves position and facing unchanged. Without input
        // moveX and moveY also keep their last direction.
        if (step > 0 && (dx != 0 || dy != 0)) {
            TileMap map = this.world.grid;
            int x = this.posX;
            int y = this.posZ;
            int nx = x + (dx * step);
            int ny = y + (dy * step);
            this.moveX = dx;
            this.moveY = dy;
            // The collision box is 2×2 units (±65536 around the position, 131072 wide) tested
            // against tile flag 256. Wall sliding runs unless the canvas's no-slide switch
            // (noClip, never set in play) is on; otherwise the requested position goes straight
            // on to the blocker and walkability checks below.
            if (map.isBlockedRect(nx - 65536, ny - 65536, 131072, 131072, 256) && !this.world.owner.noClip) {
                int[] pt = Unit.tempPair;
                // requested position before sliding along walls
                int startX = nx;
                int startY = ny;
                // Vertical-only move: slides along y at the old x. If the box then spans two
                // columns, the code checks those columns in the row ahead (r) and the row behind
                // (rp) and nudges x by step toward the open side, easing the unit around corners.
                if (dx == 0) {
                    nx = x;
                    map.slide(pt, x, ny, x, y, -65536, -65536, 131072, 131072, 256);
                    ny = pt[1];
                    int cellWidth = map.cellDepth() - 131072;
                    int nearestCol = map.toColumn((startX - 65536) - cellWidth);
                    int farCol = map.toColumn(startX + 65536 + cellWidth);
                    if (nearestCol != farCol) {
                        int r = map.toRow(startY + (dy < 0 ? -65536 : 65536));
                        int rp = r - dy;
                        boolean blockR_c0 = (map.flagsAt(nearestCol, r) & 256) != 0;
                        boolean blockR_c1 = (map.flagsAt(farCol, r) & 256) != 0;
                        boolean blockRp_c0 = (map.flagsAt(nearestCol, rp) & 256) != 0;
                        boolean blockRp_c1 = (map.flagsAt(farCol, rp) & 256) != 0;
                        // A full row of walls, or a blocked diagonal pair, means there is no gap
                        // to slide into, so x stays put.
                        if ((blockR_c0 && blockR_c1) || ((blockRp_c0 && blockRp_c1) || ((blockRp_c0 && blockR_c1) || (blockR_c0 && blockRp_c1)))) {
                            nx = x;
                        } else if (blockR_c0 && !blockR_c1 && !blockRp_c1) {
                            nx = x + step;
                        } else if (!blockR_c0 && !blockRp_c0 && blockR_c1) {
                            nx = x - step;
                        } else if (blockRp_c0 && !blockRp_c1 && !blockR_c1) {
                            nx = x + step;
                        } else if (!blockRp_c0 && !blockR_c0 && blockRp_c1) {
                            nx = x - step;
                        } else if (map.toColumn(startX) == map.toColumn(startX + (map.cellDepth() >> 1))) {
                            nx = x - step;
                        } else {
                            nx = x + step;
                        }
                        // Keeps the nudge within xOfCol(nearestCol) + 65535 and xOfCol(farCol) +
                        // 65537, so it cannot carry the unit past the pair of columns it checked.
                        int editTag = map.xOfCol(farCol) + 65536 + 1;
                        int editTag2 = map.xOfCol(nearestCol) + 65536 - 1;
                        if (nx >= editTag) {
                            nx = editTag;
                        } else if (nx <= editTag2) {
                            nx = editTag2;
                        }
                    }
                } else if (dy == 0) {
                    // Horizontal-only move mirrors the vertical case, with rows in place of
                    // columns. It slides along x, then nudges y toward the open row and clamps it
                    // to the two rows.
                    ny = y;
                    map.slide(pt, nx, y, x, y, -65536, -65536, 131072, 131072, 256);
                    nx = pt[0];
                    int cellWidth2 = map.cellWidth() - 131072;
                    int nearestRow = map.toRow((startY - 65536) - cellWidth2);
                    int farRow = map.toRow(startY + 65536 + cellWidth2);
                    if (nearestRow != farRow) {
                        int c = map.toColumn(startX + (dx < 0 ? -65536 : 65536));
                        int cp = c - dx;
                        boolean blockC_r0 = (map.flagsAt(c, nearestRow) & 256) != 0;
                        boolean blockC_r1 = (map.flagsAt(c, farRow) & 256) != 0;
                        boolean blockCp_r0 = (map.flagsAt(cp, nearestRow) & 256) != 0;
                        boolean blockCp_r1 = (map.flagsAt(cp, farRow) & 256) != 0;
                        if ((blockC_r0 && blockC_r1) || ((blockCp_r0 && blockCp_r1) || ((blockCp_r0 && blockC_r1) || (blockC_r0 && blockCp_r1)))) {
                            ny = y;
                        } else if (blockC_r0 && !blockC_r1) {
                            ny = y + step;
                        } else if (!blockC_r0 && blockC_r1) {
                            ny = y - step;
                        } else if (blockCp_r0 && !blockCp_r1) {
                            ny = y + step;
                        } else if (!blockCp_r0 && blockCp_r1) {
                            ny = y - step;
                        } else if (map.toRow(startY) == map.toRow(startY + (map.cellDepth() >> 1))) {
                            ny = y - step;
                        } else {
                            ny = y + step;
                        }
                        int editTag3 = map.zOfRow(nearestRow) + 65536 - 1;
                        int editTag4 = map.zOfRow(farRow) + 65536 + 1;
                        if (ny < editTag3) {
                            ny = editTag3;
                        } else if (ny > editTag4) {
                            ny = editTag4;
                        }
                    }
                } else {
                    // Diagonal move: the y step is tried first at the old x, then the x step at
                    // the resulting y. Each axis that hits tile flag 256 slides instead, so the
                    // unit runs along a wall rather than stopping.
                    if (!map.isBlockedRect(x - 65536, (y + (dy * step)) - 65536, 131072, 131072, 256)) {
                        ny = y + (dy * step);
                    } else {
                        map.slide(pt, x, ny, x, y, -65536, -65536, 131072, 131072, 256);
                        ny = pt[1];
                    }
                    if (!map.isBlockedRect((x + (dx * step)) - 65536, ny - 65536, 131072, 131072, 256)) {
                        nx = x + (dx * step);
                    } else {
                        map.slide(pt, nx, ny, x, ny, -65536, -65536, 131072, 131072, 256);
                        nx = pt[0];
                    }
                }
            }
            // A blocker at the destination cancels the whole move, even after sliding.
            if (this.world.findBlocker(nx, ny, null) != -1) {
                nx = x;
                ny = y;
            }
            // On an unwalkable destination each axis is tried alone, so movement along a walkable
            // axis survives. Example: if only the new x is bad, the unit still moves to ny.
            if (!map.isWalkable(nx, 0, ny)) {
                if (!map.isWalkable(nx, 0, y)) {
                    nx = x;
                }
                if (!map.isWalkable(x, 0, ny)) {
                    ny = y;
                }
            }
            // Height, cell index and water status are refreshed only when the position really
            // changed.
            if (nx != x || ny != y) {
                int h = map.heightAt(nx, 0, ny);
                setPosition(nx, h, ny);
                this.cellIndex = map.tileAt(nx, h, ny);
                updateAnimation();
            }
            // Facing and animation are refreshed on every tick with input, even when the move was
            // cancelled.
            refreshTarget();
            setAnimSet();
            applyAnimation();
        }
    }

    /**
     * Handler for state 4. On the first tick after the body animation starts, it spawns the throw
     * sprite at the stored origin with the stored offset. Action 69 also sets the overlay and
     * focuses the target, 70 takes launchIndex as the sprite delay, and 68 begins the current item
     * and marks dirty bit 16.
     */
    private void updateIdle(int dt) {
        GameplayScene p;
        TileMap m = (p = this.world).grid;
        if (!this.actionSent && this.bodyAnim.isStarted()) {
            ChaseSprite actionSprite = (ChaseSprite) p.spawn(m.shapeFor(this.pendingAction), this.dragStartX, this.dragStartY, this.dragStartZ, this.heading);
            if (this.pendingAction == 69) {
                p.setOverlay(actionSprite);
            }
            actionSprite.setLaunch(this.dragDeltaX, this.dragDeltaY, this.dragDeltaZ, 180151, 1000, 8);
            if (this.pendingAction == 70) {
                actionSprite.delay = p.launchIndex;
            }
            if (this.pendingAction == 68) {
                this.currentItem.begin();
                p.markDirty((byte) 16);
            }
            if (this.pendingAction == 69) {
                p.setFocus(this.currentTarget);
            }
            this.actionSent = true;
        }
        // When the animation ends the unit returns to idle. The exception is action 68 with its
        // item no longer available: cancelItem swaps back to baseItem and moves to idle itself.
        if (!this.bodyAnim.isPlaying()) {
            if (this.pendingAction != 68 || this.currentItem.isAvailable()) {
                updateAlert(0);
            } else {
                cancelItem();
            }
        }
    }

    /**
     * Reads the cell under the position. Flag 4 forces inWater off with waterDepth -1; otherwise
     * waterDepth is coverDirAt(col, row, 2) and -1 means not in water.
     */
    private void updateAnimation() {
        TileMap map = this.world.grid;
        int col = map.toColumn(this.posX);
        int row = map.toRow(this.posZ);
        if ((map.flagsAt(col, row) & 4) != 0) {
            this.inWater = false;
            this.waterDepth = -1;
            return;
        }
        this.waterDepth = map.coverDirAt(col, row, 2);
        this.inWater = this.waterDepth != -1;
    }

    /**
     * First faces the movement direction, shifted into 16.16. A target then overrides this: while
     * walking, facing is deferred with faceEntityLater and tilt is reset in water or updated out
     * of it. In other states the unit faces the target directly. With no target, turn and tilt are
     * zeroed.
     */
    public final void refreshTarget() {
        int dx = this.moveX;
        int dy = this.moveY;
        if (dx != 0 || dy != 0) {
            faceVector(dx << 16, dy << 16);
        }
        Unit targetUnit;
        if ((targetUnit = this.currentTarget) != null) {
            if (this.state == 1) {
                faceEntityLater(targetUnit);
                this.tiltAngle = 0;
                if (this.inWater && targetUnit != null) {
                    resetTilt();
                    return;
                } else {
                    updateTilt();
                    return;
                }
            }
            faceEntity(targetUnit);
            this.headAnim.setPaused(false);
            return;
        }
        this.turnAngle = 0;
        this.tiltAngle = 0;
        this.headAnim.setPaused(false);
    }

    /**
     * States 4 and 5 do not count as a target change, so re-aiming does not restart a throw or
     * kick animation. The aim marker is moved to x, y, z in every case.
     */
    public final void setTarget(Unit newTarget, int x, int y, int z) {
        int oldState;
        boolean targetChanged = this.currentTarget != newTarget && (oldState = this.state) != 4 && oldState != 5;
        this.currentTarget = newTarget;
        this.targetX2 = x;
        this.targetY2 = y;
        this.targetZ = z;
        if (targetChanged) {
            // Out of water a new target is faced with faceEntityLater and tilt 0 before
            // refreshTarget runs.
            if (!this.inWater && newTarget != null) {
                faceEntityLater(newTarget);
                this.tiltAngle = 0;
            }
            refreshTarget();
            setAnimSet();
            applyAnimation();
        }
        Unit targetUnit;
        (targetUnit = this.world.aimMarker).setPosition(x, y, z);
        targetUnit.updateTile();
    }

    public final Unit getTargetEntity() {
        return this.currentTarget;
    }

    public final int getX() {
        return this.targetX2;
    }

    public final int getY() {
        return this.targetY2;
    }

    public final int getZ() {
        return this.targetZ;
    }

    /**
     * Ignored while already in state 3, so repeated calls do not restart the attack. The sound
     * slot follows the item type: 0 and 2 play 1, 1 plays 3, 3 plays 2, and any other type keeps
     * 1.
     */
    public final void attack() {
        if (this.state != 3) {
            this.currentItem.begin();
            this.world.markDirty((byte) 16);
            int weaponSlot = 1;
            switch (this.currentItem.type) {
                case 0:
                    weaponSlot = 1;
                    break;
                case 1:
                    weaponSlot = 3;
                    break;
                case 2:
                    weaponSlot = 1;
                    break;
                case 3:
                    weaponSlot = 2;
                    break;
                default:
                    break;
            }
            this.world.owner.g_SoundPlayer.play(weaponSlot);
            updateAlert(3);
        }
    }

    /**
     * Action 68 needs a positive item count. Requests during states 2, 3 and 4 are ignored, so a
     * throw cannot start over an attack or another throw.
     */
    public final void throwAt(int action, int x, int y, int z) {
        if (action == 68 && 0 >= this.currentItem.count()) {
            return;
        }
        if (this.state != 3 && this.state != 2 && this.state != 4) {
            this.pendingAction = action;
            this.actionSent = false;
            this.dragStartX = this.posX;
            // The launch starts 327680 (five units) above the unit's feet.
            this.dragStartY = this.posY + 327680;
            this.dragStartZ = this.posZ;
            // Offsets are divided by 1000 with truncation toward zero. Example: a target 2000000
            // away on x gives dragDeltaX 2000; any offset under 1000 becomes 0.
            this.dragDeltaX = (x - this.dragStartX) / 1000;
            this.dragDeltaY = (y - this.dragStartY) / 1000;
            this.dragDeltaZ = (z - this.dragStartZ) / 1000;
            updateAlert(4);
        }
    }

    /**
     * A pickup always cancels a running reload. Kinds 62 to 64 equip slots 1 to 3 and enter state
     * 6. Kinds 65 and 66 add to slots 4 and 5, and 67 heals to full; these three enter state 7.
     * Unknown kinds still enter state 6 without equipping anything.
     */
    public final void pickUp(int kind) {
        if (isTimed()) {
            this.currentItem.stop();
        }
        this.cooldown = -1;
        boolean weaponPickup = true;
        switch (kind) {
            case 62:
                equipItem(1);
                break;
            case 63:
                equipItem(2);
                break;
            case 64:
                equipItem(3);
                break;
            case 65:
                weaponPickup = false;
                equipItem(4);
                break;
            case 66:
                weaponPickup = false;
                equipItem(5);
                break;
            case 67:
                weaponPickup = false;
                heal(this.frame);
                break;
            default:
                break;
        }
        updateAlert(weaponPickup ? 6 : 7);
    }

    /**
     * health is clamped to frame and healthFixed is rebuilt from it, which drops any fractional
     * regeneration.
     */
    public final void heal(int amount) {
        // A negative amount lowers health, with no lower clamp.
        this.health += amount;
        if (this.health > this.frame) {
            this.health = this.frame;
        }
        this.healthFixed = this.health << 16;
    }

    /**
     * Nothing is drawn while visibleToClient is false.
     */
    public final void render(Renderer g, ModelData tree, int pass) {
        if (!this.visibleToClient) {
            return;
        }
        TileMap map;
        int col = (map = this.world.grid).toColumn(this.posX);
        int edgeFlags = map.flagsAt(col, map.toRow(this.posZ));
        int x = this.posX;
        int viewX = map.viewX;
        // skip drawing when too far past a screen edge flagged on this cell
        if ((edgeFlags & 64) != 0 && x - viewX > 262144 || (edgeFlags & 128) != 0 && viewX - x > 262144) {
            return;
        }
        // Pass 4 draws one body figure: 14 while canAttack is false, 12 in water while idle or
        // walking, otherwise 13. Pass 16 draws the body through renderBody; other passes draw
        // nothing here. 262144 in the check above is four units.
        if (pass == 4) {
            Matrix transform = GameObject.getTransform(this);
            int figure;
            if (!this.canAttack) {
                figure = 14;
            } else if (this.inWater && (canTakeCover() || isWalking())) {
                figure = 12;
            } else {
                figure = 13;
            }
            Part part;
            (part = tree.getFigure(figure)).update(0);
            g.drawNode(part, transform);
            return;
        }
        if (pass == 16) {
            renderBody(g, tree);
        }
    }

    /**
     * Draws only in pass 32 and only while in play.
     */
    public final void renderCursor(Renderer g, ModelData tree, int pass) {
        Part cursor;
        if (!this.world.isInPlay()) {
            return;
        }
        if (pass != 32) {
            return;
        }
        Matrix m = Unit.helper;
        Unit targetUnit = this.currentTarget;
        GameplayScene p = this.world;
        GameObject marker = p.aimMarker;
        short type = this.currentItem.type;
        // The target counts as in range unless the item is type 4, or type 2 with a frozen target.
        // The target must also pass takesCoverFrom for this position.
        boolean inRange = targetUnit != null && type != 4 && ((type != 2 || !targetUnit.isMountedGun()) && targetUnit.takesCoverFrom(this.posX, this.posZ));
        boolean invisible = targetUnit != null && targetUnit.shape.isKindOf(8);
        boolean aiming = p.isAiming();
        boolean throwingAny = p.isThrowing();
        // The aim cursor is drawn at the aim marker unless the target's shape is kind 8. With a
        // target, item types 0 to 3 and no throw, every index stays -1 and nothing is drawn in
        // this block.
        if (!invisible && (targetUnit != null || throwingAny || type == 5 || type == 4)) {
            int treeIdx1 = -1;
            int treeIdx2 = -1;
            int treeIdx3 = -1;
            int frame = p.aimCursorAnim.index;
            m.setIdentity();
            m.translate(FixedMath.toFloat(marker.posX), FixedMath.toFloat(marker.posY), FixedMath.toFloat(marker.posZ));
            // Throwing takes priority over item type. Type 4 draws only with a target. Type 5
            // picks its figures by p.markerUsable.
            if (throwingAny) {
                treeIdx1 = 36;
                treeIdx2 = 15;
                treeIdx3 = 12;
            } else if (type == 4) {
                if (targetUnit == null) {
                    return;
                }
                treeIdx1 = 32;
                treeIdx2 = 33;
            } else if (type == 5) {
                if (p.markerUsable) {
                    treeIdx1 = 34;
                    treeIdx2 = 15;
                    treeIdx3 = 12;
                } else {
                    treeIdx1 = 35;
                    treeIdx2 = 17;
                    treeIdx3 = 14;
                }
            }
            if (treeIdx1 != -1) {
                (cursor = tree.getFigure(treeIdx1)).update(frame);
                g.drawNode(cursor, m);
            }
            if (treeIdx2 != -1) {
                (cursor = tree.getFigure(treeIdx2)).update(frame);
                g.drawNode(cursor, m);
            }
            if (treeIdx3 != -1) {
                (cursor = tree.getFigure(treeIdx3)).update(frame);
                g.drawNode(cursor, m);
            }
        }
        // A marker over the target itself appears only when the scene is neither aiming nor
        // throwing. A kind 8 target shows 31 if also kind 15, else 30. Otherwise types 0 to 3 show
        // an in-range or out-of-range figure, type 4 always 25, and type 5 none.
        if (!aiming && !throwingAny && targetUnit != null) {
            int treeIdx1 = -1;
            if (invisible) {
                treeIdx1 = targetUnit.shape.isKindOf(15) ? 31 : 30;
            } else {
                switch (type) {
                    case 0:
                    case 2:
                        treeIdx1 = inRange ? 26 : 22;
                        break;
                    case 1:
                        treeIdx1 = inRange ? 27 : 23;
                        break;
                    case 3:
                        treeIdx1 = inRange ? 28 : 24;
                        break;
                    case 4:
                        treeIdx1 = 25;
                        break;
                }
            }
            if (treeIdx1 != -1) {
                Part targetMarker = tree.getFigure(treeIdx1);
                m.setIdentity();
                m.translate(FixedMath.toFloat(targetUnit.getX()), FixedMath.toFloat(targetUnit.getY()), FixedMath.toFloat(targetUnit.getZ()));
                targetMarker.update(p.targetMarkerAnim.index);
                g.drawNode(targetMarker, m);
            }
        }
    }

    /**
     * Picks the clip from an exact tiltAngle match: 5898240 (90 << 16) gives 11, 11796480 (180 <<
     * 16) gives 13, and -5898240 gives 10. Any other angle, including 0, gives 12.
     */
    private short getHeldAnimSet() {
        if (this.tiltAngle == 5898240) {
            return (short) 11;
        }
        if (this.tiltAngle == 11796480) {
            return (short) 13;
        }
        if (this.tiltAngle == -5898240) {
            return (short) 10;
        }
        return (short) 12;
    }

    /**
     * Plays the clip stored by setAnimSet. During a reload, and unless the item is type 4, both
     * animations loop without restarting. While walking, the head then uses the held clip in water
     * or clip 0 out of it.
     */
    public final void applyAnimation() {
        short animSet = this.animClip;
        boolean loop = true;
        boolean reset = false;
        short animType = this.currentItem.type;
        if (isTimed() && animType != 4) {
            this.bodyAnim.play(animSet, false, true);
            if (this.state == 1) {
                animSet = (short) (this.inWater ? getHeldAnimSet() : 0);
            }
            this.headAnim.play(animSet, false, true);
            return;
        }
        // Idle restarts and loops, and walking loops without restarting so the cycle continues.
        // One-shot states restart without looping, so their handlers can wait for isPlaying to
        // turn false. State 3 loops without restarting only for item type 3.
        switch (this.state) {
            case 0:
                reset = true;
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                loop = false;
                reset = true;
                break;
            case 3:
                if (animType != 3) {
                    loop = false;
                    reset = true;
                    break;
                }
                break;
        }
        this.bodyAnim.play(animSet, reset, loop);
        this.headAnim.play(animSet, reset, loop);
        // State 2 seeks both animations one frame before getFrame() and turns looping off.
        if (this.state == 2) {
            this.bodyAnim.seek(this.bodyAnim.getFrame() - 1);
            this.bodyAnim.setLooping(false);
            this.headAnim.seek(this.headAnim.getFrame() - 1);
            this.headAnim.setLooping(false);
        }
    }

    /**
     * Stores the clip index that applyAnimation plays. A running reload overrides the state,
     * unless the item is type 4: 32 in water, 24 otherwise.
     */
    public final void setAnimSet() {
        short animIndex = 0;
        if (isTimed() && this.currentItem.type != 4) {
            if (this.inWater) {
                animIndex = 32;
            } else {
                animIndex = 24;
            }
        } else {
            switch (this.state) {
                // Idle picks 9 in water and 14 otherwise, whatever the item type.
                case 0:
                    if (this.currentItem.type != 4 && this.currentItem.type != 5) {
                        if (this.inWater) {
                            animIndex = 9;
                            break;
                        } else {
                            animIndex = 14;
                            break;
                        }
                    } else if (this.inWater) {
                        animIndex = 9;
                        break;
                    } else {
                        animIndex = 14;
                        break;
                    }
                // Walking with item types 4 or 5 picks 12 in water and 8 otherwise. Other types
                // pick the held clip in water, 0 with a target, or 8.
                case 1:
                    if (this.currentItem.type != 4 && this.currentItem.type != 5) {
                        if (this.inWater) {
                            animIndex = getHeldAnimSet();
                            break;
                        } else if (this.currentTarget != null) {
                            animIndex = 0;
                            break;
                        } else {
                            animIndex = 8;
                            break;
                        }
                    } else if (this.inWater) {
                        animIndex = 12;
                        break;
                    } else {
                        animIndex = 8;
                        break;
                    }
                // Type 1 uses clip 1 in state 2 and 2 in state 3; every other type uses 2. States
                // from here on also zero turn and tilt so the clip plays unrotated.
                case 2:
                case 3:
                    if (this.currentItem.type == 1) {
                        animIndex = this.state == 2 ? (short) 1 : (short) 2;
                    } else if (this.currentItem.type == 3) {
                        animIndex = 2;
                    } else {
                        animIndex = 2;
                    }
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                case 4:
                    animIndex = 7;
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                case 5:
                    animIndex = 19;
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                case 6:
                case 7:
                    animIndex = 22;
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                case 8:
                case 9:
                    // Death and flinch clips are each chosen at random from a pair through
                    // randomInt(0, 1).
                    animIndex = this.world.owner.randomInt(0, 1) == 0 ? (short) 5 : (short) 6;
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                case 10:
                    animIndex = this.world.owner.randomInt(0, 1) == 0 ? (short) 3 : (short) 4;
                    this.turnAngle = 0;
                    this.tiltAngle = 0;
                    break;
                default:
                    // An unknown state leaves animClip unchanged.
                    System.out.println(new StringBuffer().append("invalid state in PlayerObject.setAnimSets: ").append(this.state).toString());
                    return;
            }
        }
        this.animClip = animIndex;
    }

    /**
     * Every state change goes through here. State 8 only goes on to 9, and 9 accepts nothing.
     * Re-entering the current state does nothing, so step is not reset. Leaving state 10 clears
     * ready and marks dirty bits 127.
     */
    private void updateAlert(int state) {
        if (isDyingState() && state != 9 || isDead()) {
            return;
        }
        if (state == this.state) {
            return;
        }
        // Leaving the flinch state clears ready and marks dirty bits 127 before the new state is
        // applied.
        switch (this.state) {
            case 10:
                this.ready = false;
                this.world.markDirty((byte) 127);
                break;
        }
        this.emoteVisible = false;
        this.queuedAction = false;
        switch (state) {
            case 0:
                // Returning to idle in water from any state but walking restores the movement
                // saved on entering state 3. refreshTarget then faces that way again.
                if (this.inWater && this.state != 1) {
                    this.moveX = this.savedMoveX;
                    this.moveY = this.savedMoveY;
                    break;
                }
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                break;
            case 3:
                this.emoteVisible = true;
                // Entering state 3 from idle or walking stashes and zeroes the movement vector, so
                // refreshTarget faces the target rather than the last move.
                if (this.state == 1 || this.state == 0) {
                    this.savedMoveX = this.moveX;
                    this.savedMoveY = this.moveY;
                    this.moveX = 0;
                    this.moveY = 0;
                    break;
                }
                break;
            case 8:
                // Entering state 8 plays sound 0 and sets ready; entering state 10 sets ready and
                // vibrates.
                this.world.owner.g_SoundPlayer.play(0);
                this.ready = true;
                break;
            case 10:
                this.ready = true;
                this.world.owner.vibrate();
                break;
            default:
                // An invalid state is logged and rejected. emoteVisible and queuedAction are
                // already cleared, and any exit actions for state 10 have already run.
                this.world.owner.log(new StringBuffer().append("invalid Player state: ").append(state).toString());
                return;
        }
        // step restarts at 0 on every change. setAnimSet must run before applyAnimation, because
        // applyAnimation plays the animClip that setAnimSet stores.
        this.state = state;
        this.step = 0;
        refreshTarget();
        setAnimSet();
        applyAnimation();
    }

    public final boolean startWalking() {
        // Returns true even if updateAlert refuses the change, as it does while dying or dead.
        updateAlert(1);
        return true;
    }

    public final boolean enterIdle() {
        updateAlert(0);
        return true;
    }

    public final void startKick() {
        updateAlert(5);
    }

    public final void startKickQueued() {
        // queuedAction is set after updateAlert because the state change clears it.
        updateAlert(5);
        this.queuedAction = true;
    }

    /**
     * Cancels any running reload and resets shots. It then cycles slots from currentItem.type + 1,
     * wrapping mod 6. Slots are skipped when unavailable, when a carried item is neither baseItem
     * nor secondaryItem, or when slot 5 is restricted by nearby foes or launchIndex >= 0. Example:
     * from type 3, with slot 4 unavailable and slot 5 restricted, idx ends at 0.
     */
    public final void switchItem() {
        GameplayScene p;
        Lookup hudSprites = (p = this.world).owner.g_resourceTable;
        if (this.cooldown > 0) {
            // cooldown 0 makes isTimed false without the -1 sentinel.
            this.cooldown = 0;
            this.currentItem.stop();
        }
        p.resetShots();
        // HUD sprite 43 is selected when leaving type 5 and played when the new item is type 5.
        if (this.currentItem.type == 5) {
            hudSprites.select(43);
        }
        GameCanvas app = p.owner;
        WeaponDef candidate = this.currentItem;
        int idx = candidate.type;
        boolean spaceRestriction = p.nearFoeCount >= 1 || p.launchIndex >= 0;
        do {
            idx = (idx + 1) % 6;
            candidate = app.getWeapon(idx);
        } while (!candidate.isAvailable() || (candidate.carryMode != 0 && candidate != this.baseItem && candidate != this.secondaryItem) || (idx == 5 && spaceRestriction));
        // Settling on the same item skips the prompt and camera lock.
        if (candidate != null && candidate != this.currentItem) {
            this.lastItemType = this.currentItem.type;
            this.currentItem = candidate;
            p.setPromptDelay();
            if (this.lastItemType == 2) {
                p.setCameraLocked();
            }
        }
        if (this.currentItem.type == 5) {
            hudSprites.play(43, true, true);
        }
        // In idle, step restarts, which delays the 3000 auto top-up.
        if (this.state == 0) {
            this.step = 0;
        }
        setAnimSet();
        applyAnimation();
    }

    /**
     * Records the put-away type for the prompt, locking the camera for type 2. It returns to
     * baseItem, goes to idle and marks dirty bits 56.
     */
    public final void cancelItem() {
        this.lastItemType = this.currentItem.type;
        this.world.setPromptDelay();
        if (this.lastItemType == 2) {
            this.world.setCameraLocked();
        }
        this.currentItem = this.baseItem;
        updateAlert(0);
        this.world.markDirty((byte) 56);
    }

    /**
     * Slots other than 4 and 5 are refilled; slots 4 and 5 gain one count. Example for slot 5 with
     * capacity 3 and count 3: charges becomes 4, and both the maximum and the count are set to 4.
     * Slot 4 can exceed its capacity without the maximum changing.
     */
    public final void equipItem(int idx) {
        WeaponDef item = this.world.owner.getWeapon(idx);
        if (idx != 4 && idx != 5) {
            item.refill();
        } else {
            short maxCharges = item.capacity;
            int charges = item.count() + 1;
            if (charges > maxCharges && idx == 5) {
                item.setMaxCharges(charges);
            }
            item.setCount(charges);
        }
        // A carried item replaces secondaryItem, dropping a different previous one. A type 2 item
        // is held but not drawn: currentItem goes back to baseItem. Items with carryMode 0 leave
        // currentItem alone.
        if (item.carryMode != 0) {
            if (this.secondaryItem != null && this.secondaryItem != item) {
                this.world.dropWeapon(this.secondaryItem.type);
            }
            this.secondaryItem = item;
            if (this.secondaryItem.type == 2) {
                this.currentItem = this.baseItem;
            } else {
                this.currentItem = this.secondaryItem;
            }
        }
        this.world.markDirty((byte) 24);
    }

    /**
     * Snapshots the three item references and asks each of the six slots to save its own state.
     */
    public final void saveItems() {
        this.savedItem = this.currentItem;
        this.savedSecondaryItem = this.secondaryItem;
        this.savedBaseItem = this.baseItem;
        for (int i = 0; i < 6; i++) {
            this.world.owner.getWeapon(i).save();
        }
    }

    /**
     * Restores slot state first, then the three references taken by saveItems. Calling it before
     * any saveItems leaves the references null.
     */
    public final void restoreItems() {
        for (int i = 0; i < 6; i++) {
            this.world.owner.getWeapon(i).restore();
        }
        this.currentItem = this.savedItem;
        this.secondaryItem = this.savedSecondaryItem;
        this.baseItem = this.savedBaseItem;
    }

    @Override // unnamed.Unit
    public final void onContact(int token, int axis, Unit other) {
        // Damage arrives as token whole points. It is ignored while world.pendingTarget is set, in
        // states 5 to 7, and in state 4 unless axis is 2. hitsTaken and damageTaken rise even when
        // the canvas's no-damage switch (invulnerable, never set in play) leaves health unchanged.
        if (this.world.pendingTarget != null) {
            return;
        }
        int s = this.state;
        if (s == 4 && axis != 2) {
            return;
        }
        if (s == 5 || s == 6 || s == 7) {
            return;
        }
        // Hits count only while health is above zero. Example: token 30 at full health gives
        // healthFixed 970 << 16 and health 970.
        if (this.healthFixed > 0) {
            this.world.resetShots();
            this.world.hitsTaken++;
            this.world.damageTaken += token;
            if (!this.world.owner.invulnerable) {
                this.healthFixed -= token << 16;
            }
            this.health = this.healthFixed >> 16;
            this.world.markDirty((byte) 4);
            // A hit cancels a running reload.
            if (isTimed()) {
                this.cooldown = -1;
                this.currentItem.stop();
            }
            // A fatal hit cancels a type 2 item, then enters state 8. A non-fatal hit pauses
            // regeneration for 3000 and flinches; already flinching, updateAlert ignores the
            // repeat and step keeps running.
            if (this.healthFixed <= 0) {
                if (this.currentItem.type == 2) {
                    cancelItem();
                }
                updateAlert(8);
            } else {
                this.regenDelay = 3000;
                updateAlert(10);
            }
        }
    }

    public final boolean isKicking() {
        if (this.state == 5) {
            return true;
        }
        return false;
    }

    /**
     * True only in state 5 once the body animation's time exceeds 100.
     */
    public final boolean isKickLanding() {
        if (this.state == 5 && this.bodyAnim.getTime() > 100) {
            return true;
        }
        return false;
    }

    /**
     * Only a positive cooldown counts, so both 0 and -1 mean no timer.
     */
    public final boolean isTimed() {
        if (this.cooldown > 0) {
            return true;
        }
        return false;
    }

    public final boolean isShooting() {
        if (this.state == 3 || this.state == 2) {
            return true;
        }
        return false;
    }

    public final boolean isThrowing() {
        if (this.state == 4) {
            return true;
        }
        return false;
    }

    public final boolean isWalking() {
        if (this.state == 1) {
            return true;
        }
        return false;
    }

    public final boolean isDead() {
        if (this.state == 9) {
            return true;
        }
        return false;
    }

    public final boolean isDyingState() {
        if (this.state == 8) {
            return true;
        }
        return false;
    }

    public final boolean canTakeCover() {
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    public final boolean isFlinching() {
        if (this.state == 10) {
            return true;
        }
        return false;
    }
}

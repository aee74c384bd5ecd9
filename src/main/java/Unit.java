/**
 * A car or object in a race: the player (type 0), a racing rival (1), a car of the traffic that
 * comes by on its own (2), the pursuing car (3), a track object spawned from the track's list (4),
 * the unit that hovers ahead of the player (5) and the roadblock (6). Positions are a track segment
 * and a depth of 0..999 inside it (about a centimetre each); lateral offsets use the same unit, 0
 * being the middle of the road. Speeds are m/s with 8 fraction bits, so a step of ms milliseconds
 * moves speed * ms / 2560 depth units.
 */
public final class Unit {
    /** Per racer row: [0] pace in 1/256 of top speed, [4] energy (> 0 alive), [5] full energy, [6] standing (-1 out, -2 beaten). */
    public static int[][] racerRows;

    public int type;
    public boolean active;
    public int segment;
    public int position;
    public int lateral;
    public int speed;
    /**
     * angles[1] sets the player's acceleration: one speed unit per ms for every 64 of it, and at
     * least one.
     */
    public int[] angles;
    /**
     * speeds[1] is the top speed that driving, spawning and the pursuer's catch test all go by.
     */
    public int[] speeds;
    public short[] stats;
    /**
     * params[5], when present, is how far apart laterally two cars may be and still touch; 250 is
     * used otherwise.
     */
    public short[] params;
    public int variantCount;
    public boolean automatic;
    public boolean isSpecial;
    public Renderer[] renderers;
    /**
     * Racer row this unit embodies, or -1; without a row, health falls back to energy.
     */
    public int slot = -1;
    public int state;
    public int target;
    public int flag;
    /**
     * Speed difference at the last contact, which sets its damage.
     */
    public int impactSpeed;
    /**
     * Milliseconds the pursuer has stayed close to a slow player without a break.
     */
    public int chaseTimer;
    /**
     * Traffic counts the time since it last dropped out; the hovering unit counts its time on the
     * track.
     */
    public int timer;
    public int targetSegment;
    public int distance;
    /**
     * The lateral offset that steer pulls other cars toward; track objects use it as a lane index
     * instead.
     */
    public int lane;
    public byte behaviour;
    public int spriteId;
    /**
     * Set to 1 by a nitro and cleared by setPosition.
     */
    public int cameraMode;
    /** Row of GameCanvas's per-row sprite tables that this unit draws from. */
    public int row = -1;
    /** Below 0 while a rival is behind the player; 0 once it is ahead. */
    public int finishOrder = -1;
    /** Energy of a unit without a racer row. */
    public int energy = 100;
    /** What the last steps moved or turned short of a whole unit, so that short steps add up. */
    public int travelCarry, steerCarry, curveCarry;

    public Unit(int type, int renderCount) {
        this.type = type;
        angles = new int[5];
        speeds = new int[5];
        renderers = new Renderer[renderCount];
        for (int i = 0; i < renderCount; i++) {
            renderers[i] = new Renderer();
        }
        spriteId = type;
    }

    // Race start: every racer row gets its energy back and a standing, and outside the duel the
    // two rivals take the last two rows of the grid, just ahead of the player; in the takedown
    // (mode 3) they take rows 0 and 1, row 0 being the target. The duel (mode 1) has no grid: its
    // one rival gets row 0 when it starts on lap 2.
    public static final void resetAll() {
        for (int r = 0; racerRows != null && r < racerRows.length; r++) {
            // The duel empties every row's energy; the other modes refill it from column 5.
            racerRows[r][4] = GameCanvas.raceSetup[2] == 1 ? 0 : racerRows[r][5];
            racerRows[r][6] = -1;
        }
        // In the duel the player has a rival to catch, and the distance alert tells how far ahead.
        GameCanvas.player.target = GameCanvas.raceSetup[2] == 1 ? 1 : 0;
        for (int k = 0; k < GameCanvas.rivals.length; k++) {
            Unit rival = GameCanvas.rivals[k];
            // All rivals are cleared first, so a rival given no row stays off the track.
            rival.active = false;
            rival.slot = -1;
            // With fewer racers than rivals, the extra rivals stay inactive.
            if (GameCanvas.raceSetup[2] != 1 && GameCanvas.racerCount > k) {
                // With 8 racers, rival 0 takes row 7 at 300 from the line and rival 1 takes row 6
                // at 800; in the takedown they take rows 0 and 1.
                rival.takeRow(GameCanvas.raceSetup[2] == 3 ? k : GameCanvas.racerCount - 1 - k, 0, 300 + 500 * k);
            }
        }
    }

    // Embodies racer row r, placed ahead of the point (segment, depth) by dist.
    public final void takeRow(int r, int segment, int dist) {
        slot = r;
        // A new racer counts as ahead until updateRival measures its gap.
        finishOrder = 0;
        state = 0;
        // A row taken mid-race starts at half its top speed rather than from rest.
        speed = speeds[1] / 2;
        // Rows share three lanes: row 7 takes 7 % 3 = 1, one laneSpacing from the first lane.
        lateral = lane = GameCanvas.firstLaneOffset + (r % 3) * GameCanvas.laneSpacing;
        // Depth is given as 0, so dist carries the whole offset from the start of the segment.
        placeNear(segment, 0, dist);
        active = true;
    }

    // All laps are driven: the race is over but for the cars braking to a stop.
    public static final boolean lapsDone() {
        // On a three-lap race it turns true when lapCount reaches 4.
        return GameCanvas.lapCount > GameCanvas.totalLaps;
    }

    /**
     * Puts the unit at rest in the middle of the road; resetPosition calls this and then moves the
     * unit to the first lane.
     */
    public final void setPosition(int segment, int position) {
        this.segment = segment;
        this.position = position;
        speed = 0;
        lateral = 0;
        state = 0;
        cameraMode = 0;
    }

    public final void resetPosition(int segment, int depth) {
        setPosition(segment, depth);
        lateral = GameCanvas.firstLaneOffset;
    }

    public final void bindSprites(int row) {
        this.row = row;
    }

    /**
     * Binds the sprite row and restarts the unit at rest with full energy; for track objects the
     * row also picks their signSpeeds entry, at row - 5.
     */
    public final void setType(int row) {
        bindSprites(row);
        speed = 0;
        state = 0;
        energy = 100;
    }

    /**
     * Drops the sprites and cached images; renderers, stats and params are null afterwards.
     */
    public final void release() {
        for (int i = 0; renderers != null && i < renderers.length; i++) {
            renderers[i].sprite = null;
            renderers[i].frameCache = null;
        }
        renderers = null;
        stats = null;
        params = null;
    }

    public final int health() {
        // A slot outside the table falls back as if there were no row.
        if (slot >= 0 && racerRows != null && slot < racerRows.length) {
            return racerRows[slot][4];
        }
        // Without a row the player always counts as alive with 1; other units use their own
        // energy.
        return type == 0 ? 1 : energy;
    }

    public final int getFinishOrder() {
        return finishOrder;
    }

    // Signed distance from a to b along the track, the shorter way round.
    public static final int distance(Unit a, Unit b) {
        int ring = GameCanvas.segmentCount * 1000;
        int d = (b.segment * 1000 + b.position) - (a.segment * 1000 + a.position);
        // With 100 segments the ring is 100000: a at 99/900 and b at 0/100 give 100 - 99900 =
        // -99800, wrapped to 200, so b is 200 ahead. Exactly half a ring stays positive.
        if (d > ring / 2) {
            d -= ring;
        } else if (d < -ring / 2) {
            d += ring;
        }
        return d;
    }

    /**
     * Moves speed toward goal without overshooting, up by rate per ms and down twice as fast:
     * speed 1000, goal 0, rate 4 over 10 ms gives 1000 - 80 = 920.
     */
    public final void accelerate(int goal, int rate, int elapsed) {
        if (speed < goal) {
            speed = Math.min(goal, speed + rate * elapsed);
        } else {
            speed = Math.max(goal, speed - rate * 2 * elapsed);
        }
    }

    // The keys drive the player: up accelerates, down brakes, a new fire press uses a nitro. Once
    // the race is over the car brakes to a stop by itself.
    public final void updatePlayer(int elapsed) {
        int keys = GameCanvas.currentKeys;
        // In the takedown the race can end before the laps are done, once raceFinished holds.
        boolean over = lapsDone()
                || GameCanvas.raceSetup[2] == 3 && GameCanvas.raceFinished();
        // ~previousKeys & keys keeps only the bits that are down now but were up last frame, so
        // holding fire spends one nitro. A nitro also needs no boost running, phase 45 and no
        // arrest.
        if ((~GameCanvas.previousKeys & keys & 0x1010) != 0 && !over && GameCanvas.nitroCount > 0
                && GameCanvas.boostTimer <= 0 && GameCanvas.gamePhase == 45 && !GameCanvas.busted) {
            GameCanvas.useNitro();
            cameraMode = 1;
        }
        // A boost raises the ceiling by a quarter: top speed 8000 becomes 10000.
        int top = GameCanvas.boostTimer > 0 ? speeds[1] * 5 / 4 : speeds[1];
        // A finished race, state 9 and an arrest all brake toward 0 at rate 12, whatever the keys.
        if (over || state == 9 || GameCanvas.busted) {
            accelerate(0, 12, elapsed);
        } else if ((keys & 0x8002) != 0) {
            // Braking takes 12 units per ms off the speed: from 7680 to 0 in 640 ms.
            speed = Math.max(0, speed - 12 * elapsed);
        } else if ((keys & 0x201) != 0 || GameCanvas.boostTimer > 0) {
            // A running boost accelerates the car even without the key held.
            accelerate(top, Math.max(1, angles[1] >> 6), elapsed);
        } else {
            // With no key held, the car coasts down by one unit per ms.
            speed = Math.max(0, speed - elapsed);
        }
        // Off the road the grass holds the car back.
        if (Math.abs(lateral) > GameCanvas.roadHalfWidth && speed > speeds[1] / 3) {
            speed -= 4 * elapsed;
        }
    }

    // A rival drives at its row's pace, and a wrecked one rolls to a stop. Left far behind by the
    // player, its racer counts as beaten (a wrecked one is out already) and the unit takes the next
    // racer ahead; the takedown's target (row 0) stays in the race.
    public final void updateRival(int elapsed) {
        if (!active) {
            return;
        }
        // A row pace of 0 or less falls back to 230/256, about nine tenths of top speed.
        int pace = racerRows[slot][0] > 0 ? racerRows[slot][0] : 230;
        // Pace 192 with top speed 8000 aims at 6000; a wrecked racer aims at 0 and slows at rate
        // 4.
        accelerate(health() > 0 ? speeds[1] * pace / 256 : 0, 4, elapsed);
        int gap = distance(GameCanvas.player, this);
        // gap runs from the player to this unit, so a positive gap means the rival is ahead.
        finishOrder = gap > 0 ? 0 : -1;
        // The swap happens once the rival is 1500 units, a segment and a half, behind the player;
        // the duel, the takedown's target and a finished race never swap.
        if (gap < -1500 && GameCanvas.raceSetup[2] != 1 && !(GameCanvas.raceSetup[2] == 3 && slot == 0) && !lapsDone()) {
            if (health() > 0) {
                racerRows[slot][6] = -2;
            }
            int next = -1;
            // The loop keeps the last row that is not beaten, not wrecked and not held by another
            // active rival, so the highest free row wins.
            for (int r = 0; r < GameCanvas.racerCount; r++) {
                boolean taken = false;
                for (int k = 0; k < GameCanvas.rivals.length; k++) {
                    taken |= GameCanvas.rivals[k].active && GameCanvas.rivals[k].slot == r && GameCanvas.rivals[k] != this;
                }
                if (racerRows[r][6] != -2 && racerRows[r][4] > 0 && !taken) {
                    next = r;
                }
            }
            // The unit is switched off first, so with no free row left it simply leaves the race.
            active = false;
            if (next >= 0) {
                // Passing depth 0 and player.position + 2500 as dist puts the new racer 2500 units
                // ahead of the player.
                takeRow(next, GameCanvas.player.segment, GameCanvas.player.position + 2500);
            }
        }
    }

    // The traffic car comes back ahead of the player on a lane some time after it is passed.
    public final void updateTraffic(int elapsed) {
        // timer keeps running while the car is on the track, but it restarts at 0 each time the
        // car drops out.
        timer += elapsed;
        // Only type 2 comes back; any other unit handled here only drops out.
        if (type == 2 && !active && timer > 4000 && !lapsDone()) {
            lane = GameCanvas.firstLaneOffset + GameCanvas.randomInt(0, 2) * GameCanvas.laneSpacing;
            lateral = lane;
            // 8000 units is eight segments ahead of the player.
            placeNear(GameCanvas.player.segment, GameCanvas.player.position, 8000);
            // Without a top speed it drives at 3840, which is 15 m/s.
            speed = speeds[1] > 0 ? speeds[1] : 3840;
            energy = 100;
            active = true;
        } else if (active && distance(GameCanvas.player, this) < -2000) {
            active = false;
            timer = 0;
        }
    }

    // The pursuing car closes in on the player's line and keeps a little way behind. Staying close
    // for two seconds while the player is slower than half its top speed, it catches the player.
    public final void updatePursuer(int elapsed) {
        if (active && health() > 0 && !lapsDone()) {
            int gap = distance(this, GameCanvas.player);
            // More than 600 behind, it aims 1280 (5 m/s) above the player's speed; nearer, it
            // matches the player's speed and so stays behind.
            accelerate(gap > 600 ? GameCanvas.player.speed + 1280 : GameCanvas.player.speed, 6, elapsed);
            // steer pulls this car toward lane, so it keeps following the player's line.
            lane = GameCanvas.player.lateral;
            // The gap counts either side; with a top speed of 8000, the player is slow below 4000.
            boolean close = Math.abs(gap) < 1000 && GameCanvas.player.speed < speeds[1] / 2;
            // Any frame that is not close restarts the count, so the two seconds must be unbroken.
            chaseTimer = close ? chaseTimer + elapsed : 0;
            if (chaseTimer > 2000) {
                arrest(0);
            }
        }
    }

    // Starts the arrest sequence: mode 0 lifts the view, mode 2 does not. The takedown has none.
    public static final void arrest(int mode) {
        // A call during an arrest changes nothing, so the first mode holds.
        if (!GameCanvas.busted && GameCanvas.raceSetup[2] != 3) {
            GameCanvas.busted = true;
            GameCanvas.bustedShown = false;
            GameCanvas.bustedTimer = 0;
            GameCanvas.bustedMode = (byte) mode;
        }
    }

    // The hovering unit keeps three segments ahead of the player for 15 seconds.
    public final void updateHoverUnit(int elapsed) {
        if (active) {
            timer += elapsed;
            // It is placed again every frame at 3000 ahead of the player, so its own speed never
            // matters.
            placeNear(GameCanvas.player.segment, GameCanvas.player.position, 3000);
            if (timer > 15000) {
                active = false;
            }
        }
    }

    // The roadblock stays where it was put until the player is past it.
    public final void updateRoadblock(int elapsed) {
        // It never moves here, and it is dropped once it is more than 2000 behind the player.
        if (active && distance(GameCanvas.player, this) < -2000) {
            active = false;
        }
    }

    // Once per frame for the track objects: a new one is put at its target segment ahead, moving
    // ones drive on, and those left behind are dropped.
    public final void update() {
        if (!active) {
            return;
        }
        // distance 0 marks an object not yet placed, and setting it to 1 keeps the placement to
        // the first update. Speed rounds to the nearest unit: 72 km/h gives (72 * 2560 + 18) / 36
        // = 5120, which is 20 m/s.
        if (distance == 0) {
            distance = 1;
            segment = targetSegment;
            position = 0;
            // Here lane is an index: lane 2 sits two laneSpacings from the first lane.
            lateral = GameCanvas.firstLaneOffset + lane * GameCanvas.laneSpacing;
            // Its kind's speed, stored in km/h as the cars' speeds are.
            speed = (GameCanvas.signSpeeds[row - 5] * 2560 + 18) / 36;
        }
        // It moves by the frame's shared delta, so it must run once per frame.
        move(GameCanvas.frameDelta);
        if (distance(GameCanvas.player, this) < -2000) {
            active = false;
        }
    }

    // Steers: the player by the keys, others toward their lane; curves push the player outward.
    public final void steer(int elapsed) {
        // The carry gathers ms times speed, with speed clamped to 1280..12800 (5 to 50 m/s); whole
        // units are spent below and the rest is kept.
        steerCarry += elapsed * Math.min(Math.max(speed, 1280), 12800);
        // Other cars turn at half the player's rate.
        int unit = type == 0 ? 2560 : 5120;
        // Player at speed 7680 over 20 ms: 153600 / 2560 gives 60 units of turn with nothing left
        // over, while another car gets 30.
        int rate = steerCarry / unit;
        steerCarry %= unit;
        if (type == 0) {
            if ((GameCanvas.currentKeys & 0x804) != 0) {
                lateral -= rate;
            }
            if ((GameCanvas.currentKeys & 0x2008) != 0) {
                lateral += rate;
            }
            // Curvature times whole m/s times ms is spent in steps of 4000: curve 5 at 30 m/s over
            // 20 ms adds 3000 and shifts nothing yet. Java's / and % keep the sign, so negative
            // curves work the same way in the other direction.
            curveCarry += GameCanvas.segmentCurves[segment] * (speed >> 8) * elapsed;
            lateral -= curveCarry / 4000;
            curveCarry %= 4000;
        } else {
            // Other cars close on their lane by at most rate, so they never overshoot it.
            lateral += Math.max(-rate, Math.min(rate, lane - lateral));
        }
        // Cars may run 300 units past the road's edge, but no further.
        int edge = GameCanvas.roadHalfWidth + 300;
        lateral = Math.max(-edge, Math.min(edge, lateral));
    }

    // Once the laps are done GameCanvas moves the player's car no more, and the others stand too.
    public final void move(int elapsed) {
        if (type != 0 && lapsDone()) {
            speed = 0;
            return;
        }
        // The carry keeps what a step falls short of a whole unit: at 14000 a 1 ms step moves 5
        // units and keeps 1200, so a thousand such steps add up to 5468, the same as one 1000 ms
        // step.
        travelCarry += speed * elapsed;
        position += travelCarry / 2560;
        travelCarry %= 2560;
        // The loop crosses every segment boundary even when a step is longer than a segment, and
        // the last segment wraps round to 0.
        while (position >= 1000) {
            position -= 1000;
            if (++segment >= GameCanvas.segmentCount) {
                segment = 0;
            }
        }
    }

    // Contact with the player: the car behind is slowed and put back out of contact, this unit
    // takes damage by the impact speed, the game books the collision (the car that runs into the
    // other first) and a wreck starts the slow-motion bar. The roadblock arrests the player.
    public final void updateAgainst(Unit other, int elapsed) {
        // A positive gap means this unit is ahead of other.
        int gap = distance(other, this);
        int width = params != null ? params[5] : 250;
        // Contact needs an active unit, no more than 300 apart along the track and no more than
        // width apart laterally.
        if (!active || Math.abs(gap) > 300 || Math.abs(lateral - other.lateral) > width) {
            return;
        }
        impactSpeed = Math.abs(speed - other.speed);
        // The car behind drops to three quarters of the slower speed (8000 against 6000 gives
        // 4500) and is set 320 behind, just out of the 300 contact range, so the contact does not
        // repeat next frame.
        Unit behind = gap > 0 ? other : this;
        Unit ahead = gap > 0 ? this : other;
        behind.speed = Math.min(behind.speed, ahead.speed) * 3 / 4;
        behind.placeNear(ahead.segment, ahead.position, -320);
        // The roadblock only arrests: it takes no damage and books no collision.
        if (type == 6) {
            arrest(2);
            return;
        }
        // Speeds 2000 apart cost 2000 / 100 + 5 = 25, and even a touch costs 5.
        int damage = impactSpeed / 100 + 5;
        if (slot >= 0 && racerRows != null && slot < racerRows.length) {
            racerRows[slot][4] -= damage;
        } else {
            energy -= damage;
        }
        GameCanvas.scoreCollision(behind, ahead);
        if (health() <= 0) {
            GameCanvas.startSlowMotion();
            // A wrecked rival stays active, so updateRival can roll it to a stop at goal 0; any
            // other wrecked unit leaves the track.
            active = type == 1;
        }
    }

    // Places the unit dist depth units ahead of (segment, depth) and puts it on the track.
    public final void spawn(int segment, int depth, int dist) {
        placeNear(segment, depth, dist);
        active = true;
    }

    /**
     * Jumps straight to top speed, with no acceleration.
     */
    public final void launch() {
        speed = speeds[1];
    }

    public final void placeNear(int segment, int depth, int dist) {
        int ring = GameCanvas.segmentCount * 1000;
        // The double modulo keeps negative sums in range: with 100 segments, segment 0 at depth
        // 100 with dist -2500 gives -2400, which wraps to 97600, segment 97 depth 600. Speed and
        // lateral are left as they were.
        int at = ((segment * 1000 + depth + dist) % ring + ring) % ring;
        this.segment = at / 1000;
        position = at % 1000;
    }

    // The pursuing car starts behind the player, the hovering unit ahead, and the roadblock is put
    // across the road further ahead each time. None comes once the laps are done.
    public static final void spawnPursuer() {
        Unit unit = GameCanvas.pursuer;
        if (!unit.active && !lapsDone()) {
            unit.energy = 100;
            unit.chaseTimer = 0;
            // It starts on the player's line at the player's speed, 2500 behind.
            unit.lateral = GameCanvas.player.lateral;
            unit.speed = GameCanvas.player.speed;
            unit.spawn(GameCanvas.player.segment, GameCanvas.player.position, -2500);
        }
    }

    public static final void spawnHoverUnit() {
        Unit unit = GameCanvas.hoverUnit;
        if (!unit.active && !lapsDone()) {
            unit.timer = 0;
            unit.spawn(GameCanvas.player.segment, GameCanvas.player.position, 3000);
        }
    }

    public static final void spawnRoadblock() {
        Unit unit = GameCanvas.roadblock;
        if (lapsDone()) {
            return;
        }
        // Unlike the others it is placed again even while active, 6000 ahead and across the middle
        // of the road.
        unit.lateral = 0;
        unit.speed = 0;
        unit.spawn(GameCanvas.player.segment, GameCanvas.player.position, 6000);
    }
}

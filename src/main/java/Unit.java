/**
 * A car or object in a race: the player (type 0), a racing rival (1), a roadside object (2), the
 * pursuing car (3), traffic (4), and the pursuer and background units (5, 6). Positions are a track
 * segment and a depth of 0..999 inside it; speeds are m/s with 8 fraction bits.
 */
public final class Unit {
    /** Per racer: [0] pace in 1/256, [1], [2] ms, [3], [4] energy (> 0 alive), [5] max energy, [6] standing. */
    public static int[][] engineData;

    public int type;
    public boolean active;
    public int segment;
    public int position;
    public int lateral;
    public int offset;
    public int speed;
    public int[] angles;
    public int[] speeds;
    public short[] stats;
    public short[] params;
    public int variantCount;
    public boolean automatic;
    public boolean isSpecial;
    public Renderer[] renderers;
    public int slot = -1;
    public int state;
    public int target;
    public int flag;
    public int range;
    public int chaseTimer;
    public int timer;
    public int targetSegment;
    public int distance;
    public int lane;
    public byte behaviour;
    public int spriteId;
    public int cameraMode;
    /** Row of GameCanvas's per-row sprite tables that this unit draws from. */
    public int row = -1;
    public int finishOrder = -1;

    public Unit(int type, int renderCount) {
        this.type = type;
        angles = new int[5];
        speeds = new int[5];
        renderers = new Renderer[renderCount];
        for (int i = 0; i < renderCount; i++) {
            renderers[i] = new Renderer();
        }
        spriteId = type + 1;
    }

    public static final void resetAll() {
        if (engineData != null) {
            for (int r = 0; r < engineData.length; r++) {
                engineData[r][4] = engineData[r][5];
                engineData[r][6] = engineData[r][4] > 0 ? r : -1;
            }
        }
    }

    public final void setPosition(int segment, int position) {
        this.segment = segment;
        this.position = position;
        speed = 0;
        lateral = 0;
        state = 0;
    }

    public final void bindSprites(int row) {
        this.row = row;
    }

    public final void setType(int row) {
        bindSprites(row);
        speed = 0;
        lateral = lane;
        position = 0;
        state = 0;
    }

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
        return slot >= 0 && engineData != null && slot < engineData.length ? engineData[slot][4] : (active || type == 0 ? 1 : 0);
    }

    public final int getFinishOrder() {
        return finishOrder;
    }

    // Distance from a to b along the track, in depth units, the shorter way round.
    public static final int distance(Unit a, Unit b) {
        int ring = GameCanvas.segmentCount * 1000;
        int d = (b.segment * 1000 + b.position) - (a.segment * 1000 + a.position);
        if (d > ring / 2) {
            d -= ring;
        } else if (d < -ring / 2) {
            d += ring;
        }
        return d;
    }

    public final void updatePlayer(int elapsed) {
        int keys = GameCanvas.currentKeys;
        if (state == 9 || health() <= 0) {
            speed -= Math.min(speed, elapsed * 20);
        } else if ((keys & 0x201) != 0) {
            speed += Math.max(1, angles[1]) * elapsed / 64;
        } else if ((keys & 0x8002) != 0) {
            speed -= Math.min(speed, elapsed * 12);
        } else {
            speed -= Math.min(speed, elapsed * 2);
        }
        speed = Math.min(speed, speeds[1]);
    }

    public final void updateRival(int elapsed) {
        if (active && health() > 0) {
            int pace = slot >= 0 && engineData != null ? engineData[slot][0] : 230;
            int goal = speeds[1] * pace / 256;
            speed += speed < goal ? Math.min(goal - speed, elapsed * 6) : -Math.min(speed - goal, elapsed * 6);
        }
    }

    public final void updateTraffic(int elapsed) {
        if (active) {
            timer += elapsed;
            speed = speeds[1] > 0 ? speeds[1] / 2 : 2560;
            if (segment == targetSegment) {
                active = false;
            }
        }
    }

    public final void updateLeader(int elapsed) {
        updateRival(elapsed);
    }

    public final void updateMarker(int elapsed) {
        updateTraffic(elapsed);
    }

    public final void updateHelper(int elapsed) {
        updateTraffic(elapsed);
    }

    public final void update() {
        if (active && Math.abs(distance(GameCanvas.player, this)) > 30000) {
            active = false;
        }
    }

    // Steers: the player by the keys, others back toward their lane; curves push outward.
    public final void steer(int elapsed) {
        int rate = elapsed * Math.min(speed, 12800) / 2560;
        if (type == 0) {
            if ((GameCanvas.currentKeys & 0x804) != 0) {
                lateral -= rate;
            }
            if ((GameCanvas.currentKeys & 0x2008) != 0) {
                lateral += rate;
            }
            lateral -= GameCanvas.segmentCurves[segment] * speed * elapsed / 256000;
        } else {
            lateral += Integer.signum(lane - lateral) * Math.min(Math.abs(lane - lateral), rate);
        }
        int edge = GameCanvas.roadHalfWidth > 0 ? GameCanvas.roadHalfWidth : 500;
        lateral = Math.max(-edge, Math.min(edge, lateral));
    }

    public final void move(int elapsed) {
        position += speed * elapsed / 2560;
        while (position >= 1000) {
            position -= 1000;
            segment++;
            if (segment >= GameCanvas.segmentCount) {
                segment = 0;
            }
        }
    }

    // Touching other: the one behind loses speed and both are reported to the game.
    public final void updateAgainst(Unit other, int elapsed) {
        int gap = distance(this, other);
        if (active && Math.abs(gap) < 300 && Math.abs(lateral - other.lateral) < 250) {
            range = Math.abs(speed - other.speed);
            Unit behind = gap > 0 ? this : other;
            Unit ahead = gap > 0 ? other : this;
            behind.speed = Math.min(behind.speed, ahead.speed) * 3 / 4;
            if (slot >= 0 && engineData != null && slot < engineData.length) {
                engineData[slot][4] -= range / 64 + 1;
            }
            GameCanvas.playCollisionSound(other, this);
        }
    }

    public final void spawn(int segment, int position, int ms) {
        this.segment = segment;
        this.position = position;
        timer = ms;
        active = true;
    }

    public final void launch() {
        speed = speeds[1];
        state = 0;
    }

    public final void placeNear(int segment, int depth, int dist) {
        int at = segment * 1000 + depth - dist;
        int ring = GameCanvas.segmentCount * 1000;
        at = (at % ring + ring) % ring;
        this.segment = at / 1000;
        position = at % 1000;
    }

    public final void resetPosition(int segment, int depth) {
        setPosition(segment, depth);
    }

    public static final void spawnLeft() {
        if (!GameCanvas.enemy.active) {
            GameCanvas.enemy.placeNear(GameCanvas.player.segment, GameCanvas.player.position, 3000);
            GameCanvas.enemy.active = true;
            GameCanvas.enemy.launch();
        }
    }

    public static final void spawnRight() {
        if (!GameCanvas.boss.active) {
            GameCanvas.boss.placeNear(GameCanvas.player.segment, GameCanvas.player.position, 3000);
            GameCanvas.boss.active = true;
            GameCanvas.boss.launch();
        }
    }

    public static final void spawnCenter() {
        if (!GameCanvas.background.active) {
            GameCanvas.background.placeNear(GameCanvas.player.segment, GameCanvas.player.position, 5000);
            GameCanvas.background.active = true;
            GameCanvas.background.launch();
        }
    }
}

// Actor: a room's player, people, threats, items, gates and areas, the camera, and the state the HUD reads.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {

    // Player speed: 2 px per tick in 8.8 fixed point.
    private static final int SPEED = 2 << 8;

    // Shots reach 120 px, the distance selectNearestTarget looks for targets. That search takes
    // 120 px itself, while isInFireLine wants less than its radius, so the fire line gets 121.
    private static final int RANGE = 121;

    // Text shown on the failure banner when the player's health runs out.
    private static final int DEATH_TEXT = 52;

    // Own bytes of a save entry (see writeState).
    private static final int STATE_SIZE = 82;

    public int x, y, prevX, prevY;

    public short id;

    public byte type;

    public int sheetIndex;

    public byte layer;

    public int flags;

    public int[] params = new int[16];

    public byte subType;

    public int state;

    public int action;

    public boolean motionApplied;

    public static Actor player, camera, targetActor, nearestTarget, quakeArea, tracked;

    public static Sprite[] sprites;

    public static Image backgroundImage;

    public static int targetIndex, targetMode, mode, facing, selectedId, offsetX, offsetY, holdX, holdY, levelTimer;

    public static int health = 100;

    public static int hurtTimer;

    // Event 81 sets the player's state to min(20, stateCount - 1).
    public static int stateCount = 21;

    public static boolean weakened, hideItems, alertActive, lockOn, cheatMode;

    public static int bubbleTimer, bubbleText, bubbleOffsetX, bubbleOffsetY, zoneCount;

    public static short[] zoneIds = new short[32];

    public static int[] zoneLeft = new int[32], zoneTop = new int[32], zoneRight = new int[32], zoneBottom = new int[32];

    // Direction 0 up, 1 down, 2 left, 3 right (the player keeps its own in the static facing).
    private int dir = 1;

    // Aframe of the animation in action, ticks spent on it, and the frameTick it last advanced.
    private int aframe, atime, animTick = -1;

    // A scene script holds the actor between events 22 and 23.
    private boolean bound;

    // Position at the last applyMotion, its frameTick, and whether a script was moving the actor.
    private int motionX, motionY, motionTick = -1;

    private boolean scripted;

    // Type 5 movement mode (5 = walk the path) and its path: n points of (x px, y px, wait ticks).
    private int behaviour, pathCount, pathIndex;

    private int[] path;

    // Ticks to wait: between path points, or between attacks.
    private int wait;

    public Actor() {
    }

    public Actor(byte type, int[] params, int sprite, int x, int y, int id) {
        this.type = type;
        // Records share one vars array, so the values are copied.
        System.arraycopy(params, 0, this.params, 0, Math.min(params.length, this.params.length));
        sheetIndex = sprite;
        this.x = prevX = x << 8;
        this.y = prevY = y << 8;
        this.id = (short) id;
        layer = 6;
        // Bit 1 means shown and targetable (hasFlag/isVisible); scripts may clear it.
        flags = 1;
        // -1 means no subtype, so the scene code's subType >= 3 test stays false.
        subType = -1;
        switch (type) {
            case 1:
                // Sprites and solids draw the frame in params[0] until a script picks an animation.
                action = -1;
                break;
            case 3:
                // The HUD progress bar reads tracked, so it is never left null.
                if (tracked == null) {
                    tracked = this;
                }
                break;
            case 6:
            case 8:
                // params[1] is health, 100 being full.
                if (this.params[1] <= 0) {
                    this.params[1] = 100;
                }
                break;
            case 70:
                action = this.params[1];
                break;
            case 80:
                // Gates choose their layer from params[1] (2, 6 or 7); variant 9 starts open.
                if (this.params[1] == 2 || this.params[1] == 7) {
                    layer = (byte) this.params[1];
                }
                state = this.params[0] == 9 ? 1 : 0;
                action = state;
                break;
        }
    }

    public void update() {
        // drawMapLayer also calls update() while painting; only the updateObjects pass runs logic.
        if (!GameCanvas.updatingObjects || type == 3) {
            return;
        }
        animate();
        if (type == 4 && params[7] > 0) {
            params[7]--;
        }
        if (type == 5 && params[8] > 0) {
            params[8]--;
        }
        if (bound) {
            return;
        }
        switch (type) {
            case 1:
                // Spawned effects carry a lifetime in params[1]; 0 lives forever.
                if (params[1] > 0 && --params[1] == 0) {
                    type = 0;
                }
                break;
            case 5:
                if (behaviour == 5) {
                    walkPath();
                }
                break;
            case 6:
            case 8:
                threaten();
                break;
            case 70:
                // Items: stepping on one gains slot params[0] (0 to 5).
                if (GameCanvas.playMode == 0 && GameCanvas.isInRange(this, player, 12)) {
                    if (params[0] >= 0 && params[0] < 6) {
                        GameCanvas.gainItem(params[0], true);
                    }
                    remove();
                }
                break;
            case 34:
                // Quake area: a screen shake hurts the player standing in it (checkQuake).
                if (contains(player.x, player.y)) {
                    quakeArea = this;
                } else if (quakeArea == this) {
                    quakeArea = null;
                }
                break;
            case 30:
            case 31:
            case 32:
                // Areas act when the player steps in, not while it stays inside.
                if (GameCanvas.playMode == 0 && contains(player.x, player.y) && !contains(player.prevX, player.prevY)) {
                    enter();
                }
                break;
        }
    }

    // The player's update: keys, walls, talking, aiming and firing.
    public void updatePlayer() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (bubbleTimer > 0) {
            bubbleTimer--;
        }
        weakened = health < 30;
        if (bound || GameCanvas.playMode != 0) {
            targetActor = null;
            animate();
            return;
        }
        int keys = GameCanvas.heldKeys;
        int dx = 0, dy = 0, d = facing;
        if ((keys & 0x404) != 0) {
            dy = -SPEED;
            d = 0;
        } else if ((keys & 0x900) != 0) {
            dy = SPEED;
            d = 1;
        }
        if ((keys & 0x1010) != 0) {
            dx = -SPEED;
            d = 2;
        } else if ((keys & 0x2040) != 0) {
            dx = SPEED;
            d = 3;
        }
        step(dx, dy);
        face(d, x != prevX || y != prevY);
        // Floating text (event -8) rises around the player.
        GameCanvas.particleOriginX = x;
        GameCanvas.particleOriginY = y;
        GameCanvas.selectNearestTarget();
        targetActor = nearestTarget;
        // The alternate marker shows that a shot would hit.
        targetMode = targetActor != null && GameCanvas.isInFireLine(this, targetActor, facing, RANGE) ? 6 : 0;
        if ((GameCanvas.pressedKeys & 0x4020) != 0 && !talk()) {
            fire();
        }
        animate();
    }

    // Scripts tick the actors they hold and their own sprites.
    public void tick() {
        animate();
    }

    // Scripts move actors directly and clear motionApplied; the move made since the last tick shows here: the actor
    // faces the way it went and walks, and stands again once the script stops moving it. Once a tick.
    public void applyMotion() {
        if (motionTick == GameCanvas.frameTick) {
            return;
        }
        int dx = x - motionX, dy = y - motionY;
        // The first call only takes the position.
        boolean moved = !motionApplied && motionTick >= 0 && (dx != 0 || dy != 0);
        motionTick = GameCanvas.frameTick;
        motionX = x;
        motionY = y;
        if (moved) {
            scripted = true;
            face(Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1), true);
        } else if (scripted) {
            scripted = false;
            face(dir, false);
        }
        motionApplied = true;
    }

    // One alerted threat of the icon group alerts the others.
    public static void spreadAlert() {
        alertActive = false;
        for (int i = 0; i < GameCanvas.chaserCount; i++) {
            if (GameCanvas.chaserActors[i].hostile() && GameCanvas.chaserActors[i].state == 1) {
                alertActive = true;
            }
        }
        for (int i = 0; alertActive && i < GameCanvas.chaserCount; i++) {
            if (GameCanvas.chaserActors[i].hostile() && GameCanvas.chaserActors[i].state == 0) {
                GameCanvas.chaserActors[i].state = 1;
            }
        }
    }

    public void setAction(int a) {
        action = a;
        aframe = 0;
        atime = 0;
    }

    public void setPose(int a) {
        setAction(a);
    }

    public void setFrame(int a) {
        setAction(a);
    }

    public void setPhase(int a) {
        state = a;
    }

    public void setBehaviour(int a) {
        behaviour = a;
    }

    public void setState(int a) {
        state = a;
    }

    public void setPath(short n, int[] p) {
        path = new int[n * 3];
        System.arraycopy(p, 0, path, 0, n * 3);
        pathCount = n;
        pathIndex = 0;
    }

    public void postLoad() {
        if (type == 80) {
            refresh();
        }
        if (type == 5 && params[0] == 15) {
            tracked = this;
        }
    }

    public void refresh() {
        if (this == player) {
            // Nothing else turns the camera's follow mode on.
            GameCanvas.cameraEnabled = true;
            if (health <= 0) {
                health = 100;
            }
            face(facing, false);
        } else if (type == 80) {
            // A closed gate blocks its tile (type 3), an open one is floor.
            GameCanvas.setTileType(getTile(), state == 1 ? 0 : 3);
        } else if (type == 89) {
            setAction((flags & 0x40000) != 0 ? 1 : 0);
            GameCanvas.drawActorById(id);
        }
    }

    public void syncPosition() {
        prevX = x;
        prevY = y;
    }

    public void reset() {
        stop();
    }

    public void stop() {
        face(this == player ? facing : dir, false);
    }

    public void activate() {
        state = 1;
    }

    public void hurt(int d) {
        if (this == player) {
            if (cheatMode || health <= 0) {
                return;
            }
            health -= d;
            hurtTimer = 6;
            if (health <= 0) {
                health = 0;
                GameCanvas.showRetryScreen(DEATH_TEXT);
            }
            return;
        }
        params[1] -= d;
        if (state == 0) {
            state = 1;
        }
        spawn(x, y);
        if (params[1] <= 0) {
            remove();
        }
    }

    public static boolean checkQuake() {
        return quakeArea != null && quakeArea.contains(player.x, player.y);
    }

    public void handleEvent(int code, int a, int b) {
        switch (code) {
            case 20:
            case 21:
                // From zones: gates open (20) and close (21); type 89 turns on (20) and off (21).
                if (type == 80) {
                    state = code == 20 ? 1 : 0;
                    setAction(state);
                    refresh();
                } else if (type == 89) {
                    flags = code == 20 ? flags & ~0x40000 : flags | 0x40000;
                    refresh();
                }
                break;
            case 22:
                bound = true;
                stop();
                break;
            case 23:
                bound = false;
                break;
            case 40:
                // Script op 103: say text a for b ticks in a bubble.
                if (this == player) {
                    bubbleText = a;
                    bubbleTimer = b;
                    bubbleOffsetY = -40;
                } else if (type == 4) {
                    params[6] = a;
                    params[7] = b;
                } else if (type == 5) {
                    params[7] = a;
                    params[8] = b;
                }
                break;
        }
    }

    public int[] getBounds() {
        int[] b = new int[4];
        Sprite s = sheet();
        if (type >= 30 && type <= 44 || s == null) {
            // Areas span params[0] x params[1] px from their top-left corner.
            b[0] = x;
            b[1] = y;
            b[2] = x + (params[0] << 8);
            b[3] = y + (params[1] << 8);
            return b;
        }
        s.getFrameBounds(b, frame(), x >> 8, y >> 8, 0);
        if (b[2] < b[0]) {
            // An empty frame still gets a 16 px box above its foot point.
            b[0] = (x >> 8) - 8;
            b[1] = (y >> 8) - 16;
            b[2] = (x >> 8) + 8;
            b[3] = y >> 8;
        }
        for (int i = 0; i < 4; i++) {
            b[i] <<= 8;
        }
        return b;
    }

    public int getTile() {
        return GameCanvas.tileIndexAt(x, y);
    }

    public static boolean sameTile(int a, int b) {
        return a == b;
    }

    public boolean hasFlag(int f) {
        return (flags & f) != 0;
    }

    public boolean isVisible(int f) {
        return (flags & f) != 0;
    }

    public int findSlotFor(Actor a) {
        for (int i = 0; a != null && i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actorList[i] == a) {
                return i;
            }
        }
        return -1;
    }

    public void draw(Graphics g) {
        Sprite s = sheet();
        // A removed actor stays listed until the next updateObjects.
        if (s == null || type == 0) {
            return;
        }
        int sx = screenX(x), sy = screenY(y);
        if (type == 70) {
            // Items glint with the bonus palette that loadRoomStep builds for sheet 8.
            s.setPalette(GameCanvas.frameTick / 4 % 2);
        }
        if (s.getFrameCount(action) > 0) {
            s.drawAnimation(g, action, aframe, sx, sy, 0);
        } else {
            s.drawFrame(g, frame(), sx, sy, 0);
        }
        if (type == 70) {
            s.setPalette(0);
        }
    }

    // Draws into the map buffer (drawActorById): x, y locate the map origin, so the actor adds its own position.
    public void drawFrame(Graphics g, int f, int x, int y, int fl) {
        Sprite s = sheet();
        if (s != null) {
            s.drawFrame(g, f, x + (this.x >> 8), y + (this.y >> 8), fl);
        }
    }

    public void drawShadow(Graphics g) {
        g.setColor(0x202020);
        g.fillArc(screenX(x) - 8, screenY(y) - 3, 16, 6, 0, 360);
    }

    // A speech bubble with text id `text`, dx/dy from the foot point.
    public void drawBubble(Graphics g, int text, int dx, int dy) {
        byte[] t = GameCanvas.getText(text);
        Sprite f = GameCanvas.smallFont;
        if (t == null || f == null) {
            return;
        }
        short[] lines = f.wrapText(t, 100);
        int w = 0;
        for (int k = 0; k < lines[0]; k++) {
            w = Math.max(w, lines[2 + 2 * k]);
        }
        int h = lines[0] * (Sprite.lineHeight() + f.lineSpacing);
        int bx = screenX(x) + dx, by = screenY(y) + dy;
        g.setColor(0);
        g.fillRect(bx - w / 2 - 3, by - h - 3, w + 6, h + 4);
        g.setColor(0xFFFFFF);
        g.drawRect(bx - w / 2 - 3, by - h - 3, w + 6, h + 4);
        f.setPalette(0);
        f.drawTextBlock(g, t, lines, bx, by - 1, 0, -1, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // Talk indicator over a person: sheet 6 anim 1, the prompt drawProp uses, unless told another.
    public void drawIndicator(Graphics g, int anim) {
        drawAboveHead(g, 6, anim < 0 ? 1 : anim);
    }

    // The current speaker: anim 0 of the given sheet.
    public void drawSpeakerMarker(Graphics g, int sheet) {
        drawAboveHead(g, sheet, 0);
    }

    // Target marker: corner brackets; alt (in the fire line) adds a cross.
    public static void drawMarker(Graphics g, int x, int y, int rgb, boolean alt) {
        g.setColor(rgb);
        for (int i = 0; i < 4; i++) {
            int cx = (i & 1) == 0 ? -10 : 10, cy = (i & 2) == 0 ? -10 : 10;
            g.drawLine(x + cx, y + cy, x + cx - cx / 2, y + cy);
            g.drawLine(x + cx, y + cy, x + cx, y + cy - cy / 2);
        }
        if (alt) {
            g.drawLine(x - 3, y, x + 3, y);
            g.drawLine(x, y - 3, x, y + 3);
        }
    }

    // Whole entry: [id s16][type u8] then own bytes [len u8][x][y][flags] s32, [state][action] s16, [subType u8], 16 x s32 params.
    public int writeState(byte[] b, int off) {
        int p = GameCanvas.writeShort(b, off, id);
        b[p++] = type;
        b[p++] = (byte) STATE_SIZE;
        p = GameCanvas.writeInt(b, p, x);
        p = GameCanvas.writeInt(b, p, y);
        p = GameCanvas.writeInt(b, p, flags);
        p = GameCanvas.writeShort(b, p, (short) state);
        p = GameCanvas.writeShort(b, p, (short) action);
        b[p++] = subType;
        for (int i = 0; i < 16; i++) {
            p = GameCanvas.writeInt(b, p, params[i]);
        }
        return p - off;
    }

    // Reads the own bytes; their leading length lets any entry be skipped.
    public int readState(byte[] d, int off) {
        int n = d[off] & 255;
        if (n == STATE_SIZE) {
            x = prevX = GameCanvas.readInt(d, off + 1);
            y = prevY = GameCanvas.readInt(d, off + 5);
            flags = GameCanvas.readInt(d, off + 9);
            state = GameCanvas.readShort(d, off + 13);
            setAction(GameCanvas.readShort(d, off + 15));
            subType = d[off + 17];
            for (int i = 0; i < 16; i++) {
                params[i] = GameCanvas.readInt(d, off + 18 + 4 * i);
            }
        }
        return n;
    }

    private Sprite sheet() {
        return sprites != null && sheetIndex >= 0 && sheetIndex < sprites.length ? sprites[sheetIndex] : null;
    }

    private static int screenX(int wx) {
        return (camera.x + wx >> 8) + GameCanvas.viewX;
    }

    private static int screenY(int wy) {
        return (camera.y + wy >> 8) + GameCanvas.viewY;
    }

    // Frame on screen: the aframe's frame, else the frame named by action (params[0] for sprites).
    private int frame() {
        Sprite s = sheet();
        if (s != null && s.getFrameCount(action) > aframe) {
            return s.animData[(s.animStart[action] + aframe) * 5];
        }
        return action >= 0 ? action : params[0];
    }

    // Once per tick: scripts and updateObjects may both tick one actor.
    private void animate() {
        Sprite s = sheet();
        int n = s == null ? 0 : s.getFrameCount(action);
        if (n == 0 || animTick == GameCanvas.frameTick) {
            return;
        }
        animTick = GameCanvas.frameTick;
        if (aframe >= n) {
            aframe = 0;
        }
        if (++atime >= s.animData[(s.animStart[action] + aframe) * 5 + 1]) {
            atime = 0;
            aframe = (aframe + 1) % n;
        }
    }

    // Walkers use anim d to stand and 4 + d to walk; other actions (script poses) are kept while standing.
    private void face(int d, boolean walking) {
        dir = d;
        if (this == player) {
            facing = d;
        }
        int a = walking ? 4 + d : d;
        Sprite s = sheet();
        // Sheets with fewer animations fall back to the standing one, then to anim 0.
        if (s != null && s.getFrameCount(a) == 0) {
            a = s.getFrameCount(d) > 0 ? d : 0;
        }
        if (walking ? action != a : action >= 0 && action < 8 && action != a) {
            setAction(a);
        }
    }

    // The foot box (10 x 6 px above the foot point) hits a blocking tile: types 3, 4, 5 or off the map.
    private static boolean blocked(int px, int py) {
        for (int i = 0; i < 4; i++) {
            int cx = px + ((i & 1) == 0 ? -5 << 8 : 4 << 8), cy = py - ((i & 2) == 0 ? 6 << 8 : 1 << 8);
            if (GameCanvas.isBlockedAt(cx, cy) || GameCanvas.tileTypeAt(cx, cy) < 0) {
                return true;
            }
        }
        return false;
    }

    // Moves each axis on its own so actors slide along walls; one placed inside a wall may walk out.
    private boolean step(int dx, int dy) {
        boolean stuck = blocked(x, y);
        int ox = x, oy = y;
        if (dx != 0 && (stuck || !blocked(x + dx, y))) {
            x += dx;
        }
        if (dy != 0 && (stuck || !blocked(x, y + dy))) {
            y += dy;
        }
        return x != ox || y != oy;
    }

    // Select beside a person (32 x 24 px, as the prompt in drawProp) starts their dialogue.
    private boolean talk() {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actorList[i];
            if (a != null && (a.type == 4 || a.type == 5) && Math.abs(a.x - x) < 32 << 8 && Math.abs(a.y - y) < 24 << 8 && GameCanvas.canTalkTo(a)) {
                face(GameCanvas.directionBetween(this, a), false);
                if (!a.bound) {
                    a.face(GameCanvas.directionBetween(a, this), false);
                }
                GameCanvas.startTalk(a);
                return true;
            }
        }
        return false;
    }

    // Fires the selected item (slots 1 to 3; slot 3 is spent per shot) at the target if it is in line.
    private void fire() {
        int s = GameCanvas.selectedSlot;
        Actor t = targetActor;
        if (t == null || s < 1 || s > 3 || GameCanvas.itemCounts[s] <= 0) {
            return;
        }
        if (s == 3) {
            GameCanvas.consumeSlot(3, 1);
        }
        if (GameCanvas.isInFireLine(this, t, facing, RANGE) && GameCanvas.hasClearPath(this, t, true)) {
            t.hurt(25);
        }
    }

    // Types 6 and 8: notice the player, face and (type 6) chase it, and hit it when it is in line
    // (params[3] damage a hit, 10 if 0).
    private void threaten() {
        if (!hostile()) {
            return;
        }
        if (state == 0 && GameCanvas.isNearby(this, player, 100) && GameCanvas.hasClearPath(this, player, false)) {
            state = 1;
        } else if (state == 1 && !GameCanvas.isNearby(this, player, 160)) {
            state = 0;
        }
        if (state != 1) {
            return;
        }
        int d = GameCanvas.directionBetween(this, player);
        boolean walking = false;
        if (type == 6 && !GameCanvas.isInRange(this, player, 20)) {
            walking = step(d == 2 ? -256 : d == 3 ? 256 : 0, d == 0 ? -256 : d == 1 ? 256 : 0);
        }
        face(d, walking);
        if (--wait <= 0) {
            wait = 20;
            if (GameCanvas.isInFireLine(this, player, d, 80) && GameCanvas.hasClearPath(this, player, true)) {
                player.hurt(params[3] > 0 ? params[3] : 10);
            }
        }
    }

    // Live threats: type 6 except variants 13 and 15, type 8 variants 0 to 3 (as isThreatening), shown, not released (state 2).
    private boolean hostile() {
        return (type == 6 ? params[0] != 13 && params[0] != 15 : type == 8 && params[0] <= 3) && state < 2 && hasFlag(1);
    }

    // Type 5 behaviour 5: walk the path at 1 px per tick, wait at each point, loop.
    private void walkPath() {
        if (wait > 0) {
            wait--;
            return;
        }
        int i = pathIndex * 3;
        int dx = Math.max(-256, Math.min(256, (path[i] << 8) - x));
        int dy = Math.max(-256, Math.min(256, (path[i + 1] << 8) - y));
        if (dx == 0 && dy == 0) {
            wait = path[i + 2];
            pathIndex = (pathIndex + 1) % pathCount;
            face(dir, false);
            return;
        }
        x += dx;
        y += dy;
        face(dx != 0 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1), true);
    }

    // The player stepped into area type 30 (scene and objective), 31 (exit) or 32 (checkpoint).
    private void enter() {
        // Reaching this area completes kind-3 objectives that point at it.
        for (int i = 0; i < GameCanvas.objectiveCount; i++) {
            if (GameCanvas.objectiveStates[i] == 1 && GameCanvas.objectiveKinds[i] == 3 && GameCanvas.objectiveRooms[i] == GameCanvas.currentRoom && GameCanvas.objectiveTargetIds[i] == id) {
                GameCanvas.completeObjective(i);
            }
        }
        if (type == 31) {
            GameCanvas.resetScripts();
            GameCanvas.enterRoom(params[2], params[3], params[4], params[5]);
            return;
        }
        // Scenes, objectives and checkpoints act once; state is saved.
        if (state != 0) {
            return;
        }
        state = 1;
        if (type == 32) {
            GameCanvas.dispatchEvent(200, -1, -1);
            return;
        }
        if (params[4] != 0) {
            GameCanvas.addObjective((byte) params[3], (byte) params[4], (short) getTile(), (byte) GameCanvas.currentRoom, (short) params[5], (byte) 0, (short) 0);
        }
        // A scene of only passive objects runs beside play; others take over as a cutscene.
        if (GameCanvas.isPassiveScene(params[2])) {
            GameCanvas.activateSceneById(params[2], false);
        } else {
            GameCanvas.startSceneById(params[2]);
        }
    }

    private boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + (params[0] << 8) && py < y + (params[1] << 8);
    }

    private void remove() {
        type = 0;
        GameCanvas.onActorRemoved(this);
        if (targetActor == this) {
            targetActor = null;
        }
    }

    // A short hit effect: sheet 6 anim 2 (frame 2 if the anim is missing) for 8 ticks.
    private static void spawn(int wx, int wy) {
        Actor e = new Actor((byte) 1, new int[] {2, 8}, 6, wx >> 8, wy >> 8, -1);
        e.setAction(2);
        GameCanvas.addObject(e);
    }

    private void drawAboveHead(Graphics g, int sheet, int anim) {
        Sprite s = sprites[sheet];
        int n = s == null ? 0 : s.getFrameCount(anim);
        if (n > 0) {
            s.drawAnimation(g, anim, GameCanvas.frameTick / 4 % n, screenX(x), screenY(getBounds()[1]) - 4, 0);
        }
    }
}

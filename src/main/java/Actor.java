import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public class Actor {
    public int x, y, prevX, prevY; public short id; public byte type; public int category; public byte layer; public int flags; public int[] params = new int[16];
    public byte subType; public int state; public int action; public boolean needsSync;
    public static Actor player, camera, targetActor, nearestTarget, quakeTarget, tracked; public static Sprite[] sprites; public static Image backgroundImage;
    public static int targetIndex, targetMode, health, hurtTimer, mode, facing, stateCount, selectedId, offsetX, offsetY, holdX, holdY, levelTimer;
    public static boolean weakened, hideItems, alertActive, lockOn, cheatMode;
    public static int overlayTimer, overlayAnim, overlayOffsetX, overlayOffsetY, zoneCount;
    public static short[] zoneIds = new short[32]; public static int[] zoneLeft = new int[32], zoneTop = new int[32], zoneRight = new int[32], zoneBottom = new int[32];
    public Actor() {}
    public Actor(byte type, int[] params, int sprite, int x, int y, int id) {}
    public void update() {} public void move() {} public void tick() {} public void applyMotion() {} public static void updateIcons() {}
    public void setAction(int a) {} public void setPose(int a) {} public void setFrame(int a) {} public void setPhase(int a) {} public void setBehaviour(int a) {} public void setState(int a) {}
    public void setPath(short n, int[] p) {} public void postLoad() {} public void refresh() {} public void syncPosition() {} public void reset() {} public void stop() {} public void activate() {}
    public void hurt(int d) {} public void drawFrame(Graphics g, int f, int x, int y, int fl) {} public static boolean checkQuake() { return false; }
    public void handleEvent(int c, int a, int b) {}
    public int[] getBounds() { return new int[4]; } public int getTile() { return 0; } public static boolean sameTile(int a, int b) { return a == b; }
    public boolean hasFlag(int f) { return false; } public boolean isVisible(int f) { return true; } public int findSlotFor(Actor a) { return -1; }
    public void draw(Graphics g) {} public void drawShadow(Graphics g) {} public void drawOverlay(Graphics g, int a, int dx, int dy) {} public void drawIndicator(Graphics g, int a) {} public void paintMarked(Graphics g, int a) {}
    public static void drawMarker(Graphics g, int x, int y, int rgb, boolean alt) {}
    public int writeState(byte[] b, int off) { return 3; } public int readState(byte[] d, int off) { return 0; }
}

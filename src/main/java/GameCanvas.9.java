import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{    
    public static final byte[] emptyBytes = new byte[0];    
    public static final byte[] pairTable = { 
        (byte)6, (byte)1, 
        (byte)7, (byte)1, 
        (byte)8, (byte)1, 
        (byte)10, (byte)1, 
        (byte)9, (byte)1, 
        (byte)11, (byte)2, 
        (byte)13, (byte)2, 
        (byte)14, (byte)2, 
        (byte)12, (byte)3, 
        (byte)15, (byte)1, 
        (byte)16, (byte)3,         
        (byte)17, (byte)3, 
        (byte)5, (byte)2, 
        (byte)0, (byte)1, 
        (byte)2, (byte)3, 
        (byte)3, (byte)4, 
        (byte)4, (byte)2,         
        (byte)1, (byte)3 
    };    
    public static int redrawFlags;    
    public static int dirty;    
    public static Sprite[] sprites;    
    public static Sprite dialogPanel;    
    public static Sprite smallFont;    
    public static int counter;    
    private static String versionKey = "MIDlet-Version";    
    private static String lostText = "Lost";    
    public static String loadingText;
    public static boolean blinkOn;    
    public static int currentLevel = -1;    
    public static boolean paused = false;    
    public static boolean running = true;    
    public static boolean paused2 = false;    
    public static boolean active = false;    
    public static Image backBuffer;    
    public static Graphics screenGraphics;    
    public static int frameTick;    
    public static int stage;    
    public static int gameState2;    
    public static int[] introScript = {
        38, 1,
        131074, 69,
        3, 9, 
        4, 5, 
        38, 35
    };
    public static int[] menuItemsC = {
        3, 6, 
        8, 34, 
        35
    }; 
    public static int[] keyCodes = {
        38, 20, 
        30, 6, 
        9, 0, 
        5, 34, 
        35
    };    
    public static int[] currentMenu;    
    public static int counter2;    
    public static byte currentMode = 0;    
    public static int lastState;    
    public static int cellSize;    
    public static long startTime;    
    public static Image logoImage;    
    public static Image backgroundImage = null;    
    public static int cycle;    
    public static int count;    
    public static short[] extras;    
    public static int cameraX;    
    public static int cameraY;    
    public static byte[][] levelBlobs;    
    public static int keys;    
    public static short[] enemyXs;    
    public static Actor[] actors;    
    public static Actor[] actors2;    
    public static int hudSlot;    
    public static short currentTarget;    
    public static int playerX;    
    public static int playerY;    
    public static int pauseCount;    
    public static int comboCount;    
    public static int actionCooldown;    
    public static int bulletTotal;    
    public static int dragDistance;    
    public static Actor activeEntity;    
    public static byte cameraMode;    
    public static int inputX;    
    public static int inputY;    
    public static int pendingAction;    
    public static int introTimer2;    
    public static int difficulty;    
    public static Actor player;    
    public static Actor camera;    
    public static int hudOffset;    
    public static int clipX2;    
    public static int clipY2;    
    public static int clipH;    
    public static Actor buttonEntity;    
    public static byte[] dialogTextC;    
    public static boolean needsReload;    
    public static int savedX;    
    public static int savedY;    
    public static int entryDirection;    
    public static boolean flashOn;
    public static boolean resumePending;
    public static boolean blinkOn2;
    public static boolean blinkPhase;    
    public static int bestIndex;    
    public static int keyReleased;    
    public static int[] sortKeys;    
    public static Actor[] actorList;    
    public static int actorCount;    
    public static Actor[] bulletActors;    
    public static int effectCount;    
    public static int bulletIndex;    
    public static Actor[] deferredObjects;    
    public static Actor[] allObjects;    
    public static Actor[] iconActors;    
    public static int iconCount;    
    public static Actor[] enemyObjects;    
    public static int enemyCount;    
    public static Actor[] hudActors;    
    public static int hudCount;    
    public static Actor[] doorActors;    
    public static int doorCount;    
    public static Actor[] hazardList;    
    public static byte[] hazardStates;    
    public static int hazardCount;    
    public static boolean sceneSorting;    
    public static int[] drawOrder;    
    public static int wallCount;    
    public static short[] eventY;    
    public static Actor[] extraSprites;    
    public static int[] cellCounts;    
    public static short[][] cellLists;    
    public static short[] overlayTiles;    
    public static byte[] frameBufA;    
    public static byte[] frameBufB;    
    public static byte[] frameBufC;    
    public static byte[] frameBufD;    
    public static byte difficultyByte;    
    public static int keyState;     

    private static void initLevel2()
    {
        resetInput(4);
        clipY2     = 27;
        clipH      = 246;
        Actor.backgroundImage = null;
        Actor.targetActor = null;
        hudOffset  = 0;
        sceneSorting  = false;
        currentTarget  = -1;
        iconCount   = 0;
        enemyCount = 0;
        hudCount    = 0;
        Actor.alertActive = false;
        Actor.levelTimer  = 0;
        buttonEntity = null;
        
        int[] vars     = new int[14];
        int[] records  = new int[60];
        int  offset  = 0;        
        clearActors();
        Actor.zoneCount = 0;
        
        // each record: field count, type, id, x, y, parameters, then path points (three values each)
        while(offset < dialogTextC.length)
        {
            int namelen = dialogTextC[offset++] & 0xFF;
            // Each field is a little-endian 16-bit value, sign-extended by the short cast, so
            // bytes FF FF read as -1.
            short type = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));
            short id = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));
            short x = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));
            short y = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));            
            int k = 0;
            // The field count includes type, id, x and y, so namelen - 4 parameters follow. vars
            // holds 14, so a record may carry at most 18 fields.
            while (k < namelen - 4)
            {
                vars[k] = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));
                k++;
            }
            // Zero the rest so parameters from the previous record do not leak into this one.
            while(k < 14)
                vars[k++] = 0;            
            short reclen = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));

            // reclen points of three values each. records holds 60 values, so at most 20 points
            // fit. A negative reclen reads no points.
            for (int j = 0; j < reclen * 3; j++)
            {
                records[j] = (short)((dialogTextC[offset++] & 0xFF) + ((dialogTextC[offset++] & 0xFF) << 8));
            }           

            // Types with no case are skipped. Their bytes are already consumed, so parsing stays
            // aligned.
            switch (type)
            {      
                case 0:
                    if (vars[2] >= 0)
                    {
                        addEvent(vars[0], vars[1], vars[2], x, y);
                    }
                    break;
                case 1:
                    addSolid(x, y, id, vars);
                    break;
                case 2:
                    addObject(new Actor((byte)50, vars, 16, x, y, id));
                    break;
                case 3:
                    insertObject(new Actor((byte)51, vars, 15, x, y, id), (byte)2);
                    break;
                case 4:
                    insertObject(new Actor((byte)52, vars, 13, x, y, id), (byte)7);
                    break;
                case 5:
                    insertObject(new Actor((byte)55, vars, 27, x, y, id), (byte)2);
                    break;                
                case 7:
                    addObject(new Actor((byte)4, vars, 24, x, y, id));
                    break;                
                case 9:
                    addEffect(new Actor((byte)41, vars, -1, x, y, id));
                    break;
                case 10:
                    addEffect(new Actor((byte)30, vars, -1, x, y, id));
                    break;
                case 11:
                    addEffect(new Actor((byte)31, vars, -1, x, y, id));
                    break;
                case 12:
                    addEffect(new Actor((byte)32, vars, -1, x, y, id));
                    break;    
                case 13:
                    Actor actor = new Actor((byte)33, vars, 6, x, y, id);
                    // The last type 13 or 14 record decides buttonEntity.
                    buttonEntity = actor;
                    addEffect(actor);
                    break;
                case 14:
                    actor = new Actor((byte)34, vars, -1, x, y, id);
                    buttonEntity = actor;
                    addEffect(actor);
                    break;
                case 15:
                    addEffect(new Actor((byte)35, vars, -1, x, y, id));
                    break;
                case 16:
                    addEffect(new Actor((byte)36, vars, -1, x, y, id));
                    break;
                case 17:
                    addEffect(new Actor((byte)37, vars, -1, x, y, id));
                    break;                
                case 18:
                    addEffect(new Actor((byte)38, vars, -1, x, y, id));
                    break;                
                case 19:
                    addEffect(new Actor((byte)39, vars, -1, x, y, id));
                    break;                                    
                case 20:
                    // Positions are fixed point with 8 fractional bits, so an x of 100 becomes
                    // 25600. The shared player actor is reused rather than created.
                    player.x = x << 8;
                    player.y = y << 8;
                    player.subtype  = 0;
                    Actor.playerDirection  = vars[0];
                    player.setAction(0);
                    player.id = id;
                    addObject(player);
                    player.syncPosition();
                    centerCameraOn(player);
                    break;                                    
                case 21:
                    actor = new Actor((byte)4, vars, 0, x, y, id);
                    // subtype is set only for values up to 21. vars[1] of 10 puts the actor on
                    // layer 2 instead of 6.
                    if (vars[0] <= 21)
                    {
                        actor.subtype = (byte)vars[0];
                    }
                    int d = 6;
                    if (vars[1] == 10) d = 2;
                    insertObject(actor, (byte)d);
                    break;
                case 22:
                    actor = new Actor((byte)5, vars, 0, x, y, id);
                    // A path is set only when points exist. Behaviour 5 needs more than one point,
                    // while no points gives behaviour 0.
                    if (reclen != 0)
                    {
                        actor.setPath(reclen, records);
                        if (reclen > 1)
                        {
                            actor.setBehaviour(5);
                        }
                    }
                    else
                    {
                        actor.setBehaviour(0);
                    }
                    addObject(actor);
                    break;
                case 23:
                    actor = new Actor((byte)6, vars, 18, x, y, id);
                    iconActors[iconCount++] = actor;
                    addObject(actor);
                    break;
                case 24:
                    addObject(new Actor((byte)7, vars, 22, x, y, id));
                    break;
                case 25:
                    addObject(new Actor((byte)8, vars, 20, x, y, id));
                    break;
                case 26:
                    actor = new Actor((byte)9, vars, 10, x, y, id);
                    if (vars[0] == 0)
                    {
                        actor.setBehaviour(6);
                        insertObject(actor, (byte)2);
                    }
                    else
                    {
                        addObject(actor);
                    }
                    break;
                case 27:
                    insertObject(new Actor((byte)10, vars, 19, x, y, id), (byte)2);
                    break; 
                case 28:
                    addObject(new Actor((byte)11, vars, 6, x, y, id));
                    break;                                   
                case 38:
                    addObject(new Actor((byte)89, vars, 9, x, y, id));
                    break;
                case 39:
                    addObject(new Actor((byte)4, vars, 2, x, y, id));
                    break;
                case 45:
                    addEffect(new Actor((byte)42, vars, -1, x, y, id));
                    break;    
                case 48:
                    addEffect(new Actor((byte)44, vars, -1, x, y, id));
                    break;  
                case 49:
                    addEffect(new Actor((byte)43, vars, -1, x, y, id));
                    break;                    
                case 50:
                    addObject(new Actor((byte)70, vars, 8, x, y, id));
                    break;               
                case 51:
                    actor = new Actor((byte)80, vars, 12, x, y, id);
                    insertObject(actor, actor.layer);
                  
                    // The actor is inserted on the layer its constructor chose. vars[0] of 3 or 4
                    // routes it to hudActors, and anything else to enemyObjects.
                    if (vars[0] == 3 || vars[0] == 4)
                    {
                        hudActors[hudCount++] = actor;
                    }
                    else
                    {
                        enemyObjects[enemyCount++] = actor;
                    }                  
                    break;
                case 60:
                    Actor.zoneIds[Actor.zoneCount] = id;
                    Actor.zoneLeft[Actor.zoneCount] = x << 8;
                    Actor.zoneTop[Actor.zoneCount] = y << 8;
                    // Zone corners use the same fixed point. The right edge is x plus the width in
                    // vars[0], so x 10 with width 5 gives 3840.
                    Actor.zoneRight[Actor.zoneCount] = (x + vars[0]) << 8;
                    Actor.zoneBottom[Actor.zoneCount] = (y + vars[1]) << 8;
                    Actor.zoneCount++;
                    break;
                case 61:
                    insertObject(new Actor((byte)21, vars, 6, x, y, id), (byte)7);
                    break;    
                case 70:
                    insertObject(new Actor((byte)90, vars, 11, x, y, id), (byte)2);
                    break;    
                case 82:
                    addObject(new Actor((byte)60, vars, -1, x, y, id));
                    break;  
            }
        }
        // Restores the snapshot written by saveState after the records are loaded, so saved actor
        // data overrides the defaults. Clearing needsReload here stops the saved entry position
        // below from overriding the restored state.
        if (flashOn)
        {            
            applyActorData(frameBufA);
            unpackState(frameBufB);
            unpackLevel(frameBufC);
            needsReload = false;
        }

        // postLoad runs only once every record and any restored state are in place.
        for (int i = 0; i < 514; i++)
        {
            Actor obj;
            if ((obj = allObjects[i]) != null)
            {
                obj.postLoad();
                // A kind-80 actor with params[0] of 9 clears its tile after postLoad.
                if (obj.kind == 80 && obj.params[0] == 9)
                {
                    setTileType(tileIndexAt(obj.x, obj.y), 0);
                }
            }
        }
        // The cell grid is built after the object set is final. The frameBufD tile rules are
        // applied after it.
        buildCellGrid();

        if (flashOn)
        {
            applyTileRules(frameBufD);
        }        
        flashOn = false;
        player.refresh();
        centerCameraOn(player);
        setTarget(findActor(cycle), 0, 0);
        if (blinkOn2)
        {
            activateSlot(2, false);
            blinkOn2 = false;
        }
        if (blinkPhase)
        {
            activateSlot(1, false);
            blinkPhase = false;
        }
        if (needsReload)
        {
            player.x = savedX;
            player.y = savedY;
            Actor.playerDirection = entryDirection;
            needsReload = false;
            player.syncPosition();
            centerCameraOn(player);
        }
        // The snapshot is taken last so it captures the fully loaded level, including the entry
        // position.
        if (resumePending)
        {
            saveState();
            resumePending = false;
        }
        activeEntity = player;
        cameraMode     = 0;
        inputX     = 0;
        inputY     = 0;
    }

    private static void saveState()
    {
        // Each buffer pairs with a restore call in initLevel2: A with applyActorData, B with
        // unpackState, C with unpackLevel, and D with applyTileRules.
        difficultyByte = (byte)difficulty;
        frameBufA = packActors();
        frameBufD   = buildMapBytes();
        frameBufB = packState();
        frameBufC = packLevel();
    }

    public static void beginStage(int targetStage)
    {
        // keyReleased holds the stage number, and paintIntro uses it as the text id for the
        // banner.
        keyReleased = targetStage;
        setState(4);
        pendingAction = -1;
        setMode(11);
        introTimer2 = 0;
        // Setting dirty and redrawFlags to -1 forces a full repaint.
        dirty = -1;
        redrawFlags = -1;
    }

    private static void updateIntro()
    {
        introTimer2++;

        if (introTimer2 == 5)
        {
            stopPlayer();
            playTrack(8);
        }

        // A key is taken only after the sixth tick, so a key pressed during the first ticks does
        // not skip at once. Setting flashOn makes the next initLevel2 restore from the saved
        // buffers.
        if (introTimer2 > 6 && keyState != 0)
        {
            flashOn = true;
            resumePending = false;
            loadTitleText();
            bestIndex = -1;
            setState(10);
            redrawFlags = -1;
            dirty = -1;
        }
    }

    private static void paintIntro(Graphics graphics)
    {
        paused = false;
        int w = 240;
        int h = 320;
        int blockH = 2;

        graphics.setClip(0, 0, w, h);

        // The blurred copy is built once per dirty cycle through screenGraphics. Later frames only
        // blit backBuffer.
        if (dirty != 0)
        {
            dirty = 0;
            screenGraphics.setClip(0, 0, w, h);

            int[] pixels = new int[w * blockH];
            DirectGraphics srcGraphics = DirectUtils.getDirectGraphics(graphics);
            DirectGraphics dstGraphics = DirectUtils.getDirectGraphics(screenGraphics);

            // blur each pixel with its left neighbour and tint the result blue
            for (int row = 0; row < h; row += blockH)
            {
                // Reads two rows at a time from the screen in 8888 ARGB format.
                srcGraphics.getPixels(pixels, 0, w, 0, row, w, blockH, 8888);
                int i = 0;

                for (int py = 0; py < blockH; py++)
                {
                    for (int px = 0; px < w; px++)
                    {
                        int px1 = pixels[i];
                        int r1 = (px1 & 0xFF0000) >> 16;
                        int g1 = (px1 & 0xFF00) >> 8;
                        int b1 = px1 & 0xFF;
                        // At column 0 the left neighbour counts as black, so the left edge is
                        // halved.
                        int px2 = (px != 0) ? pixels[i - 1] : 0;            
                        int r = (r1 + ((px2 & 0xFF0000) >> 16)) / 2;
                        int g = (g1 + ((px2 & 0xFF00) >> 8)) / 2;
                        int b = (b1 + (px2 & 0xFF)) / 2;

                        // An averaged pixel of (150,100,100) gives m=116, s=116-155/4=78 and blue
                        // 100+116=216, so the result is (78,78,216). Blue is capped at 255 and s
                        // is floored at 0.
                        int m = (r + g + b) / 3 & 0xFF;
                        int s = m - (255 - b) / 4;

                        if (s < 0)
                            s = 0;

                        int c2 = b + m;

                        if (c2 > 255)
                        {
                            c2 = 255;
                        }

                        // Alpha is left zero, and drawPixels is called with transparency off.
                        pixels[i] = (c2 | s << 8 | s << 16);
                        i++;
                    }
                }
                dstGraphics.drawPixels(pixels, false, 0, w, 0, row, w, blockH, 0, 8888);
            }

            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 135, 240, 50);
            Sprite.setGraphics(screenGraphics);
            dialogPanel.setStyle(0);
            dialogPanel.drawTitle(getText(keyReleased), 93, 150, 3);
        }

        if (paused)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            dialogPanel.setStyle(0);
            dialogPanel.drawTitle(getText(keyReleased), 120, 150, 3);
        }
        else
        {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }

        Sprite.setGraphics(graphics);
        // The prompt alternates style every 4 frames.
        smallFont.setStyle((frameTick % 8 < 4) ? 0 : 1);
        smallFont.drawText(getText(41), 105, 170, 3);
    }

    private static void paintTitle(Graphics graphics)
    {
        if (dirty != 0)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            byte[] text = getText(43);
            short[] sizes = dialogPanel.wrapText(text, 240);
            dialogPanel.setStyle(0);
            dialogPanel.drawWrapped(screenGraphics, text, sizes, 120, 160, 0, -1, 3);

            // The prompt appears only from tick 30, when updateOutro sets dirty again.
            if (introTimer2 >= 30)
            {
                smallFont.setStyle(0);
                smallFont.drawText(getText(41), 105, 261, 3);
            }
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateOutro()
    {
        introTimer2++;

        if (introTimer2 == 30)
        {
            dirty = -1;
        }

        // Input is accepted from the same tick the prompt is drawn.
        if (introTimer2 >= 30 && keyState != 0)
        {
            showMenu(introScript, 1);
            setState(2);
        }
    }

    public static int findObjectIndex(int objId)
    {
        // The first match wins, and -1 is returned when no slot holds the id.
        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] != null && allObjects[i].id == objId)
                return i;
        }
        return -1;
    }

    public static void addObject(Actor actor)
    {
        insertObject(actor, (byte)6);
    }

    private static void insertObject(Actor actor, byte type)
    {
        actor.layer = type;

        // While updateObjects walks actorList, new actors are queued and inserted after the walk,
        // so the list is not shifted under the loop. The queue holds up to 112 actors and any
        // beyond that are dropped.
        if (sceneSorting)
        {
            if (bulletIndex == 112)
            {
                return;
            }
            deferredObjects[bulletIndex++] = actor;
            return;
        }

        if (actorCount == 450)
        {
            return;
        }

        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] == null)
            {
                allObjects[i] = actor;
                break;
            }
        }

        int insertAt;
        // Steps back past entries on a higher layer, so the new actor goes after others on its own
        // layer. Layers [2,2,6,7] with a new 6 give index 3.
        for (insertAt = actorCount; insertAt > 0 && actorList[insertAt - 1].layer > type; insertAt--) {}

        for (int shift = actorCount; shift > insertAt; shift--)
        {
            actorList[shift] = actorList[shift - 1];
        }

        actorList[insertAt] = actor;
        actorCount++;

        // Insertion shifts indexes, so drawOrder is reset to identity.
        for (int i = 0; i < actorCount; i++)
        {
            drawOrder[i] = i;
        }

        // Kinds 4 and 5 are also tracked in doorActors, which is capped at 64.
        if (actor.kind == 5 || actor.kind == 4)
        {
            addProjectile(actor);
        }
    }

    private static void addEffect(Actor actor)
    {
        // Effects are kept outside actorList and are not depth-sorted. Effects past 64 are
        // dropped.
        if (effectCount == 64)
        {
            return;
        }

        for (int i = 0; i < 514; i++)
        {
            if (allObjects[i] == null)
            {
                allObjects[i] = actor;
                break;
            }
        }
        bulletActors[effectCount] = actor;
        effectCount++;
    }

    private static void addProjectile(Actor actor)
    {
        if (doorCount == 64)
        {
            return;
        }
        doorActors[doorCount] = actor;
        doorCount++;
    }

    private static void updateObjects()
    {
        int removed = 0;
        sceneSorting = true;

        for (int i = 0; i < actorCount; i++)
        {
            Actor actor;
            if ((actor = actorList[i]) != player && actor != null)
            {
                // Kind 0 marks an actor for removal. Its slot is nulled here and compacted after
                // the loop. The player is skipped and moved separately afterwards.
                if (actor.kind == 0)
                {
                    for (int j = 0; j < 514; j++)
                    {
                        if (allObjects[j] == actor)
                        {
                            allObjects[j] = null;
                            break;
                        }
                    }
                    actorList[i] = null;
                    removed++;
                }
                else
                {
                    actor.update();
                }
            }
        }

        for (int i = 0; i < wallCount; i++)
        {
            extraSprites[i].update();
        }

        // prevX and prevY keep the position from before this frame's move.
        player.prevX = player.x;
        player.prevY = player.y;
        player.move();

        if (iconCount > 1)
        {
            Actor.updateIcons();
        }

        if (removed > 0)
        {
            // Two-index compaction that keeps order: [A, null, null, B] becomes [A, B, null, null]
            // and actorCount drops by 2.
            int i = 0;

            for (int j = 0; j < actorCount; j++)
            {
                if (actorList[j] == null)
                {
                    if (i <= j)
                    {
                        i = j + 1;
                    }

                    for (; i < actorCount && actorList[i] == null; i++) {}

                    if (i == actorCount)
                    {
                        break;
                    }

                    actorList[j] = actorList[i];
                    actorList[i] = null;
                }
            }
            actorCount -= removed;

            for (int j = 0; j < actorCount; j++)
            {
                drawOrder[j] = j;
            }
        }

        for (int i = 0; i < effectCount; i++)
        {
            bulletActors[i].update();
        }

        for (int i = 0; i < hazardCount; ++i)
        {
            if (hazardStates[i] == 2 && hazardList[i].kind == 4)
            {
                // Subtraction binds tighter than >>, so the fixed-point difference is converted to
                // pixels. 230400 is 480 squared, so the stage ends once the player is more than
                // 480 pixels away.
                int dx = player.x - hazardList[i].x >> 8;
                int dy = player.y - hazardList[i].y >> 8;
                int distSq = dx * dx + dy * dy;

                if (distSq > 230400)
                {
                    beginStage(51);
                    return;
                }
            }
        }
        sceneSorting = false;

        // Queued actors go in on the layer set when they were queued.
        for (int i = 0; i < bulletIndex; i++)
        {
            insertObject(deferredObjects[i], deferredObjects[i].layer);
        }
        bulletIndex = 0;
    }
    
    private static void paintScene(Graphics graphics)
    {
        for (int i = 0; i < actorCount; i++)
        {
            drawOrder[i] = i;
        }
        for (int i = 0; i < actorCount; i++)
        {
            // Packs the draw key: layer from bit 28, pixel y in bits 18-27, pixel x in bits 8-17,
            // low byte of id in bits 0-7. Layer 6 at y=100, x=50, id 3 gives 0x60000000 +
            // 0x1900000 + 0x3200 + 3. Pixel coordinates above 1023 spill into the next field.
            sortKeys[i] = (actorList[i].layer << 28) + (actorList[i].y >> 8 << 18) + (actorList[i].x >> 8 << 8) + (actorList[i].id & 0xFF);
        }
        sortByKey(0, actorCount - 1);

        // Effects other than kind 30 are drawn beneath everything. Kind-30 effects are drawn last,
        // on top.
        for (int i = 0; i < effectCount; i++)
        {
            if (bulletActors[i].kind != 30)
            {
                bulletActors[i].draw(graphics);
            }
        }

        for (int i = 0; i < actorCount; i++)
        {
            // Shadows of visible kind-5 actors are drawn before any actor, so no actor is covered
            // by one. Flag 0x40000 suppresses the shadow.
            if (actorList[i] != null && actorList[i].kind == 5 && actorList[i].isVisible(1) && (actorList[i].flags & 0x40000) == 0)
            {
                actorList[i].drawShadow(graphics);
            }
        }

        for (int i = 0; i < wallCount; i++)
        {
            if (extraSprites[i].layer <= 2)
            {
                extraSprites[i].draw(graphics);
            }
        }

        short[] overlay        = cellLists[0];
        int overlayCount      = cellCounts[0];
        int overlayIndex      = 0;

        for (int i = 0; i < actorCount; i++)
        {
            int slot = drawOrder[i];
            Actor actor = actorList[slot];

            // Overlay events from cellLists[0] are interleaved with layer-6 actors by Y. Each
            // event is drawn just before the first layer-6 actor whose y is not less than the
            // event's. The list is walked once in order, so it has to be ascending by eventY.
            for (; overlayIndex < overlayCount && eventY[overlay[overlayIndex]] << 8 <= actor.y && actor.layer == 6; overlayIndex++)
            {
                drawEvent(graphics, overlay[overlayIndex]);
            }

            if (actor.isVisible(1))
            {
                // An exception from one actor's draw is swallowed so the rest of the frame still
                // paints.
                try
                {
                    actor.draw(graphics);
                }
                catch (Exception e1) {}
            }
        }

        for (; overlayIndex < overlayCount; overlayIndex++)
        {
            drawEvent(graphics, overlay[overlayIndex]);
        }

        int tailCount = cellCounts[1];

        for (int i = 0; i < tailCount; i++)
        {
            drawEvent(graphics, overlayTiles[i]);
        }

        for (int i = 0; i < effectCount; i++)
        {
            if (bulletActors[i].kind == 30)
            {
                bulletActors[i].draw(graphics);
            }
        }

        if (Actor.targetActor != null)
        {
            int[] box = Actor.targetActor.getBounds();
            // The camera and actor sum is shifted to pixels as a whole, then offset by the view's
            // clip origin. The marker sits at the midpoint of box[1] and box[3].
            int markerX = (camera.x + Actor.targetActor.x >> 8) + clipX2;
            int markerY = (camera.y + (box[1] + box[3]) / 2 >> 8) + clipY2;
            int markerColor = 0xFF0000;
            if (Actor.targetActor.kind == 6 || Actor.targetActor.kind == 5)
            {
                int hp;
                // params[1] of exactly 100 shows green, above 40 shows orange, and anything else
                // stays red.
                if ((hp = Actor.targetActor.params[1]) == 100)
                {
                    markerColor = 0xFF00;
                }
                else if (hp > 40)
                {
                    markerColor = 0xFF8000;
                }
            }
            Actor.drawMarker(graphics, markerX, markerY, markerColor, Actor.targetMode == 6);
        }
    }    
}

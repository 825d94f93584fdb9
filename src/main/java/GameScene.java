/*
 * Runs one zoo level. It loads the level tables from resources, builds a packed terrain map and a
 * grid of blocked cells, and keeps the animals and placed objects in linked lists that live in
 * static fields. tick moves the camera, steps the tutorial on the first level, updates animals and
 * particles and checks the money goal. paint draws the cached terrain, the objects, the cursor and
 * the HUD, and it fills GameCanvas.softKeyActions, which handleAction and handleSoftKeyRight later
 * dispatch on. startLevel must run first, because it builds tileMap, freeGrid and the viewport
 * sizes; saveProgress and loadProgress keep each world and level in a record of its own.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold the current level's lists, selection and money, which the static methods also
 * read; instance fields hold the viewport, the cursor, the tutorial state and the particles.
 */
public final class GameScene {
    /**
     * Levels per world, so world w has levels 0..groupLevelCounts[w]-1, 13 in all. loadLevels
     * sizes every per-level table from it, and checkLevelGoal uses it to find the next level.
     */
    public static final int[] groupLevelCounts = {4, 4, 5};

    /**
     * Money goal per world and level, read by loadLevels. Crossing it in checkLevelGoal unlocks
     * the next level.
     */
    public static int[][] levelGoals;
    /**
     * Money a level starts with when ZooMIDlet.scores still holds the no-score marker -1000000000.
     */
    public static int[][] levelStartMoney;
    /**
     * Number of cells of each terrain kind 0..7 across the whole map. startLevel and loadProgress
     * rebuild it, setTileKind keeps it in step, and the tutorial checks bin 4.
     */
    public static byte[] tileCounts;
    /**
     * Placed objects per type, kept by GameObject.place and remove.
     */
    public static byte[] typeCounts;
    /**
     * Current money. It may go negative, and paint then shows "-$" followed by the magnitude.
     */
    public static int score;
    /**
     * Money at the previous paint, compared with score to pick the green or red HUD colour.
     */
    public static int lastScore;
    /**
     * Money at level start or at the last goal crossing. checkLevelGoal acts only when the goal
     * lies above this value and at or below score.
     */
    public static int displayedScore;
    /**
     * Ten particles of four signed bytes each: x offset, height (0 or below, added to screen y),
     * depth offset, and life (positive while drifting, then counting down to the gravity limit
     * while rising).
     */
    public byte[] particleData;
    /**
     * Particles now in their rising phase. updateParticles starts a new rise only while fewer than
     * six are rising.
     */
    public byte particleCount;
    /**
     * Ticks to wait before updateParticles may start another rise. It is decremented on every
     * call.
     */
    public byte particleTimer;
    /**
     * Int written first by saveProgress and read back by loadProgress; the money itself goes to
     * ZooMIDlet.scores.
     */
    public int savedScore;
    /**
     * Sprite sheet names indexed by animal icon minus 33, so icons 33..36 use sheets 0..3.
     */
    public static String[] animalNames = {"tiger", "chimp", "giraffe", "panda"};
    /**
     * One sheet per entry of animalNames. handleAction or loadProgress creates it the first time
     * that species appears, and startLevel replaces the array with four nulls.
     */
    public static SpriteSheet[] spriteSheets;
    /**
     * Six shorts per record, read by drawGestures.
     */
    public static short[] gestureRects = {
            0, 50, 11, 8,
            0, -8, 0, 31,
            9, 10, 0, -2,
            0, 41, 7, 7,
            0, 0, 9, 41,
            9, 9, 0, 0,
            18, 41, 9, 9,
            0, -3, 12, 0,
            9, 9, 0, 0,
            21, 0, 5, 5,
            -5, -5, 24, 8,
            5, 5, -5, -5,
            11, 50, 7, 7,
            -3, -5, 24, 10,
            5, 5, -5, -5,
            24, 15, 5, 5,
            -5, -5, 18, 50,
            7, 7, -5, -4,
            0, 10, 12, 12,
            -2, -2, 9, 30,
            10, 9, -3, -4,
            12, 10, 12, 12,
            -2, -2, 19, 30,
            10, 9, -3, -3,
            0, 0, 12, 10,
            0, 0, 9, 22,
            14, 8, 0, 0,
            0, 22, 9, 9,
            0, 0
    };
    /**
     * Rows are gesture kinds, and their values are record numbers in gestureRects.
     */
    public static byte[][] gestureFrames = {
            {5},
            {18},
            {16},
            {17},
            {2},
            {0, 1, 3, 3, 4},
            {6, 7, 8, 9, 10, 11},
            {12, 13, 14, 15}
    };

    /**
     * Current world 0..2 and the level within it. World 0 level 0 is the tutorial, which runs
     * updateState and is never saved.
     */
    public static byte worldIndex;
    public static byte levelIndex;
    /**
     * Terrain, two cells per byte: even columns in the high nibble and odd columns in the low one,
     * with row y starting at byte y*mapWidth/2. For example, cell (3,2) on an 8-wide map is the
     * low nibble of byte 9.
     */
    public byte[] tileMap = null;
    /**
     * Map size in cells, from the level's first size byte: the high nibble plus one gives the
     * width and the low nibble plus one gives the height.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Top-left visible cell. tick copies targetViewX/Y here and rebuilds the terrain cache only
     * when they differ.
     */
    public byte viewX;
    public byte viewY;
    /**
     * View wanted by scrollToCursor. It can go below zero, to -1 across and -3 down, and renderMap
     * skips the cells left of or above the map.
     */
    public byte targetViewX;
    public byte targetViewY;
    /**
     * Cursor cell. handleKey keeps x in 0..mapWidth-1 and y in -1..mapHeight-1, so y = -1 is a row
     * above the map, which canPlaceAt rejects and for which the # key shows no terrain.
     */
    public byte cursorX;
    public byte cursorY;
    /**
     * Cells that fit on screen, set by startLevel as (width - 8) / 16 columns and (height - 24) /
     * 16 rows, so a 176x208 screen gives 10 and 11.
     */
    public byte visibleCols;
    public byte visibleRows;

    /**
     * Head of the animal list, linked through nextAnimal. Animals also sit in itemList, since
     * paint casts its types 1..8 to Animal.
     */
    public static Animal unitList = null;
    /**
     * What the player carries: an object or animal taken from the map, one marked selected that is
     * charged on placement, or a terrain brush whose negative type is -(kind+1).
     */
    public static GameObject heldItem = null;
    /**
     * Head of all placed objects, linked through next.
     */
    public static GameObject itemList = null;
    /**
     * Animal the unit menus act on. While it is set and nothing is held, paint marks it and keeps
     * the cursor on it.
     */
    public static Animal selectedUnit = null;
    /**
     * HUD money colour. It is kept between paints, so it shows the direction of the last change.
     */
    public int scoreColor;
    /**
     * Per-cell counter indexed [y][x], where 0 means free. startLevel sets the borders and the
     * cells under fixed objects to 1; picking objects up decrements it and placing them increments
     * it.
     */
    public static byte[][] freeGrid;
    /**
     * True while an object or animal taken from the map is in hand, so that cancelling returns it
     * to its old cell.
     */
    public static boolean isPlacing;
    /**
     * Tutorial step. updateState advances it and uses it as the message number.
     */
    public byte phase;
    /**
     * Earliest time updateState may run again, in ms as given by System.currentTimeMillis.
     */
    public long nextActionTime;
    /**
     * If nonzero and passed while a tutorial step waits for the player, the step falls back to an
     * earlier one so its hint shows again. handleAction case 19 sets it 10 s ahead.
     */
    public long timeoutTime;
    public static byte[] pieceBuffer;
    /**
     * Cleared when the tutorial reaches step 9; step 10 waits for it to become true.
     */
    public static boolean playedWithAnimal;
    /**
     * In updateState this is a two-pass flag: the first pass that sees a step's condition clears
     * it and waits, and the next pass sets it again and shows the message.
     */
    public boolean buttonReleased;
    /**
     * Extra ms that handleAction case 19 adds to the next tutorial wait. It may be negative.
     */
    public int pendingDelay;
    /**
     * Set by handleKey for the keys that open info or run a menu action, and cleared at the start
     * of every handleKey call.
     */
    public static boolean actionPending;

    /**
     * Builds the list for a menu and replaces GameCanvas.itemNames with the matching names
     * alongside it. Type 25 returns terrain kind numbers from bits 0..7 of levelTerrainMasks. Type
     * 24 takes bits 1..8 and type 26 takes bits 9..17 of the unit mask, and both return typeIcons.
     * Type 28 lists the current units. Any other code gives empty arrays.
     */
    public final byte[] collectUnitTypes(byte actionType) {
        // Unit types come from levelUnitMasks, which loadLevels shifted left one bit, so bit n
        // selects type n and bit 0 is always clear.
        long mask = levelUnitMasks[worldIndex][levelIndex];
        byte count = 0;
        int first = 0;
        int endOfRange = 0;
        if (actionType == 25) {
            mask = levelTerrainMasks[worldIndex][levelIndex];
            first = 0;
            endOfRange = 8;
        } else if (actionType == 24) {
            first = 1;
            endOfRange = 9;
        } else if (actionType == 26) {
            first = 9;
            endOfRange = 18;
        }
        byte[] result;
        if (actionType != 28) {
            // The first pass only counts set bits so that the arrays can be sized exactly; the
            // second pass fills them in the same bit order. For type 24 with bits 1, 3 and 4 set,
            // count is 3 and the result is typeIcons[1], typeIcons[3] and typeIcons[4].
            for (byte i = (byte) first; i < endOfRange; ++i) {
                if ((mask >> i & 1L) == 1L) ++count;
            }
            result = new byte[count];
            GameCanvas.itemNames = new String[count];
            byte index = 0;
            for (byte i = (byte) first; i < endOfRange; ++i) {
                if ((mask >> i & 1L) == 1L) {
                    if (actionType == 25) {
                        result[index] = i;
                    } else {
                        result[index] = GameObject.typeIcons[i];
                    }
                    if (actionType == 25) {
                        // Terrain names sit after the first 19 type names, so kind i uses
                        // typeNameIds[19 + i]. typeCosts uses the same offset for terrain.
                        GameCanvas.itemNames[index] = SaveData.getString(GameObject.typeNameIds[19 + i]);
                    } else {
                        GameCanvas.itemNames[index] = SaveData.getString(GameObject.typeNameIds[i]);
                    }
                    ++index;
                }
            }
        } else {
            byte units = countUnits();
            GameCanvas.itemNames = new String[units];
            result = new byte[units];
            byte index = 0;
            for (Animal unit = unitList; unit != null; unit = unit.nextAnimal) {
                result[index] = unit.icon;
                GameCanvas.itemNames[index] = unit.label;
                ++index;
            }
        }
        return result;
    }

    /**
     * Walks unitList and returns 0 for an empty list.
     */
    public static final byte countUnits() {
        byte count = 0;
        for (Animal unit = unitList; unit != null; unit = unit.nextAnimal) {
            count++;
        }

        return count;
    }

    /**
     * Counts the objects of types 9..17 in itemList. handleAction refuses to place an item once
     * this reaches 7.
     */
    public static final byte countPlacedItems() {
        byte count = 0;
        for (GameObject obj = itemList; obj != null; obj = obj.next)
            if (obj.type > 8 && obj.type < 18) count++;
        return count;
    }

    /**
     * Tutorial script for world 0 level 0, run from tick. Each step either shows message 118 +
     * label and advances, or waits for a condition on the held item, the units or tileCounts. A
     * step that waits uses buttonReleased for a two-pass delay: the first pass that sees the
     * condition clears it and sets nextActionTime one or three seconds ahead, and the next pass
     * shows the message. If timeoutTime passes while a step waits, it falls back so the earlier
     * hint shows again.
     */
    public final void updateState() {
        long now = System.currentTimeMillis();
        // Nothing runs before nextActionTime; handleAction case 19 moves it past the message just
        // closed.
        if (nextActionTime > now) return;
        byte label = -1;
        switch (phase) {
            // Step 0 resets all timers and shows message 118.
            case 0:
                pendingDelay = 0;
                timeoutTime = 0L;
                nextActionTime = 0L;
                buttonReleased = true;
                label = 0;
                phase++;
                break;
            // Plain steps show their message and move on.
            case 1:
            case 2:
            case 6:
            case 11:
            case 12:
            case 13:
                label = phase;
                phase++;
                break;
            case 3:
                // Holding an object of type 1 runs the two-pass delay, then shows message 121 and
                // sets pendingDelay to -1002. Case 19 then waits 1000 - 1002 = -2 ms, that is, not
                // at all.
                if (heldItem != null && heldItem.type == 1) {
                    if (!buttonReleased) {
                        label = 3;
                        phase++;
                        pendingDelay = -1002;
                        buttonReleased = true;
                        break;
                    }
                    buttonReleased = false;
                    nextActionTime = now + 1000L;
                    break;
                }
                // Without that held object, any unit on the map moves on; otherwise a passed
                // timeout returns to step 2.
                if (countUnits() > 0) phase++;
                else if (timeoutTime != 0L && timeoutTime < now) phase--;
                break;
            case 4:
                if (heldItem != null && heldItem.type == 1) {
                    label = 4;
                    phase++;
                    // A pendingDelay of 1000 makes case 19 wait 2 s before step 5 is checked.
                    pendingDelay = 1000;
                } else if (countUnits() > 0) {
                    phase++;
                } else {
                    phase = 2;
                }
                break;
            case 5:
                if (countUnits() > 0) {
                    if (buttonReleased) {
                        buttonReleased = false;
                        nextActionTime = now + 1000L;
                        return;
                    }
                    buttonReleased = true;
                    label = 5;
                    phase++;

                } else if (timeoutTime != 0L && timeoutTime < now) {
                    if (heldItem != null && heldItem.type == 1) phase = 4;
                    else phase = 2;
                }
                break;
            case 7:
                // type + 1 == -4 means type -5, the brush for terrain kind 4, since kind = -(type
                // + 1).
                if (heldItem != null && heldItem.type + 1 == -4) {
                    label = 7;
                    phase++;
                } else if (timeoutTime != 0L && timeoutTime < now) phase--;
                break;
            case 8:
                // Passes once more than four cells are kind 4. After the 3 s two-pass wait the
                // held brush is dropped, and case 19 then waits 1000 + 3000 = 4 s.
                if (tileCounts[4] > 4) {
                    if (buttonReleased) {
                        buttonReleased = false;
                        nextActionTime = now + 3000L;
                        return;
                    }
                    heldItem = null;
                    buttonReleased = true;
                    label = 8;
                    phase++;
                    pendingDelay = 3000;
                } else if (timeoutTime != 0L && timeoutTime < now) {
                    if (heldItem != null && heldItem.type + 1 == -4) phase = 7;
                    else phase = 6;
                }
                break;
            case 9:
                label = 9;
                phase++;
                // Cleared here, so step 10 passes only on play that happens after message 127.
                playedWithAnimal = false;
                break;
            case 10:
                // The step passes once playedWithAnimal is true; case 9 clears it on entry. The
                // !buttonReleased half lets the delayed second pass finish.
                if (playedWithAnimal || !buttonReleased) {
                    if (buttonReleased) {
                        buttonReleased = false;
                        nextActionTime = now + 3000L;
                        return;
                    }
                    buttonReleased = true;
                    label = 10;
                    phase++;
                } else if (timeoutTime != 0L && timeoutTime < now) {
                    phase--;
                }
                break;
            default:
                break;
        }
        // Every message uses title string 38 and body 118 + label, so labels 0..13 read strings
        // 118..131.
        if (label != -1) GameCanvas.showMessage(SaveData.getString(38), SaveData.getString(118 + label), (byte) 0x13, (byte) 0);
    }

    public GameScene() {
        this.particleData = new byte[40];
    }

    public final void tick() {
        GameCanvas.selectingItem = false;
        GameCanvas.overflowDown = false;

        //* Atualizar câmera caso mova
        if (targetViewX != viewX || targetViewY != viewY) {
            viewX = targetViewX;
            viewY = targetViewY;
            // Only a change of view rebuilds the terrain cache that paint copies each frame.
            renderMap();
        }

        //* FTUE mode
        if (worldIndex == 0 && levelIndex == 0 && !GameCanvas.messagesDisabled) {
            // With messages disabled the tutorial does not run at all.
            updateState();
        }

        //* Dialogo ativo
        if (GameCanvas.textLines != null) return;

        //* Initial stats
        int nowStats = averageWellbeing();

        //* Atualizar os animais
        for (Animal unit = unitList; unit != null; unit = unit.nextAnimal)
            if (GameCanvas.textLines == null) unit.update();

        //* Dialogo aberto por um animal
        if (GameCanvas.textLines != null) return;

        //* Animais ficaram infelizes
        if (countUnits() > 0 && nowStats >= 20 && averageWellbeing() < 20) {
            // Warns only when the average falls from 20 or more to below 20 during this tick's
            // updates, so it fires once per drop. The return skips the particles and the goal
            // check for this tick.
            if (!GameCanvas.messagesDisabled) {
                GameCanvas.showMessage(SaveData.getString(96),
                    SaveData.getString(112), (byte) 0x17, (byte) 0);
                return;
            }
        }

        //* Atualizar particulas
        updateParticles(-20);

        //* Verificar se a meta foi atingida
        checkLevelGoal();

    }

    /**
     * World number one past the last, reached when the goal of the last level is crossed.
     */
    private static final int FINISHED_WORLD = 3;
    /**
     * Unlock bits per world: bit 0 opens the world and bit level+1 opens that level. The value 7
     * sets bits 0..2, so world 0 starts with levels 0 and 1 open.
     */
    public static byte[] groupUnlocks = {7, 0, 0};

    /**
     * Runs only once score has risen past displayedScore. If the current level's goal lies in
     * (displayedScore, score], it finds the next level, moving to level 0 of the next world when
     * needed. It then unlocks that level in groupUnlocks, or adds a 250000 bonus past the last
     * world, stores the new displayedScore and saves the game.
     */
    public final void checkLevelGoal() {
        //* Atualizar HUD
        if (displayedScore < score) {
            int group = worldIndex;
            int level = levelIndex;
            int goalScore = levelGoals[group][level];
            if (displayedScore < goalScore && score >= goalScore) {
                //* Verificar qual o próximo estágio
                level++;
                // For example, world 0 level 3 moves to level 4, which is not below 4, so the next
                // level is world 1 level 0.
                if (level >= groupLevelCounts[group]) {
                    group++;
                    level = 0;
                }
                if (group == FINISHED_WORLD) {
                    score += 250000;
                    GameCanvas.showMessage(SaveData.getString(40),
                            SaveData.getString(111), (byte) 0x17, (byte) 0);
                    //* Não desbloquear nada
                } else {
                    // A locked world gets both its open bit and the level's bit, with message 107.
                    // An open world gets only the level bit, with message 106, and a level that is
                    // already open shows nothing.
                    if ((groupUnlocks[group] & 0x00000001) == 0) {
                        //* Grupo ainda bloqueado
                        GameCanvas.showMessage(SaveData.getString(40),
                                SaveData.getString(107), (byte) 0x17, (byte) 0);
                        groupUnlocks[group] |= 0x00000001;
                        groupUnlocks[group] |= 1 << (level + 1);
                    } else if ((groupUnlocks[group] & 1 << (level + 1)) == 0) {
                        GameCanvas.showMessage(SaveData.getString(40),
                                SaveData.getString(106), (byte) 0x17, (byte) 0);
                        groupUnlocks[group] |= 1 << (level + 1);
                    }
                }
                displayedScore = score;
                ZooMIDlet.saveGame();
            }
        }
    }

    /**
     * Bits 4..7, so 0x75 gives 7. Used for even map columns and for the width half of a size byte.
     */
    public static final int highNibble(int value) {
        return value >> 4 & 0xF;
    }

    /**
     * Bits 0..3, so 0x75 gives 5.
     */
    public static final int lowNibble(int value) {
        return value & 0xF;
    }

    /**
     * Per-world, per-level tables filled by loadLevels. Offsets, tiles, masks and icons are set
     * back to null once loading ends.
     */
    public static short[][][] levelOffsets;
    public static byte[][][] levelSizes;
    public static byte[][][] levelPatterns;
    public static byte[][][] levelTiles;
    public static byte[][] levelIcons;
    public static byte[][] levelTiers;
    public static int[][] levelTerrainMasks;
    /**
     * Shifted left one bit on load, so bit n selects unit type n in collectUnitTypes.
     */
    public static long[][] levelUnitMasks;
    public static byte[][][] levelMasks;

    /**
     * Reads each level file /l<world>e<n>.exh, with n counting from 1, into the tables above. Each
     * file holds a tier byte, a unit mask, a terrain mask, the starting money, the goal, an icon
     * byte and a count. Then follow count bytes of sizes, twice count bytes of tiles, count bytes
     * of patterns and count bytes of masks. A file that fails to open is skipped. An exception
     * ends all loading and leaves whatever was not yet read at its default or null.
     */
    public static final void loadLevels() {
        try {
            levelIcons = new byte[3][];
            levelMasks = new byte[3][][];
            levelPatterns = new byte[3][][];
            levelSizes = new byte[3][][];
            levelOffsets = new short[3][][];
            levelTiers = new byte[3][];
            levelTiles = new byte[3][][];
            levelTerrainMasks = new int[3][];
            levelUnitMasks = new long[3][];
            levelStartMoney = new int[3][];
            levelGoals = new int[3][];
            for (int fase = 0; fase < 3; fase++) {
                int max = groupLevelCounts[fase];
                levelIcons[fase] = new byte[max];
                levelMasks[fase] = new byte[max][];
                levelPatterns[fase] = new byte[max][];
                levelSizes[fase] = new byte[max][];
                levelOffsets[fase] = new short[max][];
                levelTiers[fase] = new byte[max];
                levelTiles[fase] = new byte[max][];
                levelTerrainMasks[fase] = new int[max];
                levelUnitMasks[fase] = new long[max];
                levelStartMoney[fase] = new int[max];
                levelGoals[fase] = new int[max];
                for (int i = 0; i < max; ++i) {
                    SaveData data = new SaveData();
                    final String path = "/l" + fase + "e" + (i + 1) + ".exh";
                    if (data.openInput(path)) {
                        levelTiers[fase][i] = data.readByte();
                        levelUnitMasks[fase][i] = data.readInt() << 1;
                        levelTerrainMasks[fase][i] = data.readInt();
                        levelStartMoney[fase][i] = data.readInt();
                        levelGoals[fase][i] = data.readInt();
                        levelIcons[fase][i] = (byte) (18 + data.readByte());
                        short count = data.readShort();
                        levelSizes[fase][i] = new byte[count];
                        // Tiles take two bytes per record.
                        levelTiles[fase][i] = new byte[count << 1];
                        levelOffsets[fase][i] = new short[count];
                        levelPatterns[fase][i] = new byte[count];
                        levelMasks[fase][i] = new byte[count];
                        data.readFully(levelSizes[fase][i]);
                        data.readFully(levelTiles[fase][i]);
                        data.readFully(levelPatterns[fase][i]);
                        data.readFully(levelMasks[fase][i]);
                        int offset = 0;
                        for (int k = 0; k < count; ++k) {
                            levelOffsets[fase][i][k] = (short) offset;
                            int cols = highNibble(levelSizes[fase][i][k]);
                            int rows = lowNibble(levelSizes[fase][i][k]);
                            // The shift binds looser than the products, so this adds ((cols + 2) /
                            // 2) * (rows + 1), the bytes that a packed map of cols+1 by rows+1
                            // cells needs. A size byte of 0x75 gives (9 / 2) * 6 = 24.
                            offset += 2 * ((cols + 2) / 2) * (rows + 1) >> 1;
                        }
                        data.closeInput();
                    }
                }
            }
        } catch (Exception e) {
        }
        // After this only the sizes, patterns, tiers, terrain and unit masks, starting money and
        // goals remain.
        levelOffsets = null;
        levelTiles = null;
        levelMasks = null;
        levelIcons = null;
    }

    /**
     * Builds the level in this order: the map from the level's first size and pattern byte, the
     * viewport and particles, empty lists, the saved or prebuilt contents through loadProgress,
     * then freeGrid, then the terrain cache and the money. freeGrid must follow loadProgress so
     * that loaded fixed objects block their cells. loadLevels must already have filled levelSizes
     * and levelPatterns.
     */
    public final void startLevel() {
        pieceBuffer = new byte[19];
        mapWidth = (byte) (highNibble(levelSizes[worldIndex][levelIndex][0]) + 1);
        mapHeight = (byte) (lowNibble(levelSizes[worldIndex][levelIndex][0]) + 1);
        // Two cells per byte, so an 8 by 6 map takes 24 bytes. loadProgress may replace this array
        // with the saved one.
        tileMap = new byte[mapWidth / 2 * mapHeight];
        tileCounts = new byte[8];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth / 2; x++) {
                // Every byte gets the same pattern, so the map starts as one repeated pair of
                // terrain kinds, and both nibbles of each byte are counted in tileCounts.
                byte tile = levelPatterns[worldIndex][levelIndex][0];
                tileMap[y * mapWidth / 2 + x] = tile;

                //* Deixa os tiles na lista
                tileCounts[tile & 0x0F]++;
                tileCounts[tile >> 4 & 0x0F]++;
            }
        }
        if (viewX != 0) {
            targetViewX = 0;
            viewX = 0;
        }
        targetViewY = 0;
        viewY = 0;
        // The cursor starts at cell (3,3), with the view at the map's top-left corner.
        cursorX = 3;
        cursorY = 3;
        visibleCols = (byte) ((GameCanvas.screenWidth - 8) / 16);
        visibleRows = (byte) ((GameCanvas.screenHeight - 16 - 8) / 16);
        // Each particle gets a random x and depth, height 0 and a life of at least 1, so they do
        // not all start rising together.
        for (int i = 0; i < particleData.length; i += 4) {
            particleData[i + 0] = (byte) (127 - ZooMIDlet.nextRandom(255));
            particleData[i + 1] = 0;
            particleData[i + 2] = (byte) (127 - ZooMIDlet.nextRandom(255));
            particleData[i + 3] = (byte) (1 + ZooMIDlet.nextRandom(80));
        }
        spriteSheets = new SpriteSheet[4];
        unitList = null;
        heldItem = null;
        itemList = null;
        typeCounts = new byte[GameObject.typeIcons.length];
        isPlacing = false;
        scoreColor = 0x00FF00;
        loadProgress();
        // Only the tutorial restarts its script each time the level starts.
        if (worldIndex == 0 && levelIndex == 0) {
            phase = 0;
        }

        //* Bordas e objetos fixos ficam bloqueados
        freeGrid = new byte[mapHeight][];
        for (int y = 0; y < mapHeight; y++) {
            freeGrid[y] = new byte[mapWidth];
            for (int x = 0; x < mapWidth; x++) {
                boolean blocked = false;
                for (GameObject obj = itemList; obj != null && !blocked; obj = obj.next) {
                    // Objects with an icon below 33 block their cell. Icons 33 and up, which
                    // include the animal icons, leave it free.
                    if (obj.icon < 33 && obj.position[0] == x && obj.position[1] == y) {
                        blocked = true;
                    }
                }
                // Column 0, the last column and the last two rows are blocked; row 0 is not. On an
                // 8 by 6 map the free cells are x 1..6 and y 0..3.
                if (!blocked && x != 0 && y != mapHeight - 2 && x != mapWidth - 1 && y != mapHeight - 1) {
                    freeGrid[y][x] = 0;
                } else {
                    freeGrid[y][x] = 1;
                }
            }
        }
        renderMap();

        //* Sem pontuação gravada: usa o valor inicial do nível
        int startScore = ZooMIDlet.scores[worldIndex][levelIndex];
        // -1000000000 marks a level with no stored money, so the level's starting money is used
        // instead.
        if (startScore == -1000000000) {
            startScore = levelStartMoney[worldIndex][levelIndex];
        }
        score = startScore;
        lastScore = startScore;
        displayedScore = startScore;
        // Recomputes each animal's appeal once the map and objects are loaded.
        updateUnits();
        ZooMIDlet.stopSound(0);
    }

    /**
     * Moves every particle one step. A live particle (life > 0) wobbles its height within -10..0
     * and drifts in x and depth with wraparound. When its life ends, it starts rising if fewer
     * than six are rising and particleTimer has run out; otherwise it gets a new life. A rising
     * particle climbs one unit per call while its life counts down from 0 to gravity, then
     * respawns at a random spot. tick passes -20, so a rise lasts 20 calls.
     */
    public final void updateParticles(int gravity) {
        this.particleTimer--;
        for (int i = 0; i < this.particleData.length; i += 4) {
            int px = this.particleData[i + 0];
            int py = this.particleData[i + 1];
            int pz = this.particleData[i + 2];
            int ps = this.particleData[i + 3];
            if (ps > 0) {
                py += 1 - ZooMIDlet.nextRandom(3);
                if (py < -10) py = -10;
                else if (py > 0) py = 0;

                // i advances by 4, so (i & 1) is 0: x moves 8 to the left and wraps from below
                // -128 to 127, while depth moves 8 the other way and wraps from above 127 to -128.
                if ((i & 1) == 1) {
                    if (px + 8 > 127) px = -128;
                } else {
                    px -= 8;
                    if (px < -128) px = 127;
                }

                if ((i & 1) == 0) {
                    pz += 8;
                    if (pz > 127) pz = -128;
                } else {
                    pz -= 8;
                    if (pz < -128) pz = 127;
                }

                ps--;
                if (ps == 0) {
                    if (this.particleCount < 6 && particleTimer <= 0) {
                        // Staggers the next rise by a few calls.
                        particleTimer = (byte) (5 + ZooMIDlet.nextRandom(5));
                        this.particleCount++;
                    } else ps = 1 + ZooMIDlet.nextRandom(80);
                }
            } else if (ps > gravity) {
                ps--;
                py--;
            } else {
                // Respawns the particle, and one fewer counts as rising.
                px = 127 - ZooMIDlet.nextRandom(256);
                py = 0;
                pz = 127 - ZooMIDlet.nextRandom(256);
                ps = 1 + ZooMIDlet.nextRandom(80);
                this.particleCount--;
            }
            this.particleData[i + 0] = (byte) px;
            this.particleData[i + 1] = (byte) py;
            this.particleData[i + 2] = (byte) pz;
            this.particleData[i + 3] = (byte) ps;
        }
    }

    /**
     * Draws the first progress percent of the particles around a cell at (cx, cy). count is
     * measured in bytes, so progress 50 gives 20 bytes, which is particles 0..4, and progress 4
     * gives 1 byte, which is particle 0 only; values over 100 are capped. x is scaled by 16/192
     * and depth by 16/512, so x spreads about 10 px either side and depth adds -4..3, while height
     * is added unscaled.
     */
    public final void drawParticles(Graphics g, byte particleSprite, int cx, int cy, int progress) {
        int count = this.particleData.length * progress / 100;

        if (count > this.particleData.length) count = this.particleData.length;

        for (int i = 0; i < count; i += 4) {
            int px = this.particleData[i + 0];
            int py = this.particleData[i + 1];
            int pz = this.particleData[i + 2];

            px = cx + 16 / 2 + px * 16 / 192;
            py = cy + 16 / 2 + pz * 16 / 512 + py;

            g.drawImage(GameCanvas.spriteAtlas.getFrame(particleSprite), px, py, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Integer mean of stats[0] over unitList, so 55 and 60 give 57; with no units it returns 0.
     */
    public static final int averageWellbeing() {
        int total = 0;
        int n = 0;
        for (Animal unit = unitList; unit != null; unit = unit.nextAnimal) {
            total += unit.stats[0];
            n++;
        }
        if (n == 0) return 0;
        return total / n;
    }

    /**
     * Redraws the terrain and fences for the current view into GameCanvas.screenImage, which paint
     * then copies to the screen. It starts one cell above and to the left of the view and stops at
     * the map edge or the first cell past the screen edge.
     */
    public final void renderMap() {
        GameCanvas.spriteAtlas.releaseFrames();
        Graphics g = GameCanvas.screenImage.getGraphics();
        byte tileSize = (byte) GameCanvas.spriteAtlas.getFrame((byte) 0).getWidth();
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int y = viewY - 1; y < mapHeight && (y - viewY) * 16 <= GameCanvas.screenHeight; y++) {
            for (int x = viewX - 1; x < mapWidth && (x - viewX) * 16 <= GameCanvas.screenWidth; x++) {
                if (x > -1 && y > -1) {
                    //* Linha do tile dentro da imagem de terrenos
                    int tileOffset;
                    // Frame 0 is a vertical strip of terrain tiles. Drawing it raised by kind *
                    // tileSize under a one-tile clip shows that kind's row, so kind 3 with 16 px
                    // tiles is drawn 48 px higher.
                    if (x % 2 == 0) {
                        tileOffset = highNibble(tileMap[y * mapWidth / 2 + x / 2]) * tileSize;
                    } else {
                        tileOffset = lowNibble(tileMap[y * mapWidth / 2 + x / 2]) * tileSize;
                    }
                    g.setClip((x - viewX) * 16, (y - viewY) * 16, tileSize, tileSize);
                    g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 0), (x - viewX) * 16, (y - viewY) * 16 - tileOffset,
                            Graphics.TOP | Graphics.LEFT);

                    //* Cerca horizontal
                    if (y == 0 || y == mapHeight - 1) {
                        GameCanvas.spriteAtlas.getFrame((byte) 12);
                        int fenceX = (x - viewX) * 16 + 8 + 2;
                        int fenceY = (y - viewY) * 16 - 2;
                        g.setClip(fenceX - 4, fenceY - 4, 20, 20);
                        if (x < mapWidth - 1) {
                            g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 12), fenceX, fenceY, Graphics.TOP | Graphics.LEFT);
                        }
                        g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 13), fenceX - 3, fenceY - 4, Graphics.TOP | Graphics.LEFT);
                    }

                    //* Cerca vertical
                    if (x == 0 || x == mapWidth - 1) {
                        Image fence = GameCanvas.spriteAtlas.getFrame((byte) 11);
                        int fenceX = (x - viewX) * 16 + 8;
                        int fenceY = (y - viewY) * 16;
                        g.setClip(fenceX - 4, fenceY - 4, 20, 20);
                        // The top row gets no frame 13 here, because the horizontal pass already
                        // drew it there, and the bottom row draws neither frame.
                        if (y > 0 && y < mapHeight - 1) {
                            g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 13), fenceX - 2, fenceY - 4, Graphics.TOP | Graphics.LEFT);
                        }
                        if (y < mapHeight - 1) {
                            g.drawImage(fence, fenceX, fenceY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }
        GameCanvas.spriteAtlas.releaseFrames();
    }

    /**
     * Removes every type-0 object and frees its cell in freeGrid. The result only reports whether
     * something is in hand, not whether anything was removed.
     */
    public static final boolean removeDung() {
        for (GameObject obj = itemList; obj != null; obj = obj.next) {
            if (obj.type == 0) {
                freeGrid[obj.position[1]][obj.position[0]]--;
                //* Objetos retirados do mapa
                obj.remove();
            }
        }
        //* Item em mãos
        if (heldItem != null) return true;

        return false;
    }

    /**
     * Whether the held type may go to (x, y). Any type needs y >= 0 and a free freeGrid cell; item
     * types above 8 must also stay within x 1..mapWidth-2 and y up to mapHeight-3; and no animal
     * may stand on the cell. Animals and terrain brushes (negative types) skip the inner-area
     * test, so only freeGrid limits them.
     */
    public final boolean canPlaceAt(byte type, int x, int y) {
        //* Não pode colocar neste tile
        if (y < 0 || freeGrid[y][x] != 0) return false;

        if (type > 8) {
            //* Está fora dos limites?
            if (y < 0 ||
                    y > mapHeight - 3 ||
                    x < 1 || x > mapWidth - 2) return false;
        }

        //* Há um animal no tile?
        Animal unit = unitList;
        while (unit != null) {
            if (x == unit.position[0] &&
                    y == unit.position[1]) return false;
            unit = unit.nextAnimal;
        }
        return true;
    }

    /**
     * Whether the cursor shows the busy frame. It is true on an animal's cell, or on a nonzero
     * freeGrid cell within x 1..mapWidth-2 and y 0..mapHeight-3; outside that area it is false
     * even on blocked border cells. If the walk reaches the selected unit while it is in state 9,
     * the answer is false at once.
     */
    public final boolean cursorOccupied() {
        Animal unit = unitList;
        while (unit != null) {
            if (selectedUnit != null && selectedUnit == unit && unit.state == 9)
                return false;
            if (cursorX == unit.position[0] &&
                    cursorY == unit.position[1]) return true;
            unit = unit.nextAnimal;
        }
        if (cursorY < 0 ||
                cursorY > mapHeight - 3 ||
                cursorX < 1 || cursorX > mapWidth - 2) return false;
        if (freeGrid[cursorY][cursorX] != 0) return true;

        return false;
    }

    /**
     * 4 on tile kind 4, else 0. Callers use the 4 as a sink: paint draws sprites 4 px lower and
     * clips 4 px off their bottom.
     */
    public final int getSinkDepth(int x, int y) {
        int tileType = 0;

        // Even columns read the high nibble of the packed byte and odd columns the low one, as in
        // renderMap.
        if (x % 2 == 0) tileType = highNibble(tileMap[y * mapWidth / 2 + x / 2]);
        else tileType = lowNibble(tileMap[y * mapWidth / 2 + x / 2]);

        if (tileType == 4) return 4;

        return 0;
    }

    /**
     * Drawing order is the cached terrain, then every object in itemList, then the cursor or held
     * item, then the HUD. This method also sets softKeyActions: slot 0 is dispatched by
     * handleAction and slot 1 by handleSoftKeyRight.
     */
    public final void paint(Graphics g) {
        Image image = null;
        g.drawImage(GameCanvas.screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Subtraction binds tighter than the shift, so this is (16 - width) / 2, which centres
        // frame 10 in a cell; a 12 px frame gives 2.
        final int cursorPadding = 16 - GameCanvas.spriteAtlas.getFrame((byte) 10).getWidth() >> 1;
        int wellbeingSum = 0;
        int sinkDepth = 0;

        byte units = 0;
        for (GameObject obj = itemList; obj != null; obj = obj.next) {
            // Types 1..8 are animals. They share itemList with the objects, so they are drawn in
            // list order along with everything else.
            if (obj.type > 0 && obj.type < 9) {
                //* Pega um animal
                Animal unit = (Animal) obj;
                //* Selecionar o sprite
                if (unit.frameId == -1) image = GameCanvas.spriteAtlas.getFrame(unit.icon);
                else image = spriteSheets[unit.icon - 33].getFrame(unit.frameId);
                //* Move a unidade
                int drawX = (unit.position[0] - viewX) * 16 + unit.iconX + unit.moveOffset[0] + 4;
                // On kind-4 terrain the sprite moves down 4 px and the clip trims 4 px from its
                // bottom, so it looks sunk.
                sinkDepth = getSinkDepth(unit.position[0], unit.position[1]);
                int drawY = (unit.position[1] - viewY) * 16 + unit.iconY + unit.moveOffset[1] + 4 + sinkDepth;
                // In state 4, frame 24 is drawn below the sprite: centred for type 4 and at the
                // sprite's right edge for other types.
                if (unit.state == 4) {
                    Image popImg = GameCanvas.spriteAtlas.getFrame((byte) 24);
                    if (unit.type == 4) g.drawImage(popImg, drawX + (image.getWidth() / 2) - popImg.getWidth() / 2,
                            drawY + image.getHeight() - popImg.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    else g.drawImage(popImg, drawX + image.getWidth() - popImg.getWidth() / 2,
                            drawY + image.getHeight() - popImg.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(drawX, drawY, image.getWidth(), image.getHeight() - sinkDepth);
                if (!unit.isLeft)
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                else {
                    // Left-facing animals are drawn mirrored with the DirectGraphics horizontal
                    // flip.
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                this.drawUnitEffects(g, unit);

                //* Faz a média estatística
                units++;

                //* Mede a variação de felicidade
                wellbeingSum += unit.stats[0];
            } else {
                if (obj.type != 0) {
                    sinkDepth = getSinkDepth(obj.position[0], obj.position[1]);
                }
                int drawX = (obj.position[0] - viewX) * 16 + obj.iconX + 4;
                int drawY = (obj.position[1] - viewY) * 16 + obj.iconY + 4 + sinkDepth;

                //* Desenhar objetos estáticos
                image = GameCanvas.spriteAtlas.getFrame(obj.icon);
                g.setClip(drawX, drawY, image.getWidth(), image.getHeight() - sinkDepth);
                g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // stage also serves as the particle percentage for drawParticles.
                if (obj.stage > 0) this.drawParticles(g, (byte) 20, drawX, drawY, obj.stage);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        //* Obtém a posição do cursor em pixels
        int cursorXPixel = (cursorX - viewX) * 16;
        int cursorYPixel = (cursorY - viewY) * 16;

        //* Desenha o sprite de acordo com a ação
        if (heldItem == null) {
            int paddingX = 0;
            int paddingY = 0;
            //* Não há item em mãos
            if (selectedUnit == null) {
                //* Desenha o cursor
                if (cursorOccupied()) {
                    //* Desenha o cursor sujo, indicando ocupado
                    image = GameCanvas.spriteAtlas.getFrame((byte) 9);
                    //* Definir botão do meio
                    boolean isItem = false;
                    // The middle key removes a type-0 object on this cell (0x10, handleAction case
                    // 16) and otherwise picks up whatever is there (0x0E, case 14). The right key
                    // stays 0x11, save and exit.
                    GameObject obj = itemList;
                    while (obj != null) {
                        if (obj.type == 0 &&
                                obj.position[0] == cursorX &&
                                obj.position[1] == cursorY) {
                            isItem = true;
                            break;
                        }
                        obj = obj.next;
                    }
                    GameCanvas.softKeyActions[0] = (isItem) ? (byte) 0x10 : (byte) 0x0E;
                    GameCanvas.softKeyActions[1] = (byte) 0x11;

                    paddingY = -6;
                    paddingX = 4;
                } else {
                    // Desenha o cursor pontilhado
                    image = GameCanvas.spriteAtlas.getFrame((byte) 10);
                    // 0x12 opens menu 2 through handleAction case 18.
                    GameCanvas.softKeyActions[0] = (byte) 0x12;
                    GameCanvas.softKeyActions[1] = (byte) 0x11;
                }

                g.drawImage(image, cursorXPixel + cursorPadding + 4 + paddingX, cursorYPixel + cursorPadding + 4 +
                                paddingY, Graphics.TOP | Graphics.LEFT
                );
            } else {
                //* Cursor clone
                image = GameCanvas.spriteAtlas.getFrame((byte) 8);

                //* Desenha o cursor no lugar do animal em questão
                int animalWidth;
                if (selectedUnit.frameId == -1) animalWidth = GameCanvas.spriteAtlas.getFrame(
                        selectedUnit.icon).getWidth();
                else {
                    animalWidth = spriteSheets[selectedUnit.icon - 33].getFrame(
                            selectedUnit.frameId).getWidth();
                }
                // Frame 8 is drawn centred on the animal's right edge and just above its top.
                g.drawImage(image, (selectedUnit.position[0] - viewX) * 16 + selectedUnit.iconX +
                        selectedUnit.moveOffset[0] + 4 + animalWidth - image.getWidth() / 2,
                        (selectedUnit.position[1] - viewY) * 16 + selectedUnit.iconY + selectedUnit.moveOffset[1] + 4
                                - image.getHeight(), Graphics.TOP | Graphics.LEFT
                );

                //* Define os botões inferiores
                GameCanvas.softKeyActions[0] = 0x07;
                // 0x07 opens the unit menu (handleAction case 7), and 0x04 cancels
                // (handleSoftKeyRight case 4).
                GameCanvas.softKeyActions[1] = 0x04;

                //* Mover o cursor para o animal
                cursorX = (byte) selectedUnit.position[0];
                // The cursor follows the selected animal, so the view keeps it on screen.
                cursorY = (byte) selectedUnit.position[1];

                this.scrollToCursor();
            }
        } else {
            //* Segurando "mão cheia"
            if (heldItem.type > -1) {
                // Green when the held object fits here and red otherwise; 0x0F places it
                // (handleAction case 15).
                if (this.canPlaceAt(heldItem.type, this.cursorX, this.cursorY)) {
                    image = GameCanvas.spriteAtlas.getFrameGreen(heldItem.icon);
                    GameCanvas.softKeyActions[0] = (byte) 0x0F;
                    GameCanvas.softKeyActions[1] = 0x04;
                } else {
                    image = GameCanvas.spriteAtlas.getFrameRed(heldItem.icon);
                    // A red object taken from the map offers 0x09, the discard prompt, only when
                    // the cursor is in the two outermost rows or columns. Elsewhere the middle key
                    // does nothing.
                    if (!isPlacing || (cursorY >= 2 && cursorY <= mapHeight - 3
                            && cursorX >= 2 && cursorX <= mapWidth - 3)) {
                        GameCanvas.softKeyActions[0] = 0x00;
                    } else GameCanvas.softKeyActions[0] = (byte) 0x09;
                    GameCanvas.softKeyActions[1] = 0x04;
                }
                // The held sprite is offset by its centerX and centerY, and frame 9 is drawn over
                // the cell as the cursor.
                int menuX = cursorXPixel + heldItem.centerX + 4;
                int menuY = cursorYPixel + heldItem.centerY + 4;
                g.drawImage(image, menuX, menuY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 9), cursorXPixel + 4 + 4,
                        cursorYPixel - 6 + 4, Graphics.TOP | Graphics.LEFT
                );

                //* Desenha balao de "agua" para os animais
                if (heldItem.icon >= 33 && heldItem.icon < 37) {
                    // Held animals (icons 33..36) show frame 19 for a female and frame 21 for a
                    // male.
                    if (heldItem.gender == 0) {
                        g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 19), menuX + image.getWidth() / 2, menuY + image.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 21), menuX + image.getWidth() / 2, menuY + image.getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // selected marks an item charged on each placement, so its price is shown beside
                // it.
                if (heldItem.selected) {
                    //* Obtem o custo do item
                    String costText = "-$" + GameObject.typeCosts[heldItem.type];
                    GameCanvas.drawPopupBox(g, costText, menuX + image.getWidth(), menuY + image.getHeight() / 2,
                            0xFFFFFF);
                }
            } else {
                //* Desenha a borda de seleção
                int bbyOffset = 16 * (heldItem.type + 1);
                image = GameCanvas.spriteAtlas.getFrame(heldItem.icon);
                for (byte i = 0; i < 4; i++) {
                    g.setClip((cursorX - viewX + i % 2) * 16 + 4, (cursorY - viewY + i / 2)
                            * 16 + 4, 16, 16);
                    g.drawImage(image, (cursorX - viewX + i % 2) * 16 + 4,
                            (cursorY - viewY + i / 2) * 16 + bbyOffset + 4,
                            Graphics.TOP | Graphics.LEFT
                    );
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0xFFD95A);
                // The outline covers the 2x2 block that setTileKind paints.
                g.drawRect(cursorXPixel + 4, cursorYPixel + 4, 16 * (2 + 0), 16 * (2 + 0));

                //* Obtem o custo do item
                final String text2 = "-$" + GameObject.typeCosts[19 - (heldItem.type + 1)];
                GameCanvas.drawPopupBox(g, text2, cursorXPixel + 4 + 16 * (2 + 0), cursorYPixel + 4 + 16,
                        0xFFFFFF
                );

                //* Definir botão central
                GameCanvas.softKeyActions[0] = 0x0F;
                GameCanvas.softKeyActions[1] = 0x04;
            }
        }

        //* Desenhar cabeçalho (score)
        if (score > lastScore) scoreColor = 0x00FF00;
        else if (score < lastScore) scoreColor = 0xFF0000;

        // Negative money shows as "-$" and its magnitude, so -250 reads -$250.
        String text = (score > -1) ? "$" + score : "-$" + (-score);
        GameCanvas.drawPopupBox(g, text, 2, 1, scoreColor);
        // lastScore is refreshed each paint, so the colour changes only when the money changes and
        // then stays.
        lastScore = score;
        // Average wellbeing over the animals drawn, using integer division. Nothing is drawn when
        // there are no animals.
        if (units > 0) this.drawHappiness(g, wellbeingSum / units);
    }

    /**
     * Draws the wellbeing box at the top right: a 9 px face from frame 6 and then the percent
     * text, green above 49 and red otherwise. Frame 6 is shifted under a 9x9 clip, 12 px left when
     * above 49 and 22 px up otherwise, to pick the part that shows.
     */
    public final void drawHappiness(Graphics g, int percent) {
        String text = ":" + percent + "%";
        // The width is the text plus 9 px for the face and 2 px of padding.
        int boxWidth = GameCanvas.fonts[0].stringWidth(text) + 9 + 2;
        int boxHeight = GameCanvas.getFontHeight((byte) 0) + 3;
        int boxX = GameCanvas.screenWidth - boxWidth;
        Image face = GameCanvas.spriteAtlas.getFrame((byte) 6);

        g.setColor(0x796832);
        g.fillRect(boxX - 2, 1, boxWidth, boxHeight);
        g.setColor(0xFFD95A);
        g.drawRect(boxX - 2, 1, boxWidth, boxHeight);

        //* Desenhar ícone
        if (percent > 49) {
            g.setClip(GameCanvas.screenWidth - boxWidth, 3, 9, 9);
            g.drawImage(face, GameCanvas.screenWidth - boxWidth - 12, 3,
                    Graphics.TOP | Graphics.LEFT
            );
        } else {
            g.setClip(GameCanvas.screenWidth - boxWidth, 3, 9, 9);
            g.drawImage(face, GameCanvas.screenWidth - boxWidth, -19,
                    Graphics.TOP | Graphics.LEFT
            );
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawShadowedString(g, 0, percent > 49 ? 0x00FF00 : 0xFF0000, text,
                GameCanvas.screenWidth - boxWidth + 9, 3, Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Draws the animal's overlays in a fixed order: eating, cooling, stage particles, brushing and
     * washing while their deadlines lie ahead, fighting, then the queued gestures. Positions use
     * the sprite origin without the sink offset, so they ignore getSinkDepth.
     */
    public final void drawUnitEffects(Graphics g, Animal unit) {
        //* Obtem o timestamp em milissegundos
        long gameTime = System.currentTimeMillis();

        int drawX = (unit.position[0] - viewX) * 16 + unit.iconX + unit.moveOffset[0] + 4;
        int drawY = (unit.position[1] - viewY) * 16 + unit.iconY + unit.moveOffset[1] + 4;
        Image sprite = null;

        if (unit.frameId == -1) sprite = GameCanvas.spriteAtlas.getFrame(unit.icon);
        else sprite = spriteSheets[unit.icon - 33].getFrame(unit.frameId);

        if (unit.isEating) {
            //* Comer
            Image eat = GameCanvas.spriteAtlas.getFrame((byte) 22);
            int eatY = drawY - eat.getHeight();
            int eatX;
            // Facing left, the eating picture sits a third of its width to the left of the sprite;
            // facing right, it sits at the sprite's right edge.
            if (unit.isLeft) eatX = drawX - eat.getWidth() / 3;
            else eatX = drawX + sprite.getWidth();
            g.setClip(eatX, eatY, 24, eat.getHeight());
            // Frame 22 holds three 24 px pictures, and the picture advances every two ticks.
            // tickCount 5 gives (5 >> 1) % 3 = 2, which draws the strip 48 px to the left.
            int xpos = eatX - 24 * ((unit.tickCount >> 1) % 3);
            if (unit.isLeft) {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(eat, xpos, eatY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
            } else
                g.drawImage(eat, xpos, eatY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Progress 4 draws a single particle.
        if (unit.cooling) {
            //* Esfriando
            drawParticles(g, (byte) 14, drawX, drawY, 4);
        }

        if (unit.stage > 0) {
            this.drawParticles(g, (byte) 20, drawX, drawY, unit.stage);
        }

        // brushedUntil and washedUntil are deadlines, and each effect shows until the clock
        // passes its deadline.
        if (unit.brushedUntil > gameTime) {
            this.drawParticles(g, (byte) 15, drawX, drawY, 50);
        }

        if (unit.washedUntil > gameTime) {
            this.drawParticles(g, (byte) 17, drawX, drawY, 50);
        }

        if (unit.isFighting) {
            //* Luta
            if (unit.icon == 35) {
                // For icon 35 the fight effect moves to mid-height and 4 px right.
                drawY += sprite.getHeight() / 2;
                drawX += 4;
            }
            this.drawParticles(g, (byte) 18, drawX, drawY, 100);
        }

        drawGestures(g, unit);
    }

    /**
     * Draws up to three queued gestures for the animal from atlas frame 6, each clipped to one
     * rectangle from gestureRects.
     */
    public final void drawGestures(Graphics g, Animal animal) {
        int startIndex = animal.queueHead;
        int delayIndex = animal.tickCount;
        byte[] gestureTypes = animal.queueKinds;
        byte[] gestureX = animal.queueOffsetX;
        byte[] gestureY = animal.queueOffsetY;
        long[] gestureDuration = animal.queueTimes;
        int posX = (animal.position[0] - viewX) * 16 + animal.iconX + animal.moveOffset[0] + 4;
        int posY = (animal.position[1] - viewY) * 16 + animal.iconY + animal.moveOffset[1] + 4;
        int maxVisible;
        // At most three gestures show, even when more are queued.
        if ((maxVisible = animal.queueSize) > 3) {
            maxVisible = 3;
        }
        for (int i = 0; i < maxVisible; ++i) {
            // The queue is a ring of 8 slots, (head + i) & 7, so head 6 with i 2 gives slot 0. A
            // negative time ends the visible part early.
            int index = startIndex + i & 7;
            long delayValue = gestureDuration[index];
            if (delayValue < 0L) {
                break;
            }
            byte[] currentGesture = gestureFrames[gestureTypes[index]];
            // tickCount picks the frame. Kind 5 with tickCount 7 gives 7 % 5 = 2, which is record
            // 3, starting at short 18.
            byte rectNumber = currentGesture[delayIndex % currentGesture.length];
            // Each gestureRects record is six shorts, so number*4 + number*2 gives its start;
            // number 5 starts at 30. Offsets 0 and 1 shift atlas frame 6 under the clip, 2 and 3
            // are the clip width and height, and 4 and 5 are an anchor subtracted from the gesture
            // position. The table holds 114 shorts, which is 19 records, so every value in
            // gestureFrames must stay within 0..18.
            int rectIndex = rectNumber << 2;
            rectIndex += rectNumber << 1;
            int clipX = posX + gestureX[index] - gestureRects[rectIndex + 4];
            int clipY = posY + gestureY[index] - gestureRects[rectIndex + 5];
            g.setClip(clipX, clipY, gestureRects[rectIndex + 2], gestureRects[rectIndex + 3]);
            g.drawImage(GameCanvas.spriteAtlas.getFrame((byte) 6), clipX - gestureRects[rectIndex + 0], clipY - gestureRects[rectIndex + 1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Keys arrive as keypad codes. The keys 2, 4, 6 and 8 move the cursor.
     */
    public final void handleKey(int key) {
        actionPending = false;

        //* Com item em mãos só as teclas de movimento são tratadas
        if (heldItem == null ||
                (key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3 &&
                        key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM9 && key != Canvas.KEY_NUM0 &&
                        key != Canvas.KEY_POUND && key != Canvas.KEY_STAR)) {
            // With something in hand, keys 1, 3, 7, 9, 0, # and * are ignored, and the movement
            // keys still work.
            switch (key) {
                case Canvas.KEY_POUND: {
                    actionPending = true;

                    //* Obtem o animal na posicao do cursor
                    Animal unitSelected = null;

                    // Info goes to the selected unit if there is one, else to the animal under the
                    // cursor, then to an object there, then to the terrain kind.
                    if (selectedUnit == null) {
                        Animal unit = unitList;
                        while (unit != null) {
                            if (unit.position[0] == cursorX &&
                                    unit.position[1] == cursorY) {
                                unitSelected = unit;
                                break;
                            }
                            unit = unit.nextAnimal;
                        }
                    } else unitSelected = selectedUnit;

                    if (unitSelected != null) {
                        String description = Menu.describeAnimal(unitSelected);

                        GameCanvas.showMessage(SaveData.getString(26), description,
                                (byte) 0, (byte) 0x04
                        );
                        break;
                    }

                    //* Verificar se há um objeto na posicao
                    GameObject itemSelected = null;
                    GameObject obj2 = itemList;
                    while (obj2 != null) {
                        if (obj2.position[0] == cursorX && obj2.position[1] == cursorY) {
                            itemSelected = obj2;
                            GameCanvas.showPopup(obj2.label, (cursorX - viewX) * 16 + 8,
                                    (cursorY - viewY) * 16 + 8
                            );
                            break;
                        }
                        obj2 = obj2.next;
                    }

                    // Row -1 lies above the map and has no terrain entry.
                    if (itemSelected == null && cursorY >= 0) {
                        //* Obtem o tipo do tile
                        final int tileKind;
                        if (cursorX % 2 == 0) {
                            tileKind = highNibble(tileMap[cursorY * mapWidth / 2 + cursorX / 2]);
                        } else {
                            tileKind = lowNibble(tileMap[cursorY * mapWidth / 2 + cursorX / 2]);
                        }

                        GameCanvas.showPopup(SaveData.getString(GameObject.typeNameIds[19 + tileKind]),
                                (cursorX - viewX) * 16 + 8, (cursorY - viewY) * 16 + 8
                        );
                    }
                    break;
                }
                case Canvas.KEY_STAR:
                    // * acts as the right soft key only while that key holds 0x11, the
                    // save-and-exit action.
                    if (GameCanvas.softKeyActions[1] == 0x11) {
                        this.handleSoftKeyRight();
                    }
                    break;
                case Canvas.KEY_NUM0:
                    // 0 opens menu 2, as the 0x12 soft key does.
                    ZooMIDlet.menu = Menu.load((byte) 2);
                    Menu.showDialog(true, "");
                    ZooMIDlet.gameMode = 5;
                    break;
                // Keys 1, 3, 7 and 9 run menu actions 24, 28, 25 and 31. The first three are the
                // lists that collectUnitTypes builds.
                case Canvas.KEY_NUM1:
                    actionPending = true;
                    Menu.runAction(24);
                    break;
                case Canvas.KEY_NUM2:
                    cursorY--;
                    // Up may go one row past the top, to -1.
                    if (cursorY < -1) cursorY = -1;
                    break;
                case Canvas.KEY_NUM3:
                    actionPending = true;
                    Menu.runAction(28);
                    break;
                case Canvas.KEY_NUM4:
                    cursorX--;
                    if (cursorX < 0) cursorX = 0;
                    break;
                case Canvas.KEY_NUM6:
                    cursorX++;
                    if (cursorX > mapWidth - 1) cursorX = (byte) (mapWidth - 1);
                    break;
                case Canvas.KEY_NUM7:
                    actionPending = true;
                    Menu.runAction(25);
                    break;
                case Canvas.KEY_NUM8:
                    cursorY++;
                    if (cursorY > mapHeight - 1) cursorY = (byte) (mapHeight - 1);
                    break;
                case Canvas.KEY_NUM9:
                    actionPending = true;
                    Menu.runAction(31);
                    break;
                default:
                    break;
            }
        }

        //* Ajusta a câmera para enquadrar o cursor
        this.scrollToCursor();

        //* Fecha o popup
        if (key != Canvas.KEY_POUND && key != Canvas.KEY_NUM1 &&
                key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM7) {
            // #, 1, 3 and 7 leave any popup open; every other key closes it.
            GameCanvas.hidePopup();
        }
    }


    /**
     * Sets only the target view, which tick applies. It keeps the cursor at least one column and
     * two rows in from the view's left and top, and within visibleCols-2 and visibleRows-2 of the
     * view start. With visibleCols 7 and the view at 0, moving the cursor to x 6 gives 6 > 5, so
     * the view moves to 1.
     */
    public final void scrollToCursor() {
        if (cursorX - targetViewX > visibleCols - 2) targetViewX = (byte) (cursorX - visibleCols + 2);
        else if (cursorX < targetViewX + 1) targetViewX = (byte) (cursorX - 1);

        if (cursorY - targetViewY > visibleRows - 2) targetViewY = (byte) (cursorY - visibleRows + 2);
        else if (cursorY < targetViewY + 2) targetViewY = (byte) (cursorY - 2);
    }

    /**
     * Dispatches on softKeyActions[1], the right soft key code set by paint or by the cases below.
     */
    public final void handleSoftKeyRight() {
        GameCanvas.hidePopup();

        switch (GameCanvas.softKeyActions[1]) {
            // Cancel. An object taken from the map goes back to the cell stored in its position
            // field; an item comes back as a new GameObject, and freeGrid is incremented again to
            // undo the decrement from handleAction case 14. An item not taken from the map, or a
            // brush, is simply dropped, and with nothing in hand the selected unit is cleared.
            case 4: {
                //* Fechar menu
                if (GameCanvas.textLines != null) {
                    GameCanvas.clearTextList();
                }
                if (isPlacing) {
                    if (heldItem != null) {
                        //* Devolver o item para o mapa
                        if (heldItem.type > 0 && heldItem.type < 9) {
                            //* animal
                            ((Animal) heldItem).placeInList(heldItem.position[0], heldItem.position[1],
                                    heldItem.type
                            );
                            ((Animal) heldItem).chooseNextAction();
                        } else {
                            // Item
                            GameObject obj = new GameObject();
                            obj.place(heldItem.position[0], heldItem.position[1], heldItem.type, true);
                            obj.updateLabel();
                            freeGrid[heldItem.position[1]][heldItem.position[0]]++;
                        }
                        heldItem.selected = false;
                    }
                } else {
                    if (heldItem == null) {
                        //* Desconfirma o clone do animal
                        if (selectedUnit != null) selectedUnit = null;
                    }
                }
                heldItem = null;

                //* Define os botões da barra inferior
                GameCanvas.softKeyActions[1] = (byte) 0x11;
                GameCanvas.softKeyActions[0] = (byte) 0x12;
                isPlacing = false;
                return;
            }
            case 6: {
                //* Fechar popup
                if (GameCanvas.textLines != null) {
                    GameCanvas.clearTextList();

                    this.renderMap();

                    //* Parar de parpadear
                    GameCanvas.stage = -1;

                    //* Define o botão central
                    GameCanvas.softKeyActions[1] = 0x04;
                    // After the message closes, the middle key offers the discard prompt for the
                    // held object.
                    GameCanvas.softKeyActions[0] = (byte) 0x09;
                    GameCanvas.confirmPending = false;
                    return;
                }
                break;
            }
            // Asks before quitting without saving; the answer is handled in handleAction case 5.
            case 8: {
                GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(166),
                        (byte) 0x05, (byte) 6
                );
                GameCanvas.confirmPending = true;
                break;
            }
            // Save and exit: the level is written before menu 1 opens.
            case 17:
                //* Gravar dados
                this.saveProgress();

                //* Voltar ao menu
                ZooMIDlet.menu = Menu.load((byte) 1);
                Menu.showDialog(true, "");
                ZooMIDlet.gameMode = 5;

                ZooMIDlet.playSound(0);
                return;
            default:
                break;
        }
    }

    /**
     * Dispatches on softKeyActions[0], the middle key code that paint set this frame.
     */
    public final void handleAction() {
        GameCanvas.hidePopup();

        switch (GameCanvas.softKeyActions[0]) {
            // Closes a message. While isPlacing, the held object is dropped without going back to
            // the map, and the keys reset.
            case 5:
                //* Fechar popup
                if (isPlacing) {
                    //* Cancelar a seleção feita
                    heldItem = null;
                    selectedUnit = null;
                    GameCanvas.softKeyActions[1] = 0x11;
                    GameCanvas.softKeyActions[0] = 0x12;
                }
                GameCanvas.clearTextList();

                this.renderMap();

                //* Parar de parpadear o tile
                GameCanvas.stage = -1;

                if (heldItem == null) isPlacing = false;

                // This is set by the quit prompt in handleSoftKeyRight case 8, and leads back to
                // menu 0.
                if (GameCanvas.confirmPending) {
                    //* Sessão terminada
                    ZooMIDlet.menu = Menu.load((byte) 0);
                    ZooMIDlet.gameMode = 3;
                    Menu.showDialog(true, "");

                    ZooMIDlet.playSound(0);

                    GameCanvas.confirmPending = false;
                    return;
                }
                break;
            case 7:
                //* Abre o menu de opções para o animal selecionado
                ZooMIDlet.menu = Menu.load((byte) 3);
                Menu.showDialog(true, "");
                ZooMIDlet.gameMode = 5;
                return;
            case 9: {
                //* Pergunta de confirmação sobre o item em mãos
                String discardText = SaveData.getString(113) + heldItem.label + "?";
                GameCanvas.showMessage(SaveData.getString(96), discardText, (byte) 0x05,
                        (byte) 6
                );
                return;
            }
            case 14: {
                //* Item/animal pegar
                GameObject itemSelected = null;

                //* Verifica os animais
                for (Animal ani = unitList; ani != null; ani = ani.nextAnimal) {
                    // An animal under the cursor opens menu 3 for it instead of being picked up.
                    if (cursorX == ani.position[0] &&
                            cursorY == ani.position[1]
                    ) {
                        ZooMIDlet.menu = Menu.load((byte) 3);
                        Menu.showDialog(true, "");
                        selectedUnit = ani;
                        ZooMIDlet.gameMode = 5;
                        return;
                    }
                }

                //* Verifica a posição do cursor no mapa
                for (GameObject obj2 = itemList; obj2 != null; obj2 = obj2.next) {
                    // Any other object on the cell leaves the map for the hand, and isPlacing is
                    // set so that cancelling can return it.
                    if (cursorX == obj2.position[0] &&
                            cursorY == obj2.position[1]) {
                        itemSelected = obj2;
                        // The cell is freed as soon as the object is picked up; cancelling with
                        // handleSoftKeyRight case 4 restores it.
                        freeGrid[obj2.position[1]][obj2.position[0]]--;
                        obj2.remove();
                        break;
                    }
                }
                if (itemSelected != null) {
                    //* Insere-o em mãos
                    heldItem = itemSelected;
                    isPlacing = true;

                    GameCanvas.softKeyActions[1] = 0x04;
                    return;
                }
                break;
            }
            // Places what is held. Animals and items must pass canPlaceAt; brushes skip it. A new
            // animal or item costs typeCosts[type], and a painted 2x2 block costs typeCosts[19 +
            // kind]. Bought items and brushes stay in hand for another placement, while animals
            // and moved items leave the hand.
            case 15: {
                //* Colocar/trocar item
                isPlacing = false;

                //* Verifica se poderá ser colocado
                if (heldItem.type > -1 && !this.canPlaceAt(heldItem.type, cursorX, cursorY)) {
                    return;
                }

                //* Verifica se é um animal
                if (heldItem.type > 0 && heldItem.type < 9) {
                    if (heldItem.selected == true) {
                        //* Cria e coloca o animal
                        if (spriteSheets[heldItem.icon - 33] == null) {
                            // A sheet loads on the first use of a species and stays for the rest
                            // of the level.
                            spriteSheets[heldItem.icon - 33] = new SpriteSheet();
                            //* Carregar a spriteSheet
                            spriteSheets[heldItem.icon - 33].load(animalNames[(heldItem.icon - 33)]);
                        }
                        // The new animal takes the held one's gender and type; the held object is
                        // not itself placed.
                        Animal newAnimal = new Animal();

                        newAnimal.placeInList(cursorX, cursorY, heldItem.type);
                        newAnimal.gender = heldItem.gender;

                        newAnimal.updateLabel();

                        //* Atualizar o preço
                        score -= GameObject.typeCosts[heldItem.type];

                        updateUnits();
                    } else {
                        //* Recoloca o animal no mapa
                        ((Animal) heldItem).placeInList(cursorX, cursorY, heldItem.type);
                        ((Animal) heldItem).chooseNextAction();
                    }
                    heldItem.selected = false;
                } else {
                    if (heldItem.type > -1) {
                        //* Verifica limite de objetos no mapa
                        if (countPlacedItems() >= 7) {
                            // At 7 placed items of types 9..17 the item stays in hand and a
                            // message shows instead.
                            GameCanvas.showMessage(SaveData.getString(96),
                                    SaveData.getString(115),
                                    (byte) 0, (byte) 0x04
                            );
                            actionPending = true;
                            return;
                        }

                        // Cria e coloca o item
                        GameObject obj = new GameObject();
                        obj.place(cursorX, cursorY, heldItem.type, true);

                        obj.updateLabel();

                        // Counts the new object on its cell, matching the decrement made on
                        // pickup.
                        freeGrid[cursorY][cursorX]++;

                        //* Item comprado continua em mãos
                        if (heldItem.selected == true) {
                            //* Atualizar o preço
                            score -= GameObject.typeCosts[heldItem.type];
                            return;
                        }
                    } else {
                        //* Pinta o terreno
                        if (heldItem.type < 0) {
                            // Paints the 2x2 block at the cursor, then charges for it, refreshes
                            // appeal and rebuilds the terrain cache.
                            setTileKind(cursorX, cursorY, -(heldItem.type + 1));
                            int tileKind = -(heldItem.type + 1);
                            score -= GameObject.typeCosts[19 + tileKind];
                            updateUnits();
                            this.renderMap();
                            return;
                        }
                    }
                }

                //* Define os botões inferiores
                GameCanvas.softKeyActions[1] = 0x11;
                GameCanvas.softKeyActions[0] = 0x12;

                if (heldItem.type < 0) {
                    GameCanvas.spriteAtlas.releaseFrames();
                }

                //* Limpa o item em mãos
                heldItem = null;
                return;
            }
            case 16: {
                //* Remove um item já colocado
                for (GameObject obj2 = itemList; obj2 != null; obj2 = obj2.next) {
                    // Removes only a type-0 object on the cursor's cell and frees that cell.
                    if (obj2.type == 0 &&
                            obj2.position[0] == cursorX &&
                            obj2.position[1] == cursorY) {
                        freeGrid[obj2.position[1]][obj2.position[0]]--;
                        obj2.remove();
                        break;
                    }
                }
                return;
            }
            case 18: {
                ZooMIDlet.menu = Menu.load((byte) 2);
                Menu.showDialog(true, "");
                ZooMIDlet.gameMode = 5;
                return;
            }
            case 19: {
                //* Fecha a info, mas deixa o jogo pausado durante algum tempo
                GameCanvas.clearTextList();

                this.renderMap();

                GameCanvas.stage = -1;

                //* Define os botões inferiores
                GameCanvas.softKeyActions[1] = 0x11;
                GameCanvas.softKeyActions[0] = 0x12;

                //* Dá mais tempo ao jogador
                nextActionTime = System.currentTimeMillis() + 1000L + pendingDelay;
                pendingDelay = 0;
                timeoutTime = System.currentTimeMillis() + 10000L;
                break;
            }
            case 23: {
                //* Define os botões inferiores
                GameCanvas.softKeyActions[1] = 0x11;
                GameCanvas.softKeyActions[0] = 0x12;
                GameCanvas.clearTextList();

                this.renderMap();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Writes record z<world>e<level>: savedScore, the packed tileMap, then items as type, x and y
     * ending with -1, then animals as type, x, y, gender, label, stats, needLevels and the
     * cooldown left in ms, ending with -1. The tutorial level is never saved. Errors are
     * swallowed, and the output is closed either way.
     */
    public final void saveProgress() {
        if (worldIndex == 0 && levelIndex == 0) return;

        final String path = "z" + worldIndex + "e" + levelIndex;
        SaveData data = new SaveData();
        int saved = -1;
        data.beginWrite();
        try {
            data.writeInt(savedScore);

            //* Grava o mapa
            data.writeByteArray(tileMap);

            //* Grava os objetos
            GameObject obj = itemList;
            while (obj != null) {
                // Only items (types 9 to 17) are written. Their types must be non-negative,
                // because the reader stops at the first negative byte.
                if (obj.isItem()) {
                    data.writeByte(obj.type);
                    data.writeShort((short) obj.position[0]);
                    data.writeShort((short) obj.position[1]);
                }
                obj = obj.next;
            }
            data.writeByte(-1);

            //* Obtem timestamp em milissegundos
            long now = System.currentTimeMillis();

            //* Grava os animais
            Animal unit = unitList;
            while (unit != null) {
                data.writeByte(unit.type);
                data.writeShort((short) unit.position[0]);
                data.writeShort((short) unit.position[1]);
                data.writeByte(unit.gender);
                data.writeUTF(unit.label);
                data.writeIntArray(unit.stats);
                data.writeByteArray(unit.needLevels);

                int remaining;
                // The cooldown is stored as time left, so it resumes relative to the next load;
                // one that has already expired is stored as 0.
                if (now > unit.cooldownUntil) remaining = 0;
                else remaining = (int) (unit.cooldownUntil - now);

                data.writeInt(remaining);
                unit = unit.nextAnimal;
            }
            data.writeByte(-1);

            //* Gravar o registro
            saved = data.saveRecord(path, 1);
        } catch (Exception e) {
        }
        data.closeOutput();

        // score goes to ZooMIDlet.scores rather than the record, and only once the record is
        // written, so the money kept is always that of the last record written.
        if (saved > 0) ZooMIDlet.scores[worldIndex][levelIndex] = score;
    }

    /**
     * Reads the record in saveProgress's format and rebuilds tileMap, tileCounts, the objects and
     * the animals. Without a record, levels 0 and 1 of world 0 get a fixed starting layout and
     * other levels keep the pattern map from startLevel. A read error stops loading and keeps what
     * was read so far.
     */
    public final void loadProgress() {
        final String path = "z" + worldIndex + "e" + levelIndex;

        SaveData data = new SaveData();
        if (data.openRecord(path, 1)) {
            try {
                savedScore = data.readInt();

                //* Carrega o mapa
                tileMap = data.readByteArray();
                // tileCounts is rebuilt from the loaded bytes, counting both nibbles of each.
                tileCounts = new byte[8];
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth / 2; x++) {
                        byte tile = tileMap[y * mapWidth / 2 + x];

                        //* Deixa os tiles na lista
                        tileCounts[tile & 0x0F]++;
                        tileCounts[(tile & 0xF0) >> 4]++;
                    }
                }

                //* Carregar os objetos
                byte type;
                // -1 ends each section, as saveProgress writes it.
                while ((type = data.readByte()) >= 0) {
                    final short x = data.readShort();
                    final short y = data.readShort();

                    //* Cria e coloca o item
                    GameObject obj = new GameObject();
                    obj.place(x, y, type, true);

                    obj.updateLabel();

                }

                //* Obtem timestamp em milissegundos
                long now = System.currentTimeMillis();

                //* animais
                while ((type = data.readByte()) >= 0) {
                    final short x = data.readShort();
                    final short y = data.readShort();


                    //* Cria e coloca o animal
                    Animal unit = new Animal();
                    unit.placeInList(x, y, type);

                    // The label set here is then replaced by the saved name.
                    unit.updateLabel();

                    unit.gender = data.readByte();
                    unit.label = data.readUTF();
                    unit.stats = data.readIntArray();
                    unit.needLevels = data.readByteArray();
                    int remaining = data.readInt();

                    // 0 means expired, so the deadline is set 1 ms in the past.
                    if (remaining == 0) unit.cooldownUntil = now - 1;
                    else unit.cooldownUntil = now + remaining;

                    //* Carregar a spriteSheet
                    int sheet = unit.icon - 33;
                    if (spriteSheets[sheet] == null) {
                        spriteSheets[sheet] = new SpriteSheet();
                        spriteSheets[sheet].load(animalNames[sheet]);
                    }
                }
            } catch (Exception ignore) {
            }
            data.closeInput();

            //* Não carregar níveis pré-fabricados
            return;
        }

        // Fixed layout: i runs 0..2 and paints 2x2 kind-1 blocks at (1,5), (3,5) and (5,5). For i
        // 0 and 1 it places items of types 0x0F and 0x0A: level 0 puts them at (2,2), (4,2) and
        // (1,5), (3,5), while level 1 puts them at (1,1), (3,1) and (2,3), (4,3). Kind-4 blocks go
        // at (4,3) for level 0 and at (2,3) and (4,3) for level 1. Kind 3 goes at (1,1), and level
        // 1 also gets a 0x11 item at (3,5).
        if (worldIndex == 0) {
            if (levelIndex == 0 || levelIndex == 1) {

            for (int i = 0; i < 3; i++) {
                this.setTileKind(1 + i * 2, 5, 1);

                if (i < 2) {
                    GameObject obj = new GameObject();
                    obj.place((levelIndex == 0) ? (2 + i * 2): (1 + i * 2),
                        (levelIndex == 0) ? 2 : 1, (byte) 0x0F, true);
                    obj.updateLabel();

                    obj = new GameObject();
                    obj.place((levelIndex == 0) ? (1 + i * 2): (2 + i * 2),
                        (levelIndex == 0) ? 5 :  3, (byte) 0x0A, true);
                    obj.updateLabel();

                    if (levelIndex == 1 || i == 1) {
                        setTileKind(2 + i * 2, 3, 4);
                    }
                }

                if (i < 1) {
                    if (levelIndex == 1) {
                        GameObject obj2 = new GameObject();
                        obj2.place(3, 5, (byte) 0x11, true);
                        obj2.updateLabel();
                    }

                    setTileKind(1, 1, 3);
                }
            }
            }
        }
    }

    /**
     * Paints the 2x2 block whose top-left is (tx,ty), skipping cells above the top or past the
     * right or bottom edge, and moves each cell between tileCounts bins. tileKind must lie within
     * 0..7 to fit both one nibble and tileCounts. For tx 3 and ty 5 the cells are (3,5), (4,5),
     * (3,6) and (4,6).
     */
    public final void setTileKind(int tx, int ty, int tileKind) {
        for (int i = 0; i < 4; i++) {
            //* Verifica os limites
            if (tx + (i & 1) > mapWidth - 1 || ty + (i / 2) < 0 || ty + (i / 2) > mapHeight - 1) continue;

            //* Obter indice no mapa
            final int index = (ty + (i / 2)) * mapWidth / 2 + (tx + (i & 1)) / 2;
            byte tile = tileMap[index];
            int tile2 = 0;

            //* Colunas pares usam o nibble alto
            if ((tx + (i & 1) & 1) == 0) {
                // The old kind's bin loses one before the new kind's gains one, so tileCounts
                // stays equal to the map.
                tileCounts[(tile & 0xF0) >> 4]--;
                tile2 = (tile & 0x0F) | tileKind << 4;
            } else {
                tileCounts[tile & 0x0F]--;
                tile2 = (tile & 0xF0) | tileKind;
            }
            //* Deixa o tile na lista
            tileCounts[tileKind]++;
            tileMap[index] = (byte) tile2;
        }
    }

    /**
     * The gender for a new animal of the given one's type: 1 (male) when more of its species are
     * female than male, else 0 (female), so a tie gives a female.
     */
    public static final byte balancedGender(GameObject animal) {
        byte femaleCount = 0;
        byte maleCount = 0;

        for (Animal unit = unitList; unit != null; unit = unit.nextAnimal) {
            if (unit.type == animal.type) {
                if (unit.gender == 0) femaleCount++;
                else maleCount++;
            }
        }
        int gender = 0;
        if (femaleCount > maleCount) gender = 1;

        return (byte) gender;
    }

    /**
     * Selects the first animal whose label equals the name, or none if no label matches.
     */
    public static final void selectUnitByName(String label) {
        selectedUnit = null;
        for (Animal unit = unitList; unit != null; unit = unit.nextAnimal) {
            if (unit.label.equals(label)) {
                selectedUnit = unit;
                return;
            }
        }
    }

    /**
     * Needs selectedUnit to be set. It moves that animal from the map to the hand with isPlacing
     * set, so cancelling puts it back, then focuses on it in mode 4.
     */
    public final void startPlacing() {
        heldItem = selectedUnit;
        selectedUnit.remove();
        isPlacing = true;
        focusSelection();
    }

    /**
     * Sets gameMode 4, rebuilds the terrain, and moves the cursor and the target view to the
     * selected animal; selectedUnit must not be null.
     */
    public final void focusSelection() {
        ZooMIDlet.gameMode = 4;

        this.renderMap();

        cursorX = (byte) selectedUnit.position[0];
        cursorY = (byte) selectedUnit.position[1];
        this.scrollToCursor();
    }

    /**
     * Cycles through unitList, going from the last animal back to the first.
     */
    public final void selectNextUnit() {
        if (selectedUnit.nextAnimal != null) {
            selectedUnit = selectedUnit.nextAnimal;
        } else {
            selectedUnit = unitList;
        }
        this.focusSelection();
    }

    /**
     * Drops the scene's objects and selection, after the saved records were deleted.
     */
    public static final void resetScene() {
        unitList = null;
        itemList = null;
        heldItem = null;
        selectedUnit = null;
    }

    /**
     * Calls updateAppeal on each animal; it runs at level start and after placing animals or
     * painting terrain.
     */
    public static final void updateUnits() {
        Animal unit = unitList;
        while (unit != null) {
            unit.updateAppeal();
            unit = unit.nextAnimal;
        }
    }

    /**
     * Checks six award conditions against the current animals and returns the lowest-numbered one
     * that is met but not yet in ZooMIDlet.awards, or -1. Bit 0 needs a type-0 object on the map
     * together with a type-3 animal, bit 1 a type-1 animal on kind-4 terrain, and the other bits
     * depend on a type-1, type-3, type-4 or type-5 animal's animation or state.
     */
    public static final int pickAchievementIndex() {
        //* Verificar se há um objeto do tipo 0 no mapa
        boolean hasDung = false;
        GameObject obj = itemList;
        // Stops at the first type-0 object.
        while (obj != null && !hasDung) {
            hasDung = obj.type == 0;
            obj = obj.next;
        }

        //* Iterar na lista de animais
        byte newEnables = 0;
        Animal unit = unitList;
        while (unit != null) {

            //* Verificar condicões de conquistas
            switch (unit.type) {
                case 1: {
                    if (ZooMIDlet.world.getSinkDepth(unit.position[0], unit.position[1]) != 0) {
                        newEnables |= 1 << 1;
                    }
                    if (unit.animSeq == 3) newEnables |= 1 << 4;
                    break;
                }
                case 3: {
                    if (hasDung) newEnables |= 1;
                    if (unit.stage > 20) newEnables |= 1 << 2;
                    break;
                }
                case 4: {
                    if (unit.animSeq == 4) newEnables |= 1 << 3;
                    break;
                }
                case 5: {
                    if (unit.state == 8 && unit.phase > 1) newEnables |= 1 << 5;
                    break;
                }
                default: {
                    break;
                }
            }
            unit = unit.nextAnimal;
        }

        //* Ignorar as conquistas já obtidas
        byte newAwards = (byte) (newEnables & (ZooMIDlet.awards ^ 0x3f));
        for (int i = 0; i < 6; i++) {
            if ((newAwards & (1 << i)) != 0) return i;
        }

        return -1;
    }
}

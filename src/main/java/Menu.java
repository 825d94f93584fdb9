/*
 * Runs the menu screens as a tree of pages. Each Menu holds one bitmask per page in itemMasks, and
 * bit k set means entry k is listed on that page; entry k also opens page k when itemMasks[k] is
 * nonzero. update() acts on the confirmed entry: it either descends into a sub-page, pushing the
 * old page onto history, or dispatches on actionIds. handleKey moves the selection, goBack pops
 * history and paint draws the visible list. While GameCanvas.stage is 6 the same object drives the
 * award grid instead: drawAwardGrid paints the icons into the screen image and gridX/gridY place
 * the cursor outline over them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * One code per award, indexed by the same bit number as ZooMIDlet.awards. Both getAwardLabel
     * and runAction(31) show these only while fewer than all six awards are earned.
     */
    public static final String[] awardCodes = { "123-244-521-651", "143-543-321-644", "165-578-341-664", "127-543-321-454", "183-343-351-634", "499-428-642-235" };

    public static int[][] levelAreas;

    static {
        // Indexed as levelAreas[world][level] by describeItem with GameScene.worldIndex and
        // levelIndex. The rows have four, four and five entries, so those indexes must stay within
        // each row.
        levelAreas = new int[][] { { 128, 160, 200, 240 }, { 160, 200, 240, 288 }, { 240, 288, 336, 392, 448 } };
    }

    /**
     * The value passed to load(). It chooses the back-key action in updateButtons, the behaviour
     * of activate, and the lock handling that applies only to type 4.
     */
    public byte menuType;
    /**
     * Index of the page now shown; it selects the mask in itemMasks and the slot in selections.
     */
    public byte depth;
    /**
     * Award-grid cell 0 to 5, counted row by row across three columns; used only while stage is 6.
     */
    public byte cursor;
    /**
     * Stack of parent pages for goBack. history has four slots, so at most four descents can be
     * stacked.
     */
    public int historySize;
    public byte[] history;
    /**
     * Per page, the highlighted entry's position among the visible entries only, not its bit
     * index.
     */
    public byte[] selections;
    public int[] itemMasks;
    public int[] labelIds;
    public byte[] actionIds;

    /**
     * Builds the popup text for award i from its name string 81 + i, followed by string 87 and a
     * code once the award is earned. For example, with awards = 5 (bits 0 and 2) and i = 2, the
     * award is earned but not all six are, so awardCodes[2] is appended.
     */
    public final String getAwardLabel(int i) {
        String s = SaveData.getString(81 + i);
        // Bit i of awards marks award i as earned. Once all six bits are set (63), every award
        // shows the shared code instead of its own.
        if ((ZooMIDlet.awards & 1 << i) != 0) {
            s += '\n' + SaveData.getString(87) + '\n';
            if ((ZooMIDlet.awards & 63) != 63) {
                s += awardCodes[i];
            }
            else {
                s += "396-344-120-893";
            }
        }
        return s;
    }

    /**
     * Private; instances are created only through load(). Setting the left soft key to 7 is
     * required, because update() acts on a selection only while that key holds 7.
     */
    private Menu(int type) {
        history = new byte[4];
        menuType = (byte)type;
        GameCanvas.softKeyActions[0] = 7;
        updateButtons();
    }

    /**
     * The right soft key gets action 4 unless this is a type 0 menu at its root page (history
     * empty), where it gets 8. For example, after one descent in a type 0 menu historySize is 1,
     * so the key becomes 4.
     */
    public final void updateButtons() {
        GameCanvas.softKeyActions[1] = ((menuType != 0 || historySize != 0) ? 4 : 8);
    }

    /**
     * Counts the set bits of the current page's mask. For example, mask 0b1011 gives 3. paint uses
     * the count for the list height and handleKey uses it as the wrap limit.
     */
    public final int countItems() {
        int mask = itemMasks[depth];
        int count = 0;
        while (mask != 0) {
            count += (mask & 1);
            mask >>= 1;
        }
        return count;
    }

    public final int gridX() {
        // This must match the column layout in drawAwardGrid: three 36 px icons with four equal
        // gaps. With width 176, the gap is (176 - 108) / 4 = 17 and column 2 gives 17 + 2 * 53 - 1
        // = 122. The -1 puts the 38 px outline one pixel outside the icon.
        int gx = (GameCanvas.screenWidth - 36 * 3) / 4;
        int sz = gx + 36;
        int i = cursor % 3;
        gx += i * sz - 1;
        return gx;
    }

    public final int gridY() {
        int gy = 2 + GameCanvas.spriteAtlas.getFrame((byte)3).getHeight();
        // This must match the row layout in drawAwardGrid. With height 208 and a 30 px frame 3:
        // gy = 32, gt = 159, gap = (159 - 72) / 3 = 29, so row 1 gives 32 + 29 + 65 - 1 = 125.
        int gt = GameCanvas.screenHeight - gy - 9 - 7 - 1;
        int gap = (gt - 36 * 2) / 3;
        int sz = 36 + gap;
        int j = cursor / 3;
        gy += gap + j * sz - 1;
        return gy;
    }

    /**
     * In the award stage only the yellow outline is drawn, because drawAwardGrid already painted
     * the icons into the screen image. Otherwise the list is centred between the header (frame 2's
     * height plus 2) and a 16 px bottom margin.
     */
    public final void paint(Graphics destGr) {
        if (GameCanvas.stage == 6) {
            destGr.setColor(0xFFD95A);
            destGr.drawRect(gridX(), gridY(), 38, 38);
        }
        else {
            int listBottom = GameCanvas.screenHeight - 1 - 16;
            GameCanvas.overflowUp = false;
            GameCanvas.overflowDown = false;
            int listTop = 2 + GameCanvas.spriteAtlas.getFrame((byte)2).getHeight();
            int listHeight = listBottom - listTop;
            int fh = GameCanvas.getFontHeight((byte)1);
            int itemsHeight = countItems() * fh;
            int y = listTop + (listHeight - itemsHeight >> 1);
            // list taller than the visible area: scroll so the selected item stays in view
            if (listHeight < itemsHeight) {
                if ((y = listTop + (listHeight - fh) / 2 - selections[depth] * fh) > listTop) {
                    y = listTop;
                }
                if (y + itemsHeight < listBottom) {
                    y = listBottom - itemsHeight;
                }
            }
            destGr.setFont(GameCanvas.fonts[1]);
            int selectedY = y;
            String selLabel = null;
            // Clipping to the list band keeps scrolled rows from drawing over the header or the
            // soft-key area.
            destGr.setClip(0, listTop, GameCanvas.screenWidth, listHeight);
            int counter = 0;
            int k = 0;
            // k walks the bit (entry) index, while counter counts only the visible entries, so
            // counter is the same position that selections holds.
            for (int mask = itemMasks[depth]; mask != 0; mask >>= 1) {
                if ((mask & 1) != 0) {
                    String label = SaveData.getString(labelIds[k]);
                    if (actionIds[k] == 19) {
                        // Action 19 is the sound toggle; its label gets string 30 or 31 appended
                        // depending on soundEnabled.
                        label = label + SaveData.getString((ZooMIDlet.soundEnabled == 1) ? 30 : 31);
                    }
                    if (menuType == 4) {
                        // On page 1 the first entry stays unnumbered and the later ones get 1, 2
                        // and so on. Deeper pages number their entries from 1.
                        if (depth == 1) {
                            if (counter != 0) {
                                label = label + ' ' + counter;
                            }
                        }
                        else if (depth > 1) {
                            label = label + ' ' + (counter + 1);
                        }
                    }
                    // After this increment counter - 1 is the entry's position. Lock colouring
                    // therefore tests groupUnlocks[position] bit 0 on page 0 and
                    // groupUnlocks[depth - 1] bit position + 1 on deeper pages, which is the same
                    // bit that handleKey skips over.
                    if (counter++ != selections[depth]) {
                        int color = 0xDCEECE;
                        if (menuType == 4) {
                            if (depth == 0) {
                                if ((GameScene.groupUnlocks[counter - 1] & 0x1) == 0x0) {
                                    color = 0x969696;
                                }
                            }
                            else if ((GameScene.groupUnlocks[depth - 1] >> counter & 0x1) == 0x0) {
                                color = 0x969696;
                            }
                        }
                        GameCanvas.drawShadowedString(destGr, 1, color, label, GameCanvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        // The selected entry is not drawn in this loop. It is drawn once after the
                        // loop, outlined, with the y and label recorded here.
                        selectedY = y;
                        selLabel = label;
                    }
                    y += fh;
                }
                ++k;
            }
            GameCanvas.drawOutlinedText(destGr, selLabel, GameCanvas.centerX, selectedY, 1, Graphics.TOP | Graphics.HCENTER);
        }
        // Restores the full-screen clip in both branches, so later drawing on the same Graphics is
        // not limited to the list band.
        destGr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public final void update() {
        // Read once so that every care action below measures its timers from the same instant.
        long milliTime = System.currentTimeMillis();
        if (GameCanvas.stage == 6) {
            // The award grid reacts only to handleKey and goBack.
            return;
        }
        // Left soft key 22 means rename the selected animal. The prompt starts from the current
        // label, empty input keeps the old name, and a new name shows the animal's description
        // again.
        if (GameCanvas.softKeyActions[0] == 22) {
            String animalName = ZooMIDlet.promptText(SaveData.getString(33), GameScene.selectedUnit.label);
            if (animalName.length() != 0) {
                GameScene.selectedUnit.label = animalName;
                GameCanvas.showMessage(SaveData.getString(26), describeAnimal(GameScene.selectedUnit), (byte)22, (byte)4);
            }
            return;
        }
        int idx = 0;
        int counter = 0;
        for (int k = itemMasks[depth]; k != 0; k >>= 1, ++idx) {
            // Acts only on the entry at the selected position, and only while the left soft key
            // holds 7. Setting that key to something else, as drawAwardGrid does, disables
            // selection here.
            if ((k & 1) != 0x0 && counter++ == selections[depth] && GameCanvas.softKeyActions[0] == 7) {
                if (itemMasks[idx] != 0) {
                    // Entering a sub-page records the current page so goBack can return to it,
                    // then refreshes the right soft key for the new depth.
                    history[historySize++] = depth;
                    depth = (byte)idx;
                    updateButtons();
                }
                else {
                    switch (actionIds[idx]) {
                        case 22: {
                            GameCanvas.showMessage(SaveData.getString(41), SaveData.getString(145), (byte)0, (byte)4);
                            break;
                        }
                        case 10: {
                            GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(166), (byte)5, (byte)6);
                            GameCanvas.confirmPending = true;
                            break;
                        }
                        case 18: {
                            GameCanvas.stage = 18;
                            GameCanvas.showMessage(SaveData.getString(14), SaveData.getString(97), (byte)5, (byte)6);
                            break;
                        }
                        case 19: {
                            ZooMIDlet.soundEnabled = (byte)((ZooMIDlet.soundEnabled != 1) ? 1 : 0);
                            if (ZooMIDlet.soundEnabled == 0) {
                                ZooMIDlet.stopSound(0);
                            }
                            break;
                        }
                        case 6: {
                            // Paints the award screen background and grid into the screen image,
                            // then places the popup near the lower right of cell 0. With a width
                            // of 176, gridX() is 16, so the popup x is 16 + 32 = 48.
                            showDialog(false, SaveData.getString(4));
                            drawAwardGrid(false);
                            GameCanvas.stage = 6;
                            cursor = 0;
                            GameCanvas.showPopup(getAwardLabel(cursor), gridX() + 36 - 4, gridY() + 36 - 4);
                            break;
                        }
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            // Actions 11 to 14 map to report types 0 to 3. Types 0 to 2 each show
                            // one world's levels, and type 3 shows per-world totals.
                            showReport(actionIds[idx] - 11);
                            break;
                        }
                        case 21: {
                            GameCanvas.showMessage(SaveData.getString(5), SaveData.getString(146), (byte)0, (byte)4);
                            break;
                        }
                        case 17: {
                            // The version text comes from the MIDlet-Version application property
                            // through the standard MIDP getAppProperty.
                            GameCanvas.showMessage(SaveData.getString(15), SaveData.getString(143) + ZooMIDlet.instance.getAppProperty("MIDlet-Version") + '\n' + SaveData.getString(144), (byte)0, (byte)4);
                            break;
                        }
                        case 0: {
                            // Replaces the current menu with a freshly loaded type 4 menu. load
                            // returns null when SaveData cannot fill it.
                            ZooMIDlet.menu = load((byte)4);
                            break;
                        }
                        case 15: {
                            enterCheat();
                            break;
                        }
                        case 8: {
                            GameCanvas.stage = 8;
                            GameCanvas.showMessage(SaveData.getString(7), describeItem(), (byte)23, (byte)0);
                            break;
                        }
                        case 4: {
                            activate();
                            break;
                        }
                        case 7: {
                            // Leaves the menu in place and the unit still selected. activate for
                            // types 1 to 3 makes the same switch to game mode 4 but also clears
                            // both.
                            ZooMIDlet.world.renderMap();
                            ZooMIDlet.gameMode = 4;
                            GameCanvas.softKeyActions[1] = 17;
                            GameCanvas.softKeyActions[0] = 18;
                            ZooMIDlet.stopSound(0);
                            break;
                        }
                        case 38: {
                            GameCanvas.showMessage(SaveData.getString(25), SaveData.getString(88 + GameScene.selectedUnit.icon - 33), (byte)0, (byte)4);
                            break;
                        }
                        case 36: {
                            // Washing and brushing share one rule: a new session starts only after
                            // the previous one has expired. Starting one clears the other's timer,
                            // and the session lasts 3 s plus nextRandom(5) whole seconds. For
                            // example, a need level of 85 rises by 30 to 115, is capped at 100,
                            // and then starts action timer 2.
                            if (GameScene.selectedUnit.washedUntil < milliTime) {
                                GameScene.selectedUnit.brushedUntil = 0L;
                                GameScene.selectedUnit.washedUntil = milliTime + 1000 * (3 + ZooMIDlet.nextRandom(5));
                                int happ = GameScene.selectedUnit.needLevels[2];
                                // The queued action depends on the level before the increase: 0
                                // while it is below 100, otherwise 1.
                                GameScene.selectedUnit.queueActionNow((happ < 100) ? 0 : 1);
                                happ += 30;
                                if (happ >= 100) {
                                    happ = 100;
                                    GameScene.selectedUnit.startActionTimer(2, 0);
                                }
                                GameScene.selectedUnit.needLevels[2] = (byte)happ;
                            }
                            // The goal check and unit refresh run even when the timer blocked the
                            // wash.
                            ZooMIDlet.world.checkLevelGoal();
                            GameScene.updateUnits();
                            break;
                        }
                        case 37: {
                            if (GameScene.selectedUnit.brushedUntil < milliTime) {
                                GameScene.selectedUnit.washedUntil = 0L;
                                GameScene.selectedUnit.brushedUntil = milliTime + 1000 * (3 + ZooMIDlet.nextRandom(5));
                                int happ = GameScene.selectedUnit.needLevels[1];
                                GameScene.selectedUnit.queueActionNow((happ < 100) ? 0 : 1);
                                happ += 30;
                                if (happ >= 100) {
                                    happ = 100;
                                    GameScene.selectedUnit.startActionTimer(1, 0);
                                }
                                GameScene.selectedUnit.needLevels[1] = (byte)happ;
                            }
                            ZooMIDlet.world.checkLevelGoal();
                            GameScene.updateUnits();
                            break;
                        }
                        case 35: {
                            int happ = GameScene.selectedUnit.needLevels[4];
                            GameScene.selectedUnit.queueActionNow((happ < 100) ? 0 : 1);
                            GameScene.selectedUnit.queueActionNow(5);
                            // The play duration in milliseconds is used both for playUntil and for
                            // the state length, so the two end together.
                            int rand = 7000 + 1000 * ZooMIDlet.nextRandom(3);
                            GameScene.selectedUnit.playUntil = milliTime + rand;
                            GameScene.selectedUnit.setState((happ < 100) ? (byte)3 : (byte)7, rand);
                            // For example, a level of 90 becomes 110, is capped at 100, and starts
                            // action timer 4; a level of 50 simply becomes 70.
                            happ += 20;
                            if (happ >= 100) {
                                happ = 100;
                                GameScene.selectedUnit.startActionTimer(4, 0);
                            }
                            GameScene.selectedUnit.needLevels[4] = (byte)happ;
                            ZooMIDlet.world.checkLevelGoal();
                            GameScene.playedWithAnimal = true;
                            GameScene.updateUnits();
                            break;
                        }
                        case 34: {
                            runAction(actionIds[idx]);
                            break;
                        }
                        case 33: {
                            ZooMIDlet.world.startPlacing();
                            break;
                        }
                        case 32: {
                            ZooMIDlet.world.selectNextUnit();
                            break;
                        }
                        case 31: {
                            runAction(actionIds[idx]);
                            break;
                        }
                        case 30: {
                            // Unlike washing, brushing and playing, feeding always restarts action
                            // timer 0, not only when the level reaches 100.
                            if (GameScene.selectedUnit.needLevels[0] > Animal.thresholdHigh[0]) {
                                GameScene.selectedUnit.queueActionNow(1);
                            }
                            else {
                                GameScene.selectedUnit.queueActionNow(0);
                            }
                            GameScene.selectedUnit.setState((byte)4, 5000);
                            GameScene.selectedUnit.needLevels[0] += 25;
                            if (GameScene.selectedUnit.needLevels[0] > 100) {
                                GameScene.selectedUnit.needLevels[0] = 100;
                            }
                            GameScene.selectedUnit.startActionTimer(0, 0);
                            ZooMIDlet.world.checkLevelGoal();
                            // Feed costs are indexed by animal icon minus 33, the same offset
                            // drawAnimal uses for sprites.
                            GameScene.score -= Animal.feedCost[GameScene.selectedUnit.icon - 33];
                            GameScene.updateUnits();
                            break;
                        }
                        case 29: {
                            GameScene.removeDung();
                            GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(164), (byte)0, (byte)4);
                            GameScene.updateUnits();
                            break;
                        }
                        case 28: {
                            runAction(actionIds[idx]);
                            break;
                        }
                        case 26: {
                            // At most seven placed items are allowed; from seven upward the choice
                            // list is replaced by message 115.
                            if (GameScene.countPlacedItems() < 7) {
                                GameCanvas.startSelection(SaveData.getString(35), ZooMIDlet.world.collectUnitTypes((byte)26), (byte)26, (byte)7, (byte)4);
                            }
                            else {
                                GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(115), (byte)0, (byte)4);
                            }
                            break;
                        }
                        case 25: {
                            runAction(actionIds[idx]);
                            break;
                        }
                        case 24: {
                            runAction(actionIds[idx]);
                            break;
                        }
                        case 23:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48: {
                            // The stage takes the action id itself. The world is depth - 1 and the
                            // level is the selected position, for example depth 2 and selection 3
                            // give world 1, level 3. Action 23 forces world 0, level 0.
                            // describeItem then reads these two indexes.
                            GameCanvas.stage = actionIds[idx];
                            GameScene.worldIndex = ((actionIds[idx] == 23) ? 0 : ((byte)(depth - 1)));
                            GameScene.levelIndex = ((actionIds[idx] == 23) ? 0 : selections[depth]);
                            GameCanvas.showMessage(SaveData.getString(32), describeItem(), (byte)23, (byte)4);
                            break;
                        }
                    }
                }
                // Only one entry can match the selected position, so the loop ends after acting on
                // it.
                return;
            }
        }
    }

    public final void handleKey(int key) {
        if (GameCanvas.stage == 6) {
            byte oldCursor = cursor;
            switch (key) {
                // Left and right run through all six cells in order, crossing rows, and are clamped
                // at 0 and 5 without wrapping.
                case Canvas.KEY_NUM4: {
                    if (--cursor < 0) {
                        cursor = 0;
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM6: {
                    // For example, cursor 2 moves to 3, the first cell of the second row; up and
                    // down change the cursor by 3 and leave it unchanged at the grid edge.
                    if (++cursor >= 6) {
                        cursor = 5;
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM2: {
                    if (cursor - 3 >= 0) {
                        cursor -= 3;
                        break;
                    }
                    break;
                }
                case Canvas.KEY_NUM8: {
                    if (cursor + 3 < 6) {
                        cursor += 3;
                        break;
                    }
                    break;
                }
            }
            // The popup is rebuilt only when the cursor actually moved, anchored near the new
            // cell's lower right.
            if (oldCursor != cursor) {
                GameCanvas.showPopup(getAwardLabel(cursor), gridX() + 36 - 4, gridY() + 36 - 4);
            }
            return;
        }
        int value = selections[depth];
        int k = countItems();
        switch (key) {
            case Canvas.KEY_NUM2: {
                // Up from the first entry wraps to the last, and down from the last wraps to the
                // first. Other keys leave the value unchanged but still pass through the lock
                // check below.
                if (--value < 0) {
                    value = k - 1;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM8: {
                value = (++value <= k - 1) ? value : 0;
                break;
            }
        }
        if (menuType == 4) {
            // skip entries that are still locked
            int first = (depth == 0) ? value : (depth - 1);
            int second = (depth == 0) ? 0 : (value + 1);
            // Keeps stepping in the pressed direction, wrapping as above, until it lands on an
            // entry whose unlock bit is set.
            while ((GameScene.groupUnlocks[first] >> second & 0x1) == 0x0) {
                switch (key) {
                    case Canvas.KEY_NUM8: {
                        value = (++value <= k - 1) ? value : 0;
                        break;
                    }
                    case Canvas.KEY_NUM2: {
                        if (--value < 0) {
                            value = k - 1;
                            break;
                        }
                        break;
                    }
                }
                first = ((depth == 0) ? value : (depth - 1));
                second = ((depth == 0) ? 0 : (value + 1));
            }
        }
        selections[depth] = (byte)value;
    }

    /**
     * Sums saved level scores per world and builds the report text. A score of -1000000000 means
     * no result yet and counts as 0. Level 0 of world 0 is skipped, and k numbers the remaining
     * levels from 1, so world 0's numbering matches describeItem. Every report ends with the grand
     * total of the worlds included.
     */
    public final void showReport(int type) {
        int totalAll = 0;
        int i = 0;
        String msg = "";
        for (i = 0; i < 3; ++i) {
            // Types 3 and above include all three worlds, while types 0 to 2 include only the
            // matching world.
            if (type >= 3 || type == i) {
                int total = 0;
                int k = 1;
                for (int j = 0; j < GameScene.groupLevelCounts[i]; ++j) {
                    if (i != 0 || j != 0) {
                        int val = ZooMIDlet.scores[i][j];
                        if (val == -1000000000) {
                            val = 0;
                        }
                        total += val;
                        // Per-level lines with score and goal appear only in single-world reports;
                        // type 3 instead adds one total line per world.
                        if (type < 3) {
                            msg = msg + SaveData.getString(79) + k + '\n' + SaveData.getString(157) + ": $" + val + '\n' + SaveData.getString(80) + ": $" + GameScene.levelGoals[i][j] + "\n\n";
                        }
                        ++k;
                    }
                }
                if (type == 3) {
                    msg = msg + SaveData.getString(148 + i) + '\n' + SaveData.getString(157) + ": $" + total + "\n\n";
                }
                totalAll += total;
            }
        }
        msg = msg + SaveData.getString(147) + ": $" + totalAll;
        final String title = SaveData.getString(((type < 3) ? (148 + type) : 43));
        GameCanvas.showMessage(title, msg, (byte)23, (byte)0);
    }

    /**
     * Leaving the award grid redraws the splash header, resets the stage, and restores left soft
     * key 7 so that update can act on selections again.
     */
    public final void goBack() {
        if (GameCanvas.stage == 6) {
            GameCanvas.clearTextList();
            showDialog(true, "");
            GameCanvas.stage = -1;
            GameCanvas.softKeyActions[0] = 7;
            GameCanvas.hidePopup();
            return;
        }
        int k = 0;
        for (int j = itemMasks[depth]; j != 0; j >>= 1) {
            // Runs only when some visible entry sits at the selected position, so a page with no
            // visible entries ignores the back key. Otherwise it returns to the parent page, or,
            // at the root, hands over to activate.
            if ((j & 1) != 0x0 && k++ == selections[depth]) {
                if (historySize > 0) {
                    depth = history[--historySize];
                    updateButtons();
                }
                else {
                    activate();
                }
                break;
            }
        }
    }

    /**
     * Redraws the whole screen image with background tile 1. The header is either the splash frame
     * 2, whose height paint also uses as the list top, or a button with the heading. A null
     * heading without splash leaves the header empty.
     */
    public static final void showDialog(final boolean splash, final String heading) {
        GameCanvas.spriteAtlas.releaseFrames();
        final Graphics destGr = GameCanvas.screenImage.getGraphics();
        drawBackground(destGr, 1, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (splash) {
            destGr.drawImage(GameCanvas.spriteAtlas.getFrame((byte)2), GameCanvas.centerX, 2, Graphics.TOP | Graphics.HCENTER);
        }
        else if (heading != null) {
            GameCanvas.drawButton(destGr, heading, (byte)2);
        }
        GameCanvas.spriteAtlas.releaseFrames();
    }

    /**
     * Holds the menu actions that can also be triggered from elsewhere, which is why it is static.
     * Any other action id does nothing.
     */
    public static final void runAction(final int actionIdx) {
        String message = null;
        switch (actionIdx) {
            case 24: {
                // A new animal is refused once four units exist, or when existing units average a
                // wellbeing below 20.
                if (GameScene.countUnits() >= 4) {
                    GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(105), (byte)0, (byte)4);
                    break;
                }
                if (GameScene.countUnits() > 0 && GameScene.averageWellbeing() < 20) {
                    GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(112), (byte)23, (byte)0);
                    break;
                }
                GameCanvas.startSelection(SaveData.getString(36), ZooMIDlet.world.collectUnitTypes((byte)24), (byte)24, (byte)7, (byte)4);
                break;
            }
            case 25: {
                GameCanvas.startSelection(SaveData.getString(34), ZooMIDlet.world.collectUnitTypes((byte)25), (byte)25, (byte)7, (byte)4);
                break;
            }
            case 28: {
                // Without a unit list the choice is replaced by message 98.
                if (GameScene.unitList == null) {
                    GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(98), (byte)0, (byte)4);
                    break;
                }
                GameCanvas.startSelection(SaveData.getString(37), ZooMIDlet.world.collectUnitTypes((byte)28), (byte)28, (byte)7, (byte)4);
                break;
            }
            case 31: {
                int item;
                boolean success = true;
                // A negative index means no new award was earned. For example, with awards = 31
                // (bits 0 to 4) and index 5, awards becomes 63 and the message gives the shared
                // code; string 137 is prefixed only because something was newly earned.
                if ((item = GameScene.pickAchievementIndex()) >= 0) {
                    ZooMIDlet.awards |= 1 << item;
                }
                if ((ZooMIDlet.awards & 0x3F) == 0x3F) {
                    message = ((item >= 0) ? SaveData.getString(137) : "") + SaveData.getString(138) + SaveData.getString(136) + '\n' + SaveData.getString(139) + "396-344-120-893";
                }
                else if (item >= 0) {
                    message = SaveData.getString(133) + SaveData.getString(81 + item) + SaveData.getString(134) + SaveData.getString(136) + '\n' + SaveData.getString(135) + Menu.awardCodes[item];
                }
                else {
                    message = SaveData.getString(163);
                    success = false;
                }
                // Only the case with no new award and not all six earned uses title 39 instead of
                // title 132.
                GameCanvas.showMessage(success ? SaveData.getString(132) : SaveData.getString(39), message, (byte)23, (byte)0);
                break;
            }
            case 34: {
                GameCanvas.showMessage(SaveData.getString(26), describeAnimal(GameScene.selectedUnit), (byte)22, (byte)4);
                break;
            }
        }
    }

    /**
     * Uses the same spacing as gridX and gridY, so the outline drawn by paint frames each icon.
     * The grid is drawn into the screen image rather than a passed Graphics.
     */
    public static final void drawAwardGrid(final boolean textMode) {
        GameCanvas.spriteAtlas.releaseFrames();
        final Graphics gr = GameCanvas.screenImage.getGraphics();
        int gy = 2 + GameCanvas.spriteAtlas.getFrame((byte)3).getHeight();
        final int gt = GameCanvas.screenHeight - gy - 9 - 7 - 1;
        int gap = (gt - 72) / 3;
        int top = gy + gap;
        int stepY = gap + 36;
        int gx = (GameCanvas.screenWidth - 108) / 4;
        int stepX = gx + 36;
        // 3x2 grid of award icons; a placeholder frame marks the ones not yet earned
        for (int y = 0; y < 2; ++y) {
            for (int x = 0; x < 3; ++x) {
                int px = gx + stepX * x;
                int py = top + stepY * y;
                int iconId = y * 3 + x;
                // Earned icons are built per draw and anchored top-left. The unearned placeholder
                // is centred in the 36 px cell (+18, centred anchor).
                if ((ZooMIDlet.awards & 1 << iconId) != 0x0) {
                    gr.drawImage(createIcon(iconId), px, py, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    gr.drawImage(GameCanvas.spriteAtlas.getFrame((byte)4), px + 18, py + 18, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        // Clearing the left soft key stops update from acting on menu entries until goBack
        // restores it to 7.
        GameCanvas.softKeyActions[0] = 0;
        GameCanvas.spriteAtlas.releaseFrames();
    }

    /**
     * Handles back at the root page. Type 0 asks for confirmation through a message, type 4
     * returns to a type 0 menu, and types 1 to 3 drop the menu and selected unit and go back to
     * the map.
     */
    public final void activate() {
        switch (menuType) {
            case 0: {
                GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(114), (byte)5, (byte)6);
                break;
            }
            case 4: {
                ZooMIDlet.menu = load((byte)0);
                break;
            }
            case 3:
            case 2:
            case 1: {
                ZooMIDlet.menu = null;
                GameScene.selectedUnit = null;
                ZooMIDlet.world.renderMap();
                ZooMIDlet.gameMode = 4;
                GameCanvas.softKeyActions[1] = 17;
                GameCanvas.softKeyActions[0] = 18;
                ZooMIDlet.stopSound(0);
                break;
            }
        }
    }
    
    /**
     * Tiles frame 0, treated as a vertical strip of square tiles of width size, in 16 px steps
     * starting at -8. Each cell is clipped to one tile, and the frame is shifted up by size * id
     * so that tile id shows. For example, with size 16 and id 2 the frame is drawn 32 px higher
     * and rows 32 to 47 appear.
     */
    public static final void drawBackground(final Graphics g, final int id, final int destWidth, final int destHeight) {
        final byte size = (byte)GameCanvas.spriteAtlas.getFrame((byte)0).getWidth();
        final int bgOffset = size * id;
        for (int x = -8; x < destWidth; x += 16) {
            for (int y = -8; y < destHeight; y += 16) {
                g.setClip(x, y, size, size);
                g.drawImage(GameCanvas.spriteAtlas.getFrame((byte)0), x, y - bgOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The clip is reset to the full screen even when g belongs to a smaller image, such as a
        // 36 px icon.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Loads the animal's sprite sheet on each call and draws one frame with its bottom centre at
     * (x, y). Animal ids start at 33, hence the offset.
     */
    public static final void drawAnimal(final Graphics destGr, final int x, final int y, final int id, final int anim) {
        final SpriteSheet chars = new SpriteSheet();
        chars.load(GameScene.animalNames[id - 33]);
        final byte[] idx = Animal.animFrames[id - 33][anim];
        int off;
        // Negative entries pad the end of an animation list, so the last non-negative one is used.
        // For example, {3, 4, -1, -1} gives frame 4.
        for (off = idx.length - 1; idx[off] < 0; --off) {}
        final Image frame = chars.getFrame(idx[off]);
        if (frame != null) {
            destGr.drawImage(frame, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * A new Random on each call scatters seven copies of frame 20. Java's remainder keeps the
     * sign, so each offset falls in -9 to 9 around (x, y).
     */
    public static final void drawSparkles(final Graphics g, final int x, final int y) {
        final Random rand = new Random();
        for (int i = 0; i < 7; ++i) {
            final int sx = x + rand.nextInt() % 10;
            final int sy = y + rand.nextInt() % 10;
            g.drawImage(GameCanvas.spriteAtlas.getFrame((byte)20), sx, sy, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Builds a fresh 36 px image for award iconId from a background tile, animals and atlas
     * frames. Ids outside 0 to 5 return the image as created, with nothing drawn on it.
     */
    public static final Image createIcon(final int iconId) {
        final int sz = 36;
        final Image img = Image.createImage(sz, sz);
        final Graphics destGr = img.getGraphics();
        switch (iconId) {
            case 3: {
                drawBackground(destGr, 2, 36, 36);
                drawAnimal(destGr, 18, 46, 35, 4);
                final Image icon = GameCanvas.spriteAtlas.getFrame((byte)22);
                // The clip is one third of frame 22's width, so only its left third shows.
                destGr.setClip(10, -5, icon.getWidth() / 3, icon.getHeight());
                destGr.drawImage(icon, 10, -5, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                drawBackground(destGr, 4, 36, 36);
                // The clip height of 27 hides the lower part of the animal drawn next.
                destGr.setClip(0, 0, 300, 27);
                drawAnimal(destGr, 18, 34, 33, 7);
                break;
            }
            case 0: {
                drawBackground(destGr, 3, 36, 36);
                drawAnimal(destGr, 11, 31, 34, 0);
                destGr.drawImage(GameCanvas.spriteAtlas.getFrame((byte)23), 25, 31, Graphics.BOTTOM | Graphics.HCENTER);
                drawSparkles(destGr, 24, 23);
                break;
            }
            case 2: {
                drawBackground(destGr, 2, 36, 36);
                drawAnimal(destGr, 18, 31, 34, 8);
                drawSparkles(destGr, 18, 20);
                break;
            }
            case 5: {
                drawBackground(destGr, 5, 36, 36);
                drawAnimal(destGr, 8, 21, 36, 7);
                drawAnimal(destGr, 28, 31, 36, 0);
                final Image icon = GameCanvas.spriteAtlas.getFrame((byte)6);
                // gestureRects entries 72 to 75 act as a source rectangle: the offset is 72 and 73,
                // the size 74 and 75. Only that part of frame 6 is drawn.
                destGr.setClip(11, 11, GameScene.gestureRects[74], GameScene.gestureRects[75]);
                destGr.drawImage(icon, 11 - GameScene.gestureRects[72], 11 - GameScene.gestureRects[73], Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                drawBackground(destGr, 2, 36, 36);
                destGr.drawImage(GameCanvas.spriteAtlas.getFrame((byte)24), 29, 35, Graphics.BOTTOM | Graphics.HCENTER);
                drawAnimal(destGr, 13, 31, 33, 3);
                break;
            }
        }
        return img;
    }

    /**
     * Lists the name, a gender line (gender 0 uses string 156), then stats in the order 3, 1, 2,
     * 0, each under its own label.
     */
    public static final String describeAnimal(final Animal animal) {
        String s = animal.label + '\n' + SaveData.getString(154) + ((animal.gender == 0) ? SaveData.getString(156) : SaveData.getString(155)) + "\n\n" + SaveData.getString(95) + ": " + animal.stats[3] + '\n' + SaveData.getString(93) + ": " + animal.stats[1] + '\n' + SaveData.getString(94) + ": " + animal.stats[2] + '\n' + SaveData.getString(92) + ": " + animal.stats[0] + '\n';
        return s;
    }

    /**
     * Describes the level chosen in update through GameScene.worldIndex and levelIndex. A stored
     * score of -1000000000 falls back to the level's start money.
     */
    public static final String describeItem() {
        String s = "";
        final byte cat = GameScene.worldIndex;
        final byte item = GameScene.levelIndex;
        final int score = (ZooMIDlet.scores[cat][item] == -1000000000) ? GameScene.levelStartMoney[cat][item] : ZooMIDlet.scores[cat][item];
        // World 0 numbers its levels from item, with level 0 titled by string 38, while the other
        // worlds number from item + 1. This matches showReport, which skips world 0's level 0.
        s = ((cat == 0) ? ((item == 0) ? SaveData.getString(38) : (SaveData.getString(79) + item)) : (SaveData.getString(79) + (item + 1))) + '\n';
        // World 0, level 0 reached through stage 23 or 43 shows only string 117. In other stages
        // it skips the area and goal line but still shows money and type.
        if (cat != 0 || item != 0 || (GameCanvas.stage != 43 && GameCanvas.stage != 23)) {
            if (cat != 0 || item != 0) {
                s = s + levelAreas[cat][item] + SaveData.getString(78) + GameScene.levelGoals[cat][item] + '\n';
            }
            // The start-money label (158) is used whenever the score equals the start money,
            // including a level that has no result yet.
            s = ((score == GameScene.levelStartMoney[cat][item]) ? (s + SaveData.getString(158) + ": $" + GameScene.levelStartMoney[cat][item]) : (s + SaveData.getString(157) + ": $" + score));
            int descId = 161;
            // The low four bits of the level's first pattern value choose the description: 6 or 7
            // give 162, 0 or 5 give 160, and anything else gives 161.
            switch (GameScene.levelPatterns[cat][item][0] & 0xF) {
                case 6:
                case 7: {
                    descId = 162;
                    break;
                }
                case 0:
                case 5: {
                    descId = 160;
                    break;
                }
            }
            s = s + '\n' + SaveData.getString(159) + SaveData.getString(descId);
        }
        else {
            s = s + SaveData.getString(117);
        }
        return s;
    }
    
    /**
     * Pairs a new Menu of the given type with SaveData.loadMenu, which fills it. The result is
     * null when loading fails, and callers store it directly in ZooMIDlet.menu.
     */
    public static final Menu load(final byte which) {
        final Menu m = new Menu(which);
        return SaveData.loadMenu(m, which) ? m : null;
    }

    /**
     * Matches the prompted text, case-insensitively, against three fixed codes that set unlock
     * bits: bits 0 and 1 of group 1, the same two bits of group 2, or all six bits (63) of group
     * 2. Empty input cancels without a message, and the game is saved only after a match.
     */
    public final void enterCheat() {
        final String code = ZooMIDlet.promptText(SaveData.getString(140), "");
        if (code.length() == 0) {
            return;
        }
        boolean win = false;
        if (code.toLowerCase().equals("centralon")) {
            GameScene.groupUnlocks[1] |= 0x3;
            win = true;
        }
        else if (code.toLowerCase().equals("zooty2go")) {
            GameScene.groupUnlocks[2] |= 0x3;
            win = true;
        }
        else if (code.toLowerCase().equals("getithere")) {
            GameScene.groupUnlocks[2] = 63;
            win = true;
        }
        if (win) {
            ZooMIDlet.saveGame();
            GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(141), (byte)23, (byte)0);
        }
        else {
            GameCanvas.showMessage(SaveData.getString(96), SaveData.getString(142), (byte)23, (byte)0);
        }
    }
}

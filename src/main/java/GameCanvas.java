/*
 * Runs the game's full-screen canvas. A worker thread started by run() steps through a staged
 * loader, then takes turns with the system paint callback: it updates state after each paint and
 * then asks for the next one. Key callbacks only record keys. The loop handles them, offering each
 * key first to the soft keys, then to the loader's wait, the text list, the selection grid, and
 * finally the menu or world. All shared state is static, so other classes can call the dialog,
 * popup, selection and soft-key helpers without a canvas reference. Painting draws one layer
 * chosen from the text list, the selection grid or the game mode, then the popup and soft-key bars
 * on top.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Action codes of the left [0] and right [1] soft keys, where -1 means none. Only codes above
     * 1 are drawn or acted on, and each code indexes stringIndexMap to find its label.
     */
    public static int[] softKeyActions = new int[2];
    /**
     * Screen size is read once in the constructor; centerX and centerY are half of each, rounded
     * down by the shift.
     */
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;

    /**
     * When gameMode == 1, the next step in the initialization sequence.
     * Increases as each new initialization step is performed.
     * Value will be -1 if no initialization is being held at the moment.
     * While an item is being selected, it holds the selection type.
     */
    public static byte stage;

    /**
     * Previous key pressed.
     */
    public static int lastKeyCode;

    /**
     * The last key pressed, to be handled in the game loop.
     */
    public static int pendingKeyCode;

    /**
     * Whether a pause message is on stand-by.
     */
    public static boolean pauseMessagePending;

    /**
     * Whether tutorial messages and the unhappy warning are held back.
     */
    public static boolean messagesDisabled;

    /**
     * During loading this image is shown as a splash. From the last loading step on, it is a
     * screen-sized off-screen image that selection grids are drawn into and that menus and lists
     * use as their backdrop.
     */
    public static Image screenImage;
    /**
     * Text drawn by drawMessage once the loading splash image has been cleared.
     */
    public static String message;
    /**
     * Time after which the next loading step may run. A value of 0 lets it run on the next update,
     * and any non-soft key pressed in loading mode sets it to 0.
     */
    public static long nextStepTime;

    /**
     * Whether the user has to select an item.
     */
    public static boolean selectingItem;

    /**
     * The index of the selected item when selectingItem is true.
     */
    public static byte selectedIndex;

    /**
     * The codes of the items to show when selectingItem is true.
     */
    public static byte[] itemIds;

    /**
     * The names of the items to show when selectingItem is true.
     */
    public static String[] itemNames;

    /**
     * Cell rectangle of the highlighted item, written by positionCursor and read right after by
     * its caller.
     */
    public static int cursorX;
    public static int cursorY;
    public static byte cursorWidth;
    public static byte cursorHeight;

    /**
     * Handshake between the two threads: paint sets it when done, and the game loop waits for it,
     * runs one update and clears it before requesting the next repaint. It is volatile so the
     * spinning loop sees the write made on the paint thread.
     */
    public static volatile boolean repaintRequested;

    /**
     * Whether the game loop is updating the state; painting is skipped meanwhile.
     */
    public static boolean painting;

    /**
     * Index 0 is plain and indexes 1 to 4 are bold, all small and proportional. Text lists, soft
     * keys and the progress label use index 4, popups use index 0 and the heading bar uses index
     * 2.
     */
    public static Font[] fonts;
    /**
     * Frames used here are 2 for the loading logo, 3 for the button bar, 25 for the scroll arrows
     * and 0 for the tile strip of selection type 25.
     */
    public static SpriteSheet spriteAtlas;

    /**
     * Lines of text to be displayed in a list.
     * It is set to null when no list is being displayed.
     */
    public static String[] textLines;

    /**
     * The number of lines of text to skip in a list.
     */
    public static int scrollOffset;

    /**
     * When a list is being shown, true if it can be scrolled down.
     * This means that the bottom line is not fully visible.
     */
    public static boolean overflowDown;

    /**
     * When a list is being shown, true if it can be scrolled up.
     * This means that some lines at the top are skipped.
     */
    public static boolean overflowUp;

    /**
     * The text of the popup box being shown.
     */
    public static String popupText;

    /**
     * Its coordinates.
     */
    public static int popupX;
    public static int popupY;

    /**
     * Whether it should be drawn.
     */
    public static boolean popupVisible;

    /**
     * The time at which it will disappear.
     */
    public static long popupExpireTime;

    /**
     * When true, confirming returns to the main menu instead of quitting.
     */
    public static boolean confirmPending;

    /**
     * Maps soft key text ids to string ids.
     */
    public static int[] stringIndexMap =
    {
        -1, -1, 66, 67, 65,
        66, 67, 64, 63, 70,
        -1, 75, -1, -1,
        68, 69, 71, 72,
        75, 76, -1, -1,
        73, 74, -1, -1
    };

    /**
     * 1000 is the "no key" value for both key fields, and a stage of -1 means no loading step or
     * selection is in progress.
     */
    static
    {
        pendingKeyCode = lastKeyCode = 1000;
        fonts = new Font[5];
        stage = -1;
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Registers itself as ZooMIDlet.gameLoop and caches the screen geometry; both soft keys start
     * with no action.
     */
    public GameCanvas()
    {
        ZooMIDlet.gameLoop = this;
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        centerX = (short)(screenWidth >> 1);
        centerY = (short)(screenHeight >> 1);
        softKeyActions[1] = -1;
        softKeyActions[0] = -1;
    }

    /**
     * Loading starts in gameMode 1 at stage 0 with nextStepTime 0, so the first step runs on the
     * first update without waiting.
     */
    public final void run()
    {
        ZooMIDlet.gameMode = 1;
        screenImage = loadImage("/clock.png");
        stage = 0;
        nextStepTime = 0;
        repaintRequested = false;
        // This first repaint starts the cycle: paint sets repaintRequested at its end, which
        // releases the loop below.
        repaint();
        // The loop spins until ZooMIDlet.active turns false, which the quit branches of
        // softKeyLeft and softKeyRight set; the MIDlet is then destroyed.
        while(ZooMIDlet.active)
            if(repaintRequested)
            {
                // While painting is true, a paint call arriving during the update returns at once,
                // so it never draws half-updated state.
                painting = true;
                updateState();
                painting = false;
                repaintRequested = false;
                repaint();
                Thread.yield();
            }
        ZooMIDlet.instance.notifyDestroyed();
        ZooMIDlet.instance.destroyApp(true);
    }

    /**
     * Runs one frame: it delivers at most one key, expires the popup, then either advances loading
     * or ticks the world, depending on the game mode. Any exception thrown inside is swallowed, so
     * a failing step cuts the frame short but the loop keeps running.
     */
    public final void updateState()
    {
        try
        {
            // A key recorded by keyPressed is handled here once. handleKey calls resetKeys, so a
            // key that stays held is not repeated on later frames.
            if(lastKeyCode != 1000 || pendingKeyCode != 1000)
            {
                if(pendingKeyCode == 1000)
                    pendingKeyCode = lastKeyCode;
                if(pendingKeyCode != 1000)
                    handleKey(pendingKeyCode);
                pendingKeyCode = 1000;
            }
            if(popupVisible && System.currentTimeMillis() > popupExpireTime)
                hidePopup();
            switch(ZooMIDlet.gameMode)
            {
            case 1:
                // Stage 0 runs immediately. Each later step waits until nextStepTime, so each
                // splash stays up for two seconds unless a key clears the wait.
                if(System.currentTimeMillis() <= nextStepTime && stage != 0)
                    break;
                switch(stage)
                {
                case 0:
                    // Strings are loaded first because later steps and the loading screens read
                    // them through SaveData.getString.
                    SaveData.loadStrings();
                    screenImage = loadImage("/if.png");
                    stage = 1;
                    break;
                case 1:
                    // The sprite sheet is created here, before mode 2, whose progress screen draws
                    // frame 2 from it.
                    spriteAtlas = new SpriteSheet();
                    spriteAtlas.load("rs");
                    screenImage = loadImage("/ms.png");
                    stage = 2;
                    ZooMIDlet.world = new GameScene();
                    break;
                case 2:
                    screenImage = null;
                    message = SaveData.getString(151);
                    stage = 3;
                    break;
                case 3:
                    // Stage 3 loads the save and switches to mode 2. It sets stage to 37, the full
                    // scale of the progress bar, and replaces screenImage with a blank off-screen
                    // buffer.
                    ZooMIDlet.loadGame();
                    softKeyActions[1] = 8;
                    ZooMIDlet.gameMode = 2;
                    screenImage = Image.createImage(screenWidth, screenHeight);
                    Menu.showDialog(true, "");
                    stage = 37;
                    break;
                }
                // Mode 2 is entered with nextStepTime 0; while still in loading mode, the next
                // step is scheduled two seconds ahead.
                if(ZooMIDlet.gameMode != 2)
                    nextStepTime = System.currentTimeMillis() + 2000;
                else
                    nextStepTime = 0;
                break;
            case 2:
                // Mode 2 runs once: it loads the levels and main menu type 0, enters menu mode 3,
                // ends loading with stage -1 and starts sound 0.
                GameScene.loadLevels();
                ZooMIDlet.menu = Menu.load((byte)0);
                ZooMIDlet.gameMode = 3;
                stage = -1;
                ZooMIDlet.loadSounds();
                ZooMIDlet.playSound(0);
                break;
            case 4:
                // The world advances only while no text list or item grid is open, so any dialog
                // pauses play.
                if(textLines == null && !selectingItem)
                    ZooMIDlet.world.tick();
                break;
            }
        }
        catch(Exception exception) {}
    }

    /**
     * Picks one layer in priority order: the text list, then the selection grid, then the screen
     * for the game mode. The popup and soft keys are drawn on top, and setting repaintRequested at
     * the end releases the game loop.
     */
    public final synchronized void paint(Graphics graphics)
    {
        if(painting)
            return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(textLines != null)
        {
            // Set by hideNotify; the pause message is rebuilt once here before the list is drawn.
            if(pauseMessagePending)
            {
                showMessage(SaveData.getString(165), SaveData.getString(153), (byte)0, (byte)4);
                pauseMessagePending = false;
            }
            drawTextList(graphics, screenImage);
        }
        else
            if(selectingItem)
            {
            overflowUp = overflowDown = false;
            // startSelection already drew the grid into screenImage, so this only copies it and
            // outlines the current cell in gold. Clearing the overflow flags keeps scroll arrows
            // off the grid.
            graphics.drawImage(screenImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFD95A);
            positionCursor(stage, selectedIndex, false);
            graphics.drawRect(cursorX - 1, cursorY - 1, cursorWidth + 1, cursorHeight + 1);
        }
        else
            switch(ZooMIDlet.gameMode)
            {
            case 1:
                drawMessage(graphics);
                break;
            case 2:
                drawProgressBar(graphics);
                break;
            case 3:
            case 5:
                graphics.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                ZooMIDlet.menu.paint(graphics);
                break;
            case 4:
                ZooMIDlet.world.paint(graphics);
                break;
            }
        if(popupVisible)
            drawPopupBox(graphics, popupText, popupX, popupY, 0xFFFFFF);
        drawSoftKeys(graphics);
        repaintRequested = true;
    }

    /**
     * Draws the loading backdrop with frame 2 centred at the top. While stage is below 37, it also
     * draws a bevelled bar whose filled part grows with stage. With a font height of 11, the bar
     * is 19 pixels tall and its top sits 39 pixels above the screen bottom.
     */
    public final void drawProgressBar(Graphics graphics)
    {
        int barHeight = getFontHeight((byte)4) + 8;
        graphics.drawImage(screenImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        if(spriteAtlas.getFrame((byte)2) != null)
            graphics.drawImage(spriteAtlas.getFrame((byte)2), centerX, 2, Graphics.TOP | Graphics.HCENTER);
        if(stage < 37)
        {
            int barTop = 2;
            int x = 2;
            int y = screenHeight - barHeight - 4 - 16;
            int totalWidth = screenWidth - 4;
            int textY = y + (barHeight - getFontHeight((byte)4) >> 1);
            // Dark top and left edges with light bottom and right edges give the border a sunken
            // look.
            graphics.setColor(0x404040);
            graphics.fillRect(x, y, totalWidth, 1);
            graphics.fillRect(x, y, 1, barHeight);
            graphics.setColor(0xC0C0C0);
            graphics.fillRect(x, y + barHeight - 1, totalWidth, 1);
            graphics.fillRect(x + totalWidth - 1, y, 1, barHeight);
            // The fill width is stage out of 37 of the inner width. For example, a 128-pixel
            // screen has 120 inner pixels, and stage 10 fills 10 * 120 / 37 = 32 of them.
            int filledWidth = stage * (totalWidth - barTop * 2) / 37;
            barTop += y;
            // The inner rectangle starts 2 pixels inside the border and is 6 pixels shorter than
            // it, which is 13 pixels here.
            barHeight -= 6;
            graphics.setColor(0xC0C0C0);
            graphics.drawRect(4, barTop, filledWidth, barHeight);
            graphics.setColor(0x404040);
            graphics.drawRect(5, barTop + 1, filledWidth, barHeight);
            graphics.setColor(0x808080);
            graphics.fillRect(5, barTop + 1, filledWidth, barHeight);
            drawShadowedString(graphics, 4, 0xFFFFFF, SaveData.getString(77), centerX, textY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Clears the screen to white. It then shows screenImage centred if one is set, otherwise the
     * message wrapped in black plain text.
     */
    public final void drawMessage(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if(screenImage != null)
        {
            graphics.drawImage(screenImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        if(message != null)
        {
            byte numFont = 0;
            graphics.setColor(0);
            graphics.setFont(fonts[numFont]);
            String[] stringLines = ZooMIDlet.wrapText(message, numFont, null, screenWidth - 30);
            // The subtraction binds before the shift, so this is half of (screenHeight minus the
            // text height). For example, 3 lines on a 208-pixel screen start at (208 - 33) >> 1 =
            // 87.
            int y = screenHeight - stringLines.length * getFontHeight(numFont) >> 1;
            for(int l = 0; l < stringLines.length; l++)
            {
                graphics.drawString(stringLines[l], centerX, y, Graphics.TOP | Graphics.HCENTER);
                y += getFontHeight(numFont);
            }
        }
    }

    /**
     * Draws a labelled bar for each soft key whose code is above 1, the left one at align 0 and
     * the right one at align 1. It then draws scroll arrows according to the overflow flags, which
     * drawTextList sets and which clearTextList and the selection branch of paint clear.
     */
    public final void drawSoftKeys(Graphics graphics)
    {
        // In the tutorial (world 0, level 0) a right soft key of 17 is turned back into action 8.
        if(ZooMIDlet.gameMode == 4 && GameScene.worldIndex == 0 && GameScene.levelIndex == 0 && softKeyActions[1] == 17)
            softKeyActions[1] = 8;
        int arrowsY;
        byte bsk;
        for(bsk = 0; bsk < 2; bsk = (byte)(bsk + 1))
            if(softKeyActions[bsk] > 1)
                drawButton(graphics, SaveData.getString(stringIndexMap[softKeyActions[bsk]]), bsk == 1 ? (byte)1 : (byte)0);

        if(overflowUp || overflowDown)
        {
            boolean both = overflowUp && overflowDown;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Image arrows;
            // Frame 25 holds both arrows stacked. The up arrow is the top half and the down arrow
            // is the bottom half, each shown through a clip of half the frame height. arrowsY
            // is the arrows' top y, 2 pixels above the bottom of the screen.
            int middle = (arrows = spriteAtlas.getFrame((byte)25)).getHeight() / 2;
            int width = arrows.getWidth();
            arrowsY = screenHeight - 2 - middle;

            // Both arrows sit side by side; a single arrow is centered
            if(overflowUp)
            {
                // With both arrows shown, the up arrow ends 1 pixel left of centre and the down
                // arrow starts 1 pixel right of it. For example, a 9-pixel-wide frame puts them at
                // centerX - 10 and centerX + 1.
                int dstLeft = centerX - (!both ? width / 2 : width + 1);
                graphics.setClip(dstLeft, arrowsY, width, middle);
                graphics.drawImage(arrows, dstLeft, arrowsY, Graphics.LEFT | Graphics.TOP);
            }
            if(overflowDown)
            {
                int dstLeft = centerX +(!both ? -width / 2 : 1);
                graphics.setClip(dstLeft, arrowsY, width, middle);
                // Drawing the frame half its height higher brings its bottom half, the down arrow,
                // into the clip.
                graphics.drawImage(arrows, dstLeft, arrowsY - middle, Graphics.LEFT | Graphics.TOP);
            }            
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * When the canvas is hidden during play with no dialog open, this shows the pause message with
     * right soft key 4 and no left key. It also sets actionPending, so the right soft key resumes
     * play. Setting repaintRequested lets the loop run an update without waiting for a paint.
     */
    public final void hideNotify()
    {
        repaintRequested = true;
        if(ZooMIDlet.gameMode == 4 && textLines == null && !selectingItem)
        {
            pauseMessagePending = true;
            showMessage(SaveData.getString(165), SaveData.getString(153), (byte)0, (byte)4);
            GameScene.actionPending = true;
        }
    }

    /**
     * Maps key codes onto the number-key scheme. Digits, star, pound and the soft-key codes -6 and
     * -7 pass unchanged, while the up, left, right, down and fire actions become 2, 4, 6, 8 and 5.
     * Any other code is replaced by its game-action value. If getGameAction throws, the original
     * code comes back, because the assignment never happened.
     */
    public final int translateKey(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ||
            keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -6 || keyCode == -7)
            return keyCode;
        try
        {
            switch(keyCode = getGameAction(keyCode))
            {
            case UP: 
                keyCode = KEY_NUM2;
                break;

            case LEFT: 
                keyCode = KEY_NUM4;
                break;

            case RIGHT: 
                keyCode = KEY_NUM6;
                break;

            case DOWN: 
                keyCode = KEY_NUM8;
                break;

            case FIRE: 
                keyCode = KEY_NUM5;
                break;
            }
            return keyCode;
        }
        catch(Throwable throwable)
        {
            return keyCode;
        }
    }

    /**
     * Only records the key for the game loop. pendingKeyCode keeps the first unhandled press, so a
     * second press before the next update replaces only lastKeyCode.
     */
    public final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        if(pendingKeyCode == 1000)
            pendingKeyCode = lastKeyCode;
    }

    public final void keyReleased(int keyCode)
    {
        // Clears the held key; a press still waiting in pendingKeyCode is handled anyway.
        lastKeyCode = 1000;
    }

    public final void resetKeys()
    {
        lastKeyCode = pendingKeyCode = 1000;
    }

    /**
     * Dispatches one translated key. Key 5 and fire act as the left soft key. During loading, any
     * other key only cancels the wait for the next step. Otherwise an open text list takes the key
     * first, then the selection grid, then the menu in modes 3 and 5 or the world in mode 4.
     */
    public final void handleKey(int key)
    {
        resetKeys();
        if((key = translateKey(key)) == KEY_NUM5)
            key = -6;
        if(key == -6 || key == -7)
        {
            handleSoftKey(key);
        } else
            if(ZooMIDlet.gameMode == 1)
                nextStepTime = 0;
            else
                if(textLines != null)
                    scrollText(key);
                else
                    if(selectingItem)
                        moveSelection(key);
                    else
                        switch(ZooMIDlet.gameMode)
                        {
                        default:
                            break;
                        case 3:
                        case 5:
                            ZooMIDlet.menu.handleKey(key);
                            break;
                        case 4:
                            ZooMIDlet.world.handleKey(key);
                            break;
                        }
    }

    /**
     * Only keys 2 and 8 scroll, one line at a time. Scrolling down is allowed while the offset is
     * at most length - 7, so the offset stops at length - 6; for example, 10 lines allow offsets 0
     * to 4.
     */
    public final void scrollText(int key)
    {
        switch(key)
        {
        case KEY_NUM2:
            if(scrollOffset > 0)
                scrollOffset--;
            break;
        case KEY_NUM8:
            if(scrollOffset <= textLines.length - 7)
                scrollOffset++;
            break;
        }
    }

    /**
     * Moves the highlight in a grid of 4 columns, or 2 for selection types 24 and 28. Up and down
     * move a whole row and are ignored when that would leave the list. Left and right step one
     * index and stop at the ends, so they run across row boundaries. For example, with 8 items in
     * 4 columns, down from 5 would reach 9 and is ignored, while up from 5 goes to 1.
     */
    public final void moveSelection(int key)
    {
        byte columns = 4;
        if(stage == 24 || stage == 28)
            columns = 2;
        byte prevSelection = selectedIndex;
        switch(key)
        {
        case KEY_NUM2:
            if(selectedIndex - columns >= 0)
                selectedIndex -= columns;
            break;
        case KEY_NUM8:
            if(selectedIndex + columns < itemIds.length)
                selectedIndex += columns;
            break;
        case KEY_NUM4:
            if(--selectedIndex < 0)
                selectedIndex = 0;
            break;
        case KEY_NUM6:
            if(++selectedIndex > itemIds.length - 1)
                selectedIndex = (byte)(itemIds.length - 1);
            break;
        }
        // The popup is refreshed only when the index changed; a blocked move leaves everything as
        // it was.
        if(prevSelection != selectedIndex)
            showSelectedItem();
    }

    public static final void showSelectedItem()
    {
        // Anchors the name popup 4 pixels inside the cell's bottom-right corner. itemNames needs
        // an entry for every index in itemIds.
        positionCursor(stage, selectedIndex, true);
        showPopup(itemNames[selectedIndex], cursorX + cursorWidth - 4, cursorY + cursorHeight - 4);
    }

    public final void placeSelectedItem()
    {
        // Turns the chosen grid item into a new held GameObject at the world cursor and returns to
        // play. For selection type 25 the id is encoded as -1 - id, so id 2 becomes -3; other
        // types pass the icon index found for the id. The map is then re-rendered and the soft
        // keys are set to left 15 and right 4.
        GameScene.heldItem = new GameObject();
        GameScene.heldItem.place(ZooMIDlet.world.cursorX, ZooMIDlet.world.cursorY, stage == 25 ? (byte)(-1 - itemIds[selectedIndex]) : GameObject.findIconIndex(itemIds[selectedIndex]), false);
        GameScene.heldItem.gender = GameScene.balancedGender(GameScene.heldItem);
        GameScene.heldItem.selected = true;
        ZooMIDlet.world.renderMap();
        ZooMIDlet.gameMode = 4;
        softKeyActions[1] = 4;
        softKeyActions[0] = 15;
        stage = -1;
    }

    public final void handleSoftKey(int key)
    {
        // A soft key whose action code is 1 or less is ignored, matching drawSoftKeys, which draws
        // no label for it.
        if(key == -6 && softKeyActions[0] > 1)
        {
            softKeyLeft();
            return;
        }
        if(key == -7 && softKeyActions[1] > 1)
            softKeyRight();
    }

    public final void softKeyLeft()
    {
        // Confirms whatever is open. It clears actionPending and the popup first, then branches on
        // the text list, the selection grid or the game mode, with the left key's code deciding
        // what confirming a list means.
        GameScene.actionPending = false;
        hidePopup();
        if(textLines != null)
        {
            if(ZooMIDlet.gameMode == 4)
            {
                ZooMIDlet.world.handleAction();
                return;
            }
            // Action 23 closes the list. For stage 23 or stages 43 to 48 it starts the level in
            // play mode with soft keys 18 and 17. Otherwise it returns to the dialog and, in menu
            // modes, restores soft keys 7 and 4.
            if(softKeyActions[0] == 23)
            {
                clearTextList();
                if(stage >= 43 && stage <= 48 || stage == 23)
                {
                    ZooMIDlet.world.startLevel();
                    ZooMIDlet.gameMode = 4;
                    ZooMIDlet.menu = null;
                    softKeyActions[1] = 17;
                    softKeyActions[0] = 18;
                    stage = -1;
                    return;
                }
                Menu.showDialog(true, "");
                stage = -1;
                if(ZooMIDlet.gameMode == 3 || ZooMIDlet.gameMode == 5)
                {
                    softKeyActions[0] = 7;
                    softKeyActions[1] = 4;
                    return;
                }
            } else
                if(softKeyActions[0] == 5)
                {
                    // Action 5 is a yes answer. At stage 18 it resets the game and returns to the
                    // menu dialog, and with confirmPending it reloads the main menu and restarts
                    // sound 0. Otherwise it saves, stops sound 0 and clears ZooMIDlet.active, so
                    // run exits.
                    if(stage == 18)
                    {
                        clearTextList();
                        Menu.showDialog(true, "");
                        softKeyActions[0] = 7;
                        softKeyActions[1] = 4;
                        ZooMIDlet.resetGame();
                        stage = -1;
                        return;
                    }
                    if(confirmPending)
                    {
                        ZooMIDlet.menu = Menu.load((byte)0);
                        ZooMIDlet.gameMode = 3;
                        clearTextList();
                        Menu.showDialog(true, "");
                        ZooMIDlet.playSound(0);
                        confirmPending = false;
                        return;
                    }
                    ZooMIDlet.saveGame();
                    ZooMIDlet.stopSound(0);
                    ZooMIDlet.active = false;
                    return;
                } else
                    if(softKeyActions[0] == 22)
                    {
                        // Action 22 hands the confirmation to the current menu.
                        ZooMIDlet.menu.update();
                        return;
                    }
        } else
            if(selectingItem)
            {
                selectingItem = false;
                // Selection type 28 opens menu 3 in mode 5 for the unit named by the chosen item;
                // every other type places the item in the world.
                if(stage != 28)
                {
                    placeSelectedItem();
                } else
                {
                    ZooMIDlet.gameMode = 5;
                    ZooMIDlet.menu = Menu.load((byte)3);
                    Menu.showDialog(true, "");
                    GameScene.selectUnitByName(itemNames[selectedIndex]);
                }
                stage = -1;
                return;
            } else
                switch(ZooMIDlet.gameMode)
                {
                default:
                    break;
                case 3:
                case 5:
                    ZooMIDlet.menu.update();
                    break;
                case 4:
                    ZooMIDlet.world.handleAction();
                    break;
                }
    }

    public final void softKeyRight()
    {
        hidePopup();
        // Cancels or goes back. The actionPending state set by hideNotify's pause takes priority:
        // any list or grid is closed, and play resumes in mode 4 with soft keys 18 and 17.
        if(GameScene.actionPending)
        {
            if(textLines != null)
                clearTextList();
            if(selectingItem)
            {
                selectingItem = false;
                stage = -1;
            }
            GameScene.actionPending = false;
            ZooMIDlet.world.renderMap();
            ZooMIDlet.gameMode = 4;
            softKeyActions[1] = 17;
            softKeyActions[0] = 18;
            return;
        }
        if(textLines != null)
        {
            if(ZooMIDlet.gameMode == 4)
            {
                ZooMIDlet.world.handleSoftKeyRight();
                return;
            }
            clearTextList();
            Menu.showDialog(true, "");
            stage = -1;
            if(ZooMIDlet.gameMode == 3 || ZooMIDlet.gameMode == 5)
            {
                softKeyActions[0] = 7;
                // The right key gets code 8 only at the top level of the main menu, meaning type 0
                // with no history; everywhere else it gets 4.
                softKeyActions[1] = ZooMIDlet.menu.menuType != 0 || ZooMIDlet.menu.historySize != 0 ? 4 : 8;
            }
        } else
            if(selectingItem)
            {
                selectingItem = false;
                Menu.showDialog(true, "");
                stage = -1;
            } else
                switch(ZooMIDlet.gameMode)
                {
                default:
                    // Outside menu and play modes, a right key of 8 quits by clearing
                    // ZooMIDlet.active.
                    if(softKeyActions[1] == 8)
                        ZooMIDlet.active = false;
                    break;
                case 3: 
                case 5: 
                    ZooMIDlet.menu.goBack();
                    break;
                case 4:
                    ZooMIDlet.world.handleSoftKeyRight();
                    break;
                }
    }

    public static final Image loadImage(String filename)
    {
        return SaveData.loadImage(filename);
    }
    
    public static final byte getFontHeight(byte fontIndex)
    {
        // Every font is reported as 11 pixels tall because fontHeight ignores its argument, and
        // all layout here builds on that value.
        return fontHeight(fonts[fontIndex]);
    }    

    public static final byte fontHeight(Font font)
    {
        return 11;
    }    

    public static final int charWidth(int fontIndex, char letter)
    {
        return fonts[fontIndex].charWidth(letter);
    }
    
    public static final void drawShadowedString(Graphics graphics, int fontIndex, int color, String str, int x, int y, int anchors)
    {
        // Draws the text in black one pixel down and to the right, then in the given colour on
        // top, which gives a drop shadow.
        graphics.setFont(fonts[fontIndex]);
        graphics.setColor(0);
        graphics.drawString(str, x + 1, y + 1, anchors);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchors);
    }
    
    public static final void drawOutlinedText(Graphics graphics, String str, int x, int y, int fontIndex, int anchors)
    {
        // Gives the same shadow effect in a fixed gold colour, using whatever font is already set
        // on graphics, and resets the clip to the full screen.
        graphics.setColor(0);
        graphics.drawString(str, x + 1, y + 1, anchors);
        graphics.setColor(0xD7A135);
        graphics.drawString(str, x, y, anchors);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }    

    public static final void showTextList(String heading, String content, byte font, int availWidth)
    {
        // scrollOffset is set to 0 only when wrapping gives no lines; otherwise it is left as it
        // was.
        textLines = ZooMIDlet.wrapText(content, font, null, availWidth);
        if(textLines == null || textLines.length == 0)
            scrollOffset = 0;
        overflowUp = overflowDown = false;
    }

    public static final void clearTextList()
    {
        // With textLines null, paint and the key handlers fall through to the grid or the game
        // mode.
        textLines = null;
        scrollOffset = 0;
        overflowUp = overflowDown = false;
    }

    public static final void drawTextList(Graphics graphics, Image screenImage)
    {
        // Draws the backdrop and the visible lines between the heading bar and the soft-key strip,
        // and recomputes both overflow flags on each call.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(screenImage, centerX, 0, Graphics.TOP | Graphics.HCENTER);
        overflowUp = overflowDown = false;
        // The text area starts 2 pixels below a bar the height of frame 3 and ends 17 pixels above
        // the screen bottom.
        int dstTop = 2 + spriteAtlas.getFrame((byte)3).getHeight();

        int dstHeight = screenHeight - dstTop - 16 - 1;
        int textY = dstTop;
        int lineHeight = getFontHeight((byte)4) + 2;
        // A list shorter than the area is centred vertically. For example, with dstTop 18 and
        // dstHeight 173, 5 lines of 13 pixels start at 18 + (173 - 65) / 2 = 72.
        if(textLines.length * lineHeight < dstHeight)
            textY += (dstHeight - textLines.length * lineHeight) / 2;
        graphics.setClip(0, dstTop, screenWidth, dstHeight);
        graphics.setFont(fonts[4]);
        if(scrollOffset > 0)
            overflowUp = true;
        for(int l = scrollOffset; l < textLines.length; l++)
        {
            drawShadowedString(graphics, 4, 0xDCEECE, textLines[l], centerX, textY, Graphics.TOP | Graphics.HCENTER);
            // A line crossing the bottom edge is still drawn, clipped, and it sets overflowDown;
            // the loop stops once a line starts at or below the edge.
            if(textY + lineHeight > dstTop + dstHeight)
                overflowDown = true;
            if(textY >= dstTop + dstHeight)
                break;
            textY += lineHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void showMessage(String heading, String content, byte softKeyLeft, byte softKeyRight)
    {
        // Opens a text dialog: the heading goes to Menu.showDialog, the content is wrapped in font
        // 4 to the screen width less 8, and the given action codes become the soft keys.
        hidePopup();
        Menu.showDialog(false, heading);
        showTextList(heading, content, (byte)4, screenWidth - 8);
        softKeyActions[0] = softKeyLeft;
        softKeyActions[1] = softKeyRight;
    }

    /**
     * Updates the cursor coordinates for the selection of items.
     */
    public static final void positionCursor(byte cursorType, byte selectedItem, boolean option)
    {
        // Type 25 is a 4-column grid of 24-pixel cells spaced 30 pixels apart. The subtraction
        // binds before the shift, so the first column's x is (6 + screenWidth - 120) >> 1, and the
        // two rows sit symmetrically around centerY. For example, on a 128 by 208 screen, item 5
        // sits at x 37 and y 104 + 80 - 28 = 156, while row 0 is at y 28.
        if(cursorType == 25)
        {
            int y = (screenHeight - 48) / 2;
            cursorX = 6 + (screenWidth - 120) >> 1;
            cursorX += selectedItem % 4 * 30;
            cursorY = centerY + (selectedItem / 4 == 0 ? 4 - y : (y - 24 - 4));
            cursorWidth = cursorHeight = 24;
        } else
            if(cursorType == 24 || cursorType == 28)
            {
                // Types 24 and 28 use 2 columns of 40-pixel cells spaced 48 pixels apart.
                cursorX = 4 + (screenWidth - 96) >> 1;
                cursorX += selectedItem % 2 * 48;
                // Only row 0 gets its own y; every later row index uses the bottom row at
                // screenHeight - 60.
                cursorY = selectedItem / 2 == 0 ? 22 : screenHeight - 22 - 40 + 2;
                cursorWidth = 40;
                cursorHeight = 40;
            } else
                if(cursorType == 26)
                {
                    // Type 26 uses 4 columns of 28 by 40 cells spaced 32 pixels apart; any other
                    // type leaves the cursor unchanged.
                    int cursorLeft = 4 + (screenWidth - 128) >> 1;
                    cursorX = cursorLeft + selectedItem % 4 * 32;
                    cursorY = selectedItem / 4 == 0 ? 22 : screenHeight - 22 - 40 + 2;
                    cursorWidth = 28;
                    cursorHeight = 40;
                }
    }

    public static final void startSelection(String heading, byte[] itemIds, byte selectionType, byte softKeyLeft, byte softKeyRight)
    {
        // Opens an item grid. It sets the soft keys, stores the selection type in stage, resets
        // the index to 0 and calls releaseFrames on the sprite sheet. It then draws every cell
        // once into screenImage, so paint only has to add the highlight, and ends by showing the
        // first item's popup and raising selectingItem.
        Menu.showDialog(false, heading);
        softKeyActions[0] = softKeyLeft;
        softKeyActions[1] = softKeyRight;
        stage = selectionType;
        GameCanvas.itemIds = itemIds;
        selectedIndex = 0;
        spriteAtlas.releaseFrames();
     
        // screenImage has to be the mutable off-screen image created at the end of loading,
        // because getGraphics is called on it.
        Graphics graphics = screenImage.getGraphics();
        switch(selectionType)
        {
        case 24:
        case 26:
        case 28:
            for(byte c = 0; c < itemIds.length; c = (byte)(c + 1))
            {
                graphics.setColor(0);
                positionCursor(selectionType, c, false);
                graphics.drawRect(cursorX - 1, cursorY - 1, cursorWidth + 1, cursorHeight + 1);
                Image sprite = spriteAtlas.getFrame(itemIds[c]);
                // Each sprite is centred in its cell; a sprite larger than the cell is pinned to
                // the cell's top-left corner and clipped.
                int dx = (cursorWidth - sprite.getWidth() ) >> 1;
                int dy = (cursorHeight - sprite.getHeight()) >> 1;
                if(dx < 0)
                    dx = 0;
                if(dy < 0)
                    dy = 0;
                graphics.setClip(cursorX, cursorY, cursorWidth, cursorHeight);
                graphics.drawImage(sprite, cursorX + dx, cursorY + dy, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }

            break;
        case 25: 
            // Frame 0 is read as a vertical strip of square tiles spriteSize wide. The tile in row
            // itemIds[c] is shown by shifting the frame up by that many tiles and clipping to one
            // tile.
            int spriteSize = spriteAtlas.getFrame((byte)0).getWidth();
            for(byte c = 0; c < itemIds.length; c = (byte)(c + 1))
            {
                graphics.setColor(0);
                positionCursor(selectionType, c, false);
                graphics.drawRect(cursorX - 1, cursorY - 1, cursorWidth + 1, cursorHeight + 1);
                Image sprite;
                Graphics spriteGraphics = (sprite = Image.createImage(cursorWidth, cursorHeight)).getGraphics();
                // Tiles repeat every 16 pixels, starting 8 pixels before the cell edge, so a
                // 24-pixel cell gets tiles at -8 and 8 in each direction.
                for(int x = -8; x < cursorWidth; x += 16)
                {
                    for(int y = -8; y < cursorHeight; y += 16)
                    {
                        spriteGraphics.setClip(x, y, spriteSize, spriteSize);
                        spriteGraphics.drawImage(spriteAtlas.getFrame((byte)0), x, y - itemIds[c] * spriteSize, Graphics.TOP | Graphics.LEFT);
                    }

                }

                graphics.drawImage(sprite, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            }

            break;
        }
        showSelectedItem();
        selectingItem = true;
    }

    public static final void drawButton(Graphics graphics, String text, byte align)
    {
        // Builds a bar of any width from frame 3: its left 4 columns form the left cap, its middle
        // part is tiled, and its last 4 columns form the right cap. Align 0 and 1 are the soft-key
        // bars, sized to the text plus 14 and pushed 4 pixels past the screen edge so only the
        // inner cap shows. Align 2 is a full-width heading bar at the top with gold outlined text.
        byte barMargin = 4;
        Image bar = spriteAtlas.getFrame((byte)3);
        int sbWidth = bar.getWidth() - barMargin * 2;
        int sbHeight = bar.getHeight();
        graphics.setFont(align != 2 ? fonts[4] : fonts[2]);
        graphics.setColor(align != 2 ? 0 : 0xD7A135);
        byte textHeight = getFontHeight(align != 2 ? (byte)4 : (byte)2);
        int textWidth = graphics.getFont().stringWidth(text);
        int width = align != 2 ? textWidth + 14 : screenWidth;
        int x = align != 2 ? align != 0 ? screenWidth - width + 4 : -4 : 0;
        int y = align != 2 ? screenHeight - textHeight - 3 : 1;
        graphics.setClip(x, y, barMargin, sbHeight);
        graphics.drawImage(bar, x, y, Graphics.LEFT | Graphics.TOP);
        for(int i = barMargin; i < width - barMargin; i += sbWidth)
        {
            // Each middle piece shows frame columns 4 to 4 + sbWidth at offset i, and the last
            // piece is clipped to the space left before the right cap.
            graphics.setClip(x + i, y, i <= width - sbWidth - barMargin ? sbWidth : (width - barMargin) - i, sbHeight);
            graphics.drawImage(bar, x + i - barMargin, y, Graphics.LEFT | Graphics.TOP);
        }

        graphics.setClip(x + width - barMargin, y, barMargin, sbHeight);
        // Placing the frame so its right edge meets the bar's right end shows its last 4 columns
        // through the clip.
        graphics.drawImage(bar, (x + width - barMargin) - sbWidth - barMargin, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Left soft-key text starts at x 5, right soft-key text starts 5 pixels past the bar's
        // on-screen left end, and heading text is centred on centerX by drawOutlinedText.
        int x2 = align != 2 ? align != 0 ? (screenWidth - width + 4) + 3 + 2 : 5 : centerX - textWidth / 2;
        int y2 = align != 2 ? screenHeight - textHeight : 1 + (sbHeight - textHeight) / 2;
        if(align == 2)
            drawOutlinedText(graphics, text, centerX, y2, 2, Graphics.TOP | Graphics.HCENTER);
        else
            graphics.drawString(text, x2, y2, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Sets the text and coordinates of a popup box.
     * After calling this method, the box will be drawn until
     * hidePopup() is called or it expires.
     */
    public static final void showPopup(String txt, int x, int y)
    {
        popupText = txt;
        popupX = x;
        popupY = y;
        short[] dims = new short[2];
        // wrapText fills dims with the text width and height. 4 pixels of padding are added,
        // and the box is moved to stay inside the screen and above the 16-pixel soft key strip.
        ZooMIDlet.wrapText(txt, (byte)0, dims, screenWidth - 5);
        dims[0] += 4;
        dims[1] += 4;
        // For example, on a 128-pixel screen a box 44 pixels wide requested at x 100 is moved to x
        // 84.
        if(popupX + dims[0] > screenWidth)
            popupX = screenWidth - dims[0];
        if(popupY + dims[1] > screenHeight - 16)
            popupY = (screenHeight - 16) - dims[1];
        popupVisible = true;

        // updateState checks this time on every frame and hides the popup once it has passed.
        popupExpireTime = System.currentTimeMillis() + 2000;
    }

    public static final void hidePopup()
    {
        popupVisible = false;
    }

    public static final void drawPopupBox(Graphics graphics, String txt, int x, int y, int fontColor)
    {
        // Wraps the text again on each draw, with the same font and width as showPopup, and fills
        // a brown box with a gold border 2 pixels wider and 3 pixels taller than the text. An x
        // equal to screenWidth centres the box horizontally.
        byte fontIdx = 0;
        short dims[] = new short[2];
        String str[] = ZooMIDlet.wrapText(txt, fontIdx, dims, screenWidth - 5);
        int w = dims[0] + 2;
        int h = dims[1] + 3;
        if(x == screenWidth)
            x = (screenWidth - w) >> 1;
        graphics.setColor(0x796832);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xFFD95A);
        graphics.drawRect(x, y, w, h);
        for(int l = 0; l < str.length; l++)
        {
            drawShadowedString(graphics, fontIdx, fontColor, str[l], x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
            // Each line moves down by the fixed 11-pixel font height.
            y += getFontHeight(fontIdx);
        }

    }
}

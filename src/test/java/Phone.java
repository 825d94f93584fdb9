import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator headless, presses keys on its canvas as a player does
 * and reads back what the screen shows.
 */
final class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    static synchronized void start() throws Exception
    {
        if(!started)
        {
            Headless.main(new String[] { "--usesystemclassloader", "ZooMIDlet", "--propertiesjad", "src/main/jad/zoo.jad" });
            started = true;
        }
        long end = System.currentTimeMillis() + 30000;
        while(ZooMIDlet.gameMode < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        if(ZooMIDlet.gameMode < 3) throw new IllegalStateException("the MIDlet did not reach its menu");
        frame();
    }

    /** Presses and releases each key, and waits until the game loop has handled it. */
    static void press(int... keys) throws Exception
    {
        for(int key : keys)
        {
            ZooMIDlet.gameLoop.keyPressed(key);
            ZooMIDlet.gameLoop.keyReleased(key);
            long end = System.currentTimeMillis() + 5000;
            while(GameCanvas.pendingKeyCode != 1000 && System.currentTimeMillis() < end) Thread.sleep(1);
            if(GameCanvas.pendingKeyCode != 1000) throw new IllegalStateException("the game loop is stuck");
            frame();
        }
    }

    /** Waits for the update under way, then for a paint, which sets the soft keys of the world. */
    static void frame() throws Exception
    {
        run(null);
        long end = System.currentTimeMillis() + 5000;
        while(!GameCanvas.repaintRequested && ZooMIDlet.gameThread.isAlive() && System.currentTimeMillis() < end) Thread.sleep(1);
        run(null);
    }

    /**
     * Runs r while the game loop is between two updates: paint holds the canvas, so no update
     * starts until r is done.
     */
    static void run(Runnable r) throws Exception
    {
        synchronized(ZooMIDlet.gameLoop)
        {
            long end = System.currentTimeMillis() + 5000;
            while(GameCanvas.repaintRequested && ZooMIDlet.gameThread.isAlive() && System.currentTimeMillis() < end) Thread.sleep(1);
            if(r != null) r.run();
        }
    }

    /** Lets the world run for the given time. */
    static void play(long millis) throws Exception
    {
        Thread.sleep(millis);
        frame();
    }

    /** Answers the open text prompt as a player typing text and pressing OK. */
    static void type(String text) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while((ZooMIDlet.inputForm == null || ZooMIDlet.dialogDone || !ZooMIDlet.inputForm.isShown()) && System.currentTimeMillis() < end) Thread.sleep(5);
        ZooMIDlet.inputField.setString(text);
        ZooMIDlet.instance.commandAction(new Command("OK", Command.OK, 1), ZooMIDlet.inputForm);
        while(!ZooMIDlet.display.getCurrent().equals(ZooMIDlet.gameLoop) && System.currentTimeMillis() < end) Thread.sleep(5);
        frame();
    }

    /** The open message, its lines joined with spaces, or null. */
    static String message()
    {
        String lines[] = GameCanvas.textLines;
        if(lines == null) return null;
        StringBuffer s = new StringBuffer();
        for(int i=0; i<lines.length; i++) s.append(i > 0 ? " " : "").append(lines[i]);
        return s.toString();
    }

    /** The label a soft key shows: 0 left, 1 right; null when it shows none. */
    static String softKey(int key)
    {
        int action = GameCanvas.softKeyActions[key];
        return action > 1 ? SaveData.getString(GameCanvas.stringIndexMap[action]) : null;
    }

    /** The labels the open menu page lists, in order. */
    static String[] menuPage()
    {
        Menu m = ZooMIDlet.menu;
        java.util.Vector v = new java.util.Vector();
        int k = 0;
        for(int mask = m.itemMasks[m.depth]; mask != 0; mask >>= 1, k++)
            if((mask & 1) != 0) v.addElement(SaveData.getString(m.labelIds[k]));
        String page[] = new String[v.size()];
        v.copyInto(page);
        return page;
    }

    /** The highlighted entry's label. */
    static String selected()
    {
        return menuPage()[ZooMIDlet.menu.selections[ZooMIDlet.menu.depth]];
    }

    /** Moves the highlight down to the entry whose label starts with label and selects it. */
    static void choose(String label) throws Exception
    {
        for(int i=0; i<20 && !selected().startsWith(label); i++) press('8');
        if(!selected().startsWith(label)) throw new AssertionError("no menu entry " + label);
        press(LEFT_SOFT);
    }

    /** Brings the game back to the top page of the main menu, as quitting a level does. */
    static void home() throws Exception
    {
        start();
        run(new Runnable()
        {
            public void run()
            {
                GameCanvas.clearTextList();
                GameCanvas.selectingItem = false;
                GameCanvas.hidePopup();
                GameCanvas.stage = -1;
                GameCanvas.confirmPending = false;
                GameScene.actionPending = false;
                GameScene.selectedUnit = null;
                GameScene.heldItem = null;
                ZooMIDlet.menu = Menu.load((byte)0);
                ZooMIDlet.gameMode = 3;
                Menu.showDialog(true, "");
            }
        });
    }
}

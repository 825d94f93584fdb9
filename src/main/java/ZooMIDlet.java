/*
 * Entry point and home of global state: display, game thread, sound, lives, awards, unlocks and
 * scores. startApp starts a GameCanvas on its own thread only once, and destroyApp saves. loadGame
 * and saveGame keep settings and progress in record 1 of the "gamedata" store, in an order both
 * must share. promptText shows a text form and waits for commandAction to set dialogDone. wrapText
 * splits text into lines that fit a pixel width.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class ZooMIDlet extends MIDlet implements CommandListener
{
    public static ZooMIDlet instance;
    public static GameCanvas gameLoop;
    public static Display display;
    public static Menu menu;
    public static GameScene world;
    
    public static Sound sounds[];
    /**
     * 1 loading, 2 reading the levels and the main menu, 3 in the menus, 4 in a level, 5 in a menu
     * over a level.
     */
    public static byte gameMode = 0;
    
    public static Thread gameThread;
    public static boolean active = true;
    /**
     * 0 turns sound off in playSound.
     */
    public static byte soundEnabled;
    public static byte lives;
    public static long randomSeed = 0;
    public static byte awards = 0;
    /**
     * One array per level group, sized from GameScene.groupLevelCounts or from saved data.
     */
    public static int scores[][] = new int[3][];
    public static boolean dialogDone;
    public static String enteredText;
    public static Form inputForm;
    public static TextField inputField;

    
    public ZooMIDlet()
    {
        instance = this;
        display = Display.getDisplay(this);
    }


    public final void startApp()
    {
        // The null check stops a resume after pauseApp from starting a second thread.
        if(gameThread == null)
        {
            gameThread = new Thread(new GameCanvas());
            display.setCurrent(gameLoop);
            gameThread.start();
        }
    }

    /**
     * A paused MIDlet is off the display, so the canvas is told it is hidden.
     */
    public final void pauseApp()
    {
        if(gameLoop != null) gameLoop.hideNotify();
    }


    public final void destroyApp(boolean unconditional)
    {
        saveGame();
    }

    
    public final void commandAction(Command c, Displayable d)
    {
        // Only OK stores the text, so any other command leaves enteredText null and promptText
        // returns the default.
        if(c.getCommandType() == Command.OK) enteredText = inputField.getString().trim();
        dialogDone = true;
    }


    /**
     * Returns a value from 0 to maxValue - 1 for a positive maxValue. The seed steps as seed plus
     * the current time, times 214013, plus 2531011. Zero is handled up front because the modulo
     * would divide by zero.
     */
    public static final int nextRandom(int maxValue)
    {
        if(maxValue == 0) return 0;
        randomSeed = ( randomSeed + System.currentTimeMillis() ) * 214013L + 2531011L;
        return Math.abs((int)((randomSeed >> 16) % maxValue));
    }
    

	public static final void loadGame()
	{
		// Defaults are set first, so a missing record keeps them, and a read error keeps whatever
		// was read before it.
		soundEnabled = 1;
		lives = 1;
		int i, j;
        GameScene.groupUnlocks = new byte[] { 7, 0, 0 };
        
		for(i=0; i< 3; i++)
		{
			scores[i] = new int[GameScene.groupLevelCounts[i]];
			for(j=0; j<GameScene.groupLevelCounts[i]; j++)
			{
				// Every score starts at -1000000000.
				scores[i][j] = -1000000*1000;
			}
		}

		SaveData sd = new SaveData();
		if(sd.openRecord("gamedata", 1))
		{
			try
			{
				soundEnabled = sd.readByte();
				lives = sd.readByte();
				awards = sd.readByte();
            
				// The saved arrays replace the defaults with their stored lengths.
				GameScene.groupUnlocks = sd.readByteArray();
				for(i=0; i< 3; i++)
				{
					scores[i] = sd.readIntArray();
				}
			}
			catch(IOException exception) { }
			sd.closeInput();
		}
	}


	public static final void saveGame()
	{
		SaveData sd = new SaveData();
		sd.beginWrite();
		try
		{
            // The order of writes must match the reads in loadGame.
            sd.writeByte(soundEnabled);
			sd.writeByte(lives);
			sd.writeByte(awards);
            
			sd.writeByteArray(GameScene.groupUnlocks);
			
			for(int i=0; i< 3; i++)
			{
				sd.writeIntArray(scores[i]);
			}

			sd.saveRecord("gamedata", 1);
		}
		catch(IOException exception) { }
		sd.closeOutput();	
	}


    public static final String[] wrapText(String str, byte font, short dimensions[], int maxWidth)
    {
        // j counts the lines, widest keeps the width of the widest line, lw the width up to the
        // last break point
        int i = 0, j, nw, w, lw = 0, widest = 0, strLen = str.length(), lb0, lb1, lineIn;
        boolean startOfLine = true;
		String text[] = null;
		Vector lines = new Vector();
		char strChars[] = str.toCharArray();
		j = 0;

		while(i < strLen)
		{
			lb0 = i;
			nw = 0;
            w = 0;
            lineIn = -1;
            lb1 = -1;

			while(true)
			{
				// Overflow is checked only after a character has been added, so the line ends at
				// the latest break point seen, or at i when there is none.
				if(nw > maxWidth) { if(lineIn >= 0 || lb1 >= 0) w = lw; break; }
                // A '#' at line start skips itself and the next six characters without measuring
                // them, and ends the line when nothing follows. This is not done when font is
                // negative.
                if(font >= 0 && startOfLine && strChars[i] == '#')
                {
                    i += 7;
                    if(i < strLen) continue;
                    lineIn = i;
                    w = nw;
                    break;
                }
                w = nw;
				nw += (font < 0) ? 0 : GameCanvas.charWidth(font, strChars[i]);
				// startOfLine becomes true again only after a newline, so a wrapped line does not
				// get '#' handling.
				startOfLine = false;
				if(strChars[i] == ' ') { lineIn = i; lw = w; }
				else if(".-\\/".indexOf(strChars[i]) >= 0) { lb1 = i; if(lineIn < 0) lw = nw; }
				else if(strChars[i] == '\n')
				{
					lineIn = i;
					startOfLine = true;
					break;
				}
                
				++i;
				if(i >= strLen)
				{
					lineIn = i;
					w = nw;
					break;
				}
			}
            
			if(lineIn >= 0)
			{
				nw = lineIn - lb0;
			}
			else if(lb1 >= 0)
			{
				nw = lb1 - lb0 + 1;
			}
			else
			{
				nw = i - lb0;
			}

			lines.addElement((nw != 0) ? String.valueOf(strChars, lb0, nw) : "");
            widest = Math.max(widest, w);
            
			i = lb0 + nw;
            ++j;
            
			if(lineIn >= 0) ++i;
            if(font < 0) continue;
			while(i < strLen && strChars[i] == ' ') ++i;
		}
		
		if(j > 0)
		{
			text = new String[j];
			for(nw=0; nw<j; nw++) text[nw] = (String)lines.elementAt(nw);			
		}

		if(dimensions != null)
		{
			dimensions[0] = (short)widest;
			// dimensions gets the widest line width and the line count times the font height.
			dimensions[1] = (short)(j * GameCanvas.getFontHeight(font));
		}
		
		return text;
	}


    /**
     * The calling thread sleeps in 100 ms steps until commandAction sets dialogDone. Input is
     * limited to 20 characters, and empty or whitespace-only input returns defaultText.
     */
    public static final String promptText(String title, String defaultText)
    {
        inputForm = new Form(title);
        inputField = new TextField("", defaultText, 20, TextField.ANY);
        inputForm.append(inputField);
        inputForm.addCommand(new Command(SaveData.getString(74), Command.OK, 1));
        inputForm.addCommand(new Command(SaveData.getString(65), Command.BACK, 1));
        inputForm.setCommandListener(instance);
        
        dialogDone = false;
        enteredText = null;
        Display.getDisplay(ZooMIDlet.instance).setCurrent(inputForm);
        while(!dialogDone)
        {
            try { Thread.sleep(100); }
            catch(Exception e) { }
        }
        Display.getDisplay(ZooMIDlet.instance).setCurrent(gameLoop);
        GameCanvas.pauseMessagePending = false;
        
        if(enteredText == null || enteredText.length() == 0) return defaultText;
        return enteredText;
    }


    /**
     * Deletes the per-level stores named "z", group, "e", level, for example "z0e2", then resets
     * scores, unlocks and awards and saves. scores must already hold arrays at least as long as
     * groupLevelCounts.
     */
    public static final void resetGame()
    {
        for(int i=0; i<3; i++)
        {
            for(int j=0; j<GameScene.groupLevelCounts[i]; j++)
            {
                SaveData.deleteRecord("z" + i + "e" + j);
                scores[i][j] = -1000000*1000;
            }
        }
        
        GameScene.groupUnlocks = new byte[] { 7, 0, 0 };
		awards = 0;
        saveGame();
        GameScene.resetScene();
    }


    public static final void loadSounds()
    {
        try
        {
            sounds = new Sound[1];

            // Only sound 0 exists. A load failure is swallowed, and playSound catches the
            // exception a later play call raises.
            sounds[0] = new Sound(SaveData.readResourceBytes("/menusound.ott"), Sound.FORMAT_TONE);
            sounds[0].setGain(150);
        }
        catch(Exception e) { }
    }


    public static final void playSound(int s)
    {
        if(soundEnabled == 0) return;
       
        try
        {
            // Stopping first makes a repeated call restart the sound, and play(1) plays it once.
            stopSound(s);
            sounds[s].play(1);
        }
        catch(Exception e) { }
    }


    public static final void stopSound(int s)
    {
		try
        { sounds[s].stop(); }
        catch(Exception e) { }
    }


}//ZooMIDlet

/*
 * Checks the game's rules by calling its classes directly instead of through keys. The rule puts
 * the MIDlet in its main menu and holds the game loop's monitor for the whole test. openLevel
 * starts group 1's level 0 fresh before every test, and animal and item put objects straight into
 * the world's lists. Assertions compare against counts, scores and masks with worked numbers;
 * tests that change awards or unlock masks put some of them back at the end.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * The rules the jobs rest on, run on the MIDlet's own classes and resources while it waits in
 * its main menu, so the world does not tick meanwhile.
 */
public class RulesTest
{
    /**
     * The MIDlet's own GameScene, the one the game loop draws when play resumes.
     */
    GameScene world;

    /** Each test holds the canvas, so neither paint nor the game loop runs meanwhile. */
    @Rule
    public TestRule whileTheLoopWaits = (base, description) -> new Statement()
    {
        public void evaluate() throws Throwable
        {
            Phone.home();
            synchronized(ZooMIDlet.gameLoop)
            {
                // run(null) waits out a pending repaint; the monitor is reentrant, so it stays
                // held when base.evaluate runs.
                Phone.run(null);
                base.evaluate();
            }
        }
    };

    @Before
    public void openLevel() throws Exception
    {
        world = ZooMIDlet.world;
        // Deleting group 1 level 0's record and marking its score unplayed makes startLevel build
        // the level fresh rather than restore a save.
        GameScene.worldIndex = 1;
        GameScene.levelIndex = 0;
        SaveData.deleteRecord("z1e0");
        ZooMIDlet.scores[1][0] = -1000000000;
        world.startLevel();
    }

    static Animal animal(int x, int y, int type, int gender)
    {
        Animal a = new Animal();
        a.placeInList(x, y, (byte)type);
        a.gender = (byte)gender;
        a.updateLabel();
        return a;
    }

    static GameObject item(int x, int y, int type)
    {
        GameObject o = new GameObject();
        o.place(x, y, (byte)type, true);
        return o;
    }

    @Test
    public void appealFallsWithDungAndWithAHostileSpecies()
    {
        Animal elephant = animal(3, 3, 1, 0);
        int clean = elephant.calcAppeal();
        GameObject dung = item(5, 5, 0);
        // One dung item halves appeal with integer division, e.g. 85 becomes 42; removing it
        // restores the old value.
        assertEquals(clean * 50 / 100, elephant.calcAppeal());
        dung.remove();
        assertEquals(clean, elephant.calcAppeal());
        animal(4, 4, 4, 0);
        // A type 4 animal nearby cuts the elephant's appeal to 70%.
        assertEquals(clean * 70 / 100, elephant.calcAppeal());
    }

    @Test
    public void appealRisesWithTheGroundAndItemsASpeciesWants()
    {
        Animal cow = animal(3, 3, 4, 0);
        int before = cow.calcAppeal();
        // A haystack, type 12, and then a mud cell, kind 3, each raise the cow's appeal.
        item(6, 6, 12);
        int withHay = cow.calcAppeal();
        assertTrue(withHay > before);
        world.setTileKind(2, 2, 3);
        assertTrue(cow.calcAppeal() > withHay);
    }

    @Test
    public void adjustNeedSpreadsTheChangeOverTheOtherSlots()
    {
        Animal e = animal(3, 3, 1, 0);
        e.adjustNeed(0, 12);
        // Slot 0 goes from 10 to 22, and slot 5 drops by 12 * 40 / 90 = 5, from 40 to 35.
        assertEquals(22, e.slotValues[0]);
        assertEquals(40 - 12 * 40 / 90, e.slotValues[5]);
        e.adjustNeed(3, -100);
        assertEquals(50, e.slotValues[3]);
        int slots[] = (int[])e.slotValues.clone();
        e.adjustNeed(1, 100);
        // Raising slot 1 by 100 leaves every slot unchanged.
        assertArrayEquals(slots, e.slotValues);
    }

    @Test
    public void actionQueueMergesRepeatsHoldsSevenAndFlagsRequests()
    {
        Animal e = animal(3, 3, 1, 0);
        e.queueSize = 0;
        e.queueActionNow(2);
        e.queueActionNow(2);
        // A repeated action merges into one entry; action 2 queued now has time -10002.
        assertEquals(1, e.queueSize);
        assertEquals(-10002, e.queueTimes[e.queueHead]);
        for(int k=0; k<10; k++) e.queueActionNow(k % 2);
        // Ten more alternating actions stop at the queue's limit of seven.
        assertEquals(7, e.queueSize);
        e.queueAction(1, 3000);
        // A timed action 1 sets wantsToIdle; a timed action 0 then sets wantsToSit and clears
        // wantsToIdle.
        assertTrue(e.wantsToIdle);
        e.queueAction(0, 3000);
        assertTrue(e.wantsToSit && !e.wantsToIdle);
        for(int t=0; t<40; t++) e.updateQueue();
        // Forty updates drain at least one entry.
        assertTrue(e.queueSize < 7);
    }

    @Test
    public void canPlaceAtKeepsItemsOffTheBorderAndOffTakenCells()
    {
        assertTrue(world.canPlaceAt((byte)12, 1, 1));
        // Column 0, row mapHeight - 2 and row -1 are refused; (1,1) is the nearest allowed corner
        // cell.
        assertFalse(world.canPlaceAt((byte)12, 0, 3));
        assertFalse(world.canPlaceAt((byte)12, 3, world.mapHeight - 2));
        assertFalse(world.canPlaceAt((byte)1, 3, -1));
        // A taken freeGrid cell, indexed row first, refuses an animal; a placed animal refuses an
        // item.
        GameScene.freeGrid[4][4]++;
        assertFalse(world.canPlaceAt((byte)1, 4, 4));
        animal(5, 5, 1, 0);
        assertFalse(world.canPlaceAt((byte)12, 5, 5));
    }

    @Test
    public void setTileKindPaintsTwoByTwoAndKeepsTheCounts()
    {
        int w = world.mapWidth, h = world.mapHeight;
        world.setTileKind(3, 3, 5);
        assertEquals(4, GameScene.tileCounts[5]);
        // Painting (4,4) overlaps the first square at one cell, so 4 + 3 = 7.
        world.setTileKind(4, 4, 5);
        assertEquals(7, GameScene.tileCounts[5]);
        // At the last cell only one of the four brush cells lies on the map.
        world.setTileKind(w - 1, h - 1, 6);
        assertEquals(1, GameScene.tileCounts[6]);
        int sum = 0;
        for(int k=0; k<8; k++) sum += GameScene.tileCounts[k];
        // The counts of the eight tile kinds always add up to the map's cell count.
        assertEquals(w * h, sum);
    }

    @Test
    public void hashAboveTheMapDescribesNothing()
    {
        world.cursorX = 3;
        world.cursorY = -1;
        world.handleKey('#');
        assertFalse(GameCanvas.popupVisible);
    }

    @Test
    public void levelGoalOpensTheNextLevelOrGroupOnceWhenCrossed()
    {
        GameScene.groupUnlocks = new byte[] { 7, 3, 0 };
        GameScene.score = GameScene.levelGoals[1][0] - 1;
        // One dollar below the goal leaves mask 3 as it is; reaching it sets bit 2, giving 7.
        world.checkLevelGoal();
        assertEquals(3, GameScene.groupUnlocks[1]);
        GameScene.score += 1;
        world.checkLevelGoal();
        assertEquals(7, GameScene.groupUnlocks[1]);
        GameCanvas.clearTextList();
        GameScene.score += 5000;
        // Crossing an already passed goal again shows no message.
        world.checkLevelGoal();
        assertNull(GameCanvas.textLines);
        GameScene.worldIndex = 0;
        GameScene.levelIndex = 3;
        GameScene.displayedScore = 0;
        GameScene.score = GameScene.levelGoals[0][3];
        GameScene.groupUnlocks[1] = 0;
        // Level 3 is the last of group 0, so reaching its goal opens group 1 with mask 3 and a
        // new-group message.
        world.checkLevelGoal();
        assertEquals(3, GameScene.groupUnlocks[1]);
        assertTrue(GameCanvas.textLines[0].startsWith("Well done! A new group"));
    }

    @Test
    public void awardsGoToTheLowestUnearnedConditionMet()
    {
        ZooMIDlet.awards = 0;
        assertEquals(-1, GameScene.pickAchievementIndex());
        Animal pig = animal(3, 3, 3, 0);
        item(6, 6, 0);
        Animal elephant = animal(4, 4, 1, 0);
        world.setTileKind(4, 4, 4);
        // A pig, a dung item and an elephant on water together meet the condition for award 0.
        assertEquals(0, GameScene.pickAchievementIndex());
        ZooMIDlet.awards = 1;
        // With bit 0 earned, the lowest unearned condition that is met is award 1.
        assertEquals(1, GameScene.pickAchievementIndex());
        ZooMIDlet.awards = 3;
        pig.stage = 30;
        assertEquals(2, GameScene.pickAchievementIndex());
        ZooMIDlet.awards = 7;
        elephant.animSeq = 3;
        // With bits 0 to 2 earned, award 4 is picked, so award 3's condition is not met here.
        assertEquals(4, GameScene.pickAchievementIndex());
        ZooMIDlet.awards = 0;
    }

    @Test
    public void levelMenuSkipsLockedEntriesBothWays() throws Exception
    {
        // Group 1 is locked, so down from 0 goes to 2, up from 2 to 0, and up from 0 wraps to 2.
        GameScene.groupUnlocks = new byte[] { 7, 0, 1 };
        Menu m = Menu.load((byte)4);
        m.handleKey('8');
        assertEquals(2, m.selections[0]);
        m.handleKey('2');
        assertEquals(0, m.selections[0]);
        m.handleKey('2');
        assertEquals(2, m.selections[0]);
        // On the level page of group 0, mask 7, two downs return to 0.
        m.depth = 1;
        m.handleKey('8');
        m.handleKey('8');
        assertEquals(0, m.selections[1]);
        GameScene.groupUnlocks = new byte[] { 7, 0, 0 };
    }

    @Test
    public void recordsRoundTripAndPadToTheirId() throws Exception
    {
        SaveData sd = new SaveData();
        sd.beginWrite();
        sd.writeIntArray(new int[] { 3, -4 });
        sd.writeByteArray(new byte[] { 9 });
        sd.writeUTF("Dumbo");
        // saveRecord returns the id it wrote, 3; opening id 1 of the same name reads a single byte
        // 1.
        assertEquals(3, sd.saveRecord("rulestest", 3));
        sd.closeOutput();
        assertTrue(sd.openRecord("rulestest", 3));
        assertArrayEquals(new int[] { 3, -4 }, sd.readIntArray());
        assertArrayEquals(new byte[] { 9 }, sd.readByteArray());
        assertEquals("Dumbo", sd.readUTF());
        assertTrue(sd.openRecord("rulestest", 1));
        assertEquals(1, sd.readByte());
        SaveData.deleteRecord("rulestest");
        assertFalse(sd.openRecord("rulestest", 3));
    }

    @Test
    public void levelSaveRestoresMapObjectsAndAnimals() throws Exception
    {
        animal(3, 3, 4, 1).label = "Daisy";
        item(6, 6, 12);
        world.setTileKind(2, 2, 5);
        GameScene.score = 4321;
        world.saveProgress();
        world.startLevel();
        assertEquals("Daisy", GameScene.unitList.label);
        assertEquals(1, GameScene.unitList.gender);
        // The haystack comes back second in the item list, and the cow counts once in
        // typeCounts[4].
        assertEquals(12, GameScene.itemList.next.type);
        assertEquals(4, GameScene.tileCounts[5]);
        assertEquals(4321, GameScene.score);
        assertEquals(1, GameScene.typeCounts[4]);
    }

    @Test
    public void resourcesHoldEveryStringMenuLevelAndFrame() throws Exception
    {
        // String ids run from 0 to 166, and menus from 0 to 4.
        for(int i=0; i<=166; i++) assertTrue("string " + i, SaveData.getString(i).length() > 0);
        for(byte m=0; m<5; m++) assertNotNull(Menu.load(m));
        for(int g=0; g<3; g++)
            for(int l=0; l<GameScene.groupLevelCounts[g]; l++)
                assertTrue(GameScene.levelGoals[g][l] > GameScene.levelStartMoney[g][l]);
        String sheets[] = { "rs", "tiger", "chimp", "giraffe", "panda" };
        for(int s=0; s<sheets.length; s++)
        {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(sheets[s]);
            for(int f=0; f<sheet.frameRects.length; f++)
            {
                assertNotNull(sheets[s] + " " + f, sheet.getFrame((byte)f));
                assertNotNull(sheet.getFrameGreen((byte)f));
            }
        }
        for(int s=0; s<4; s++)
        {
            SpriteSheet sheet = new SpriteSheet();
            sheet.load(GameScene.animalNames[s]);
            for(int r=0; r<Animal.animFrames[s].length; r++)
                for(int f=0; f<Animal.animFrames[s][r].length; f++)
                    assertTrue(Animal.animFrames[s][r][f] < sheet.frameRects.length);
        }
        DataInputStream strings = SaveData.openResource("/strings.dat");
        // The first two bytes of strings.dat, low byte first, hold the number of strings.
        assertEquals(SaveData.strings.length, strings.read() + (strings.read() << 8));
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndTheWidth()
    {
        int w = GameCanvas.charWidth(0, 'a');
        // A space is a break point and is dropped from the lines.
        assertArrayEquals(new String[] { "ab", "cd" }, ZooMIDlet.wrapText("ab cd", (byte)0, null, 3 * w));
        // Two newlines in a row make an empty line between.
        assertArrayEquals(new String[] { "ab", "", "cd" }, ZooMIDlet.wrapText("ab\n\ncd", (byte)0, null, 100));
        assertArrayEquals(new String[] { "aaa", "aa" }, ZooMIDlet.wrapText("aaaaa", (byte)0, null, 3 * w - 1));
        int abc = w + GameCanvas.charWidth(0, 'b') + GameCanvas.charWidth(0, '-') + GameCanvas.charWidth(0, 'c');
        // A hyphen stays at the end of its line when the text breaks after it.
        assertArrayEquals(new String[] { "ab-", "cd" }, ZooMIDlet.wrapText("ab-cd", (byte)0, null, abc - 1));
        short dims[] = new short[2];
        ZooMIDlet.wrapText("ab cd", (byte)0, dims, 3 * w);
        // dims gets the widest line's width, here "ab", and the height of both lines, 22.
        assertEquals(22, dims[1]);
        assertEquals(w + GameCanvas.charWidth(0, 'b'), dims[0]);
        assertArrayEquals(new String[] { "ab", "#123456" }, ZooMIDlet.wrapText("ab\n#123456", (byte)0, null, 100));
        // Empty text gives null and sets the height to 0.
        assertNull(ZooMIDlet.wrapText("", (byte)0, dims, 100));
        assertEquals(0, dims[1]);
    }
}

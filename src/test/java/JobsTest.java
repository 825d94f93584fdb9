/*
 * Plays the game end to end through Phone: each test presses keys on the running canvas, may edit
 * static game state inside Phone.run between two updates, then checks messages, soft-key labels,
 * menu pages and game fields. All tests share one MIDlet and its static state, so a test must not
 * rely on what an earlier one left behind. That is why level tests open through enter, which
 * resets the level's record and score first. The helpers enter, position, moveTo, buyAnimal and
 * place cap their key loops, so a state that is never reached fails a later assertion instead of
 * hanging.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, played through the keys on the MIDlet running in MicroEmulator.
 * Exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    /**
     * Short names for Phone's soft-key codes, -6 left and -7 right; they mix with digit characters
     * in Phone.press, since a char widens to int.
     */
    static final int L = Phone.LEFT_SOFT, R = Phone.RIGHT_SOFT;

    /** Opens level (group, level) from the level menu, as a new player who has it unlocked. */
    static void enter(int group, int level) throws Exception
    {
        // Starting from the top of the main menu makes the key path below the same whatever the
        // previous test left open.
        Phone.home();
        Phone.run(() -> {
            // Shift binds tighter than |, so this ORs in bit 0 and the level's bit level+1. For
            // example, level 2 adds 1 | 8 = 9, and bits already set stay.
            GameScene.groupUnlocks[group] |= 1 | 1 << (level + 1);
            // Without a record, e.g. "z1e2", the level starts fresh instead of restoring a save.
            // -1000000000 is the score that reset writes back and that reports show as $0.
            SaveData.deleteRecord("z" + group + "e" + level);
            ZooMIDlet.scores[group][level] = -1000000000;
        });
        Phone.choose("Play");
        // The group list is depth 0; left opens the highlighted group's level page, which is depth
        // 1.
        position(group);
        Phone.press(L);
        position(level);
        // The first left shows the level's info message (job03), and the second dismisses it and
        // starts play.
        Phone.press(L, L);
        // Mode 4 is the mode the game is in while a level is being played.
        assertEquals(4, ZooMIDlet.gameMode);
    }

    static void position(int p) throws Exception
    {
        // The menu wraps (job02), so pressing down reaches any index the menu lets the highlight
        // stop on. The cap of 20 ends the loop for a locked entry, leaving the caller's assertions
        // to fail.
        for(int i=0; i<20 && ZooMIDlet.menu.selections[ZooMIDlet.menu.depth] != p; i++) Phone.press('8');
    }

    static void moveTo(int x, int y) throws Exception
    {
        GameScene w = ZooMIDlet.world;
        // Moves one cell per key, x first ('6' right, '4' left), then y ('8' raises cursorY, '2'
        // lowers it). From (2,3) to (4,1) that is 6, 6, 2, 2, and the cap is 40 keys.
        for(int i=0; i<40 && (w.cursorX != x || w.cursorY != y); i++)
            Phone.press(w.cursorX < x ? '6' : w.cursorX > x ? '4' : w.cursorY < y ? '8' : '2');
    }

    /** Buys the first species on offer and places it at (x, y), or the first free cell right of it. */
    static Animal buyAnimal(int x, int y) throws Exception
    {
        // '1' opens the animal shop, and left takes the highlighted first species into hand.
        Phone.press('1', L);
        return place(x, y);
    }

    static Animal place(int x, int y) throws Exception
    {
        moveTo(x, y);
        // An animal may walk into the cell first: the new one stays in hand and goes further right.
        for(int i=0; i<10 && GameScene.heldItem != null; i++)
        {
            while(GameCanvas.softKeyActions[0] != 15) Phone.press('6');
            Phone.press(L);
        }
        // The head of unitList is the animal placed last, as job05 and job09 show.
        return GameScene.unitList;
    }

    static int count(int type)
    {
        int n = 0;
        // Walks the whole item list; counts only placed objects, not the held one.
        for(GameObject o = GameScene.itemList; o != null; o = o.next) if(o.type == type) n++;
        return n;
    }

    @Test
    public void job01StartShowsTheMainMenuWithItsSound() throws Exception
    {
        // Returns once the MIDlet has reached mode 3, its main menu.
        Phone.start();
        assertEquals("Loading, please wait...", GameCanvas.message);
        assertNotNull(GameCanvas.spriteAtlas.getFrame((byte)36));
        // 6000 is the first group's first goal, read from the level data during loading.
        assertEquals(6000, GameScene.levelGoals[0][0]);
        assertArrayEquals(new String[] { "Play", "Awards", "Reports", "Options", "Help", "Tips", "About", "Exit" }, Phone.menuPage());
        assertEquals("Select", Phone.softKey(0));
        assertEquals("Exit", Phone.softKey(1));
        // Sound 0 is the menu music, which job02 stops and restarts.
        assertTrue(ZooMIDlet.sounds[0].playing);
    }

    @Test
    public void job02MainMenuWrapsOpensPagesAndTogglesSound() throws Exception
    {
        Phone.home();
        // '2' moves up; from the first entry it wraps to the last, and '8' wraps back.
        Phone.press('2');
        assertEquals("Exit", Phone.selected());
        Phone.press('8');
        assertEquals("Play", Phone.selected());
        Phone.choose("Options");
        // The first label ends in "Sound: ", and string 30 supplies "On".
        assertEquals("Sound: On", Phone.menuPage()[0] + SaveData.getString(30));
        assertEquals("Back", Phone.softKey(1));
        // Each left press toggles the sound; off also stops the playing music.
        Phone.press(L);
        assertEquals(0, ZooMIDlet.soundEnabled);
        assertFalse(ZooMIDlet.sounds[0].playing);
        Phone.press(L);
        assertEquals(1, ZooMIDlet.soundEnabled);
        // The first right returns to the main menu, the second asks to leave, and the third
        // answers no and closes the message.
        Phone.press(R);
        assertEquals("Play", Phone.menuPage()[0]);
        Phone.press(R);
        assertEquals("Do you really want to leave the game?", Phone.message());
        Phone.press(R);
        assertNull(GameCanvas.textLines);
    }

    @Test
    public void job03LevelSelectSkipsLockedEntriesAndStartsALevel() throws Exception
    {
        Phone.home();
        // Mask 7 opens group 0 only, so groups 1 and 2 are skipped by the highlight.
        Phone.run(() -> { GameScene.groupUnlocks = new byte[] { 7, 0, 0 }; SaveData.deleteRecord("z0e1"); ZooMIDlet.scores[0][1] = -1000000000; });
        Phone.choose("Play");
        assertArrayEquals(new String[] { "Riverside", "Green Meadows", "Desert Sands" }, Phone.menuPage());
        // With both later groups locked, down from group 0 lands on group 0 again.
        Phone.press('8');
        assertEquals(0, ZooMIDlet.menu.selections[0]);
        Phone.press(L);
        assertArrayEquals(new String[] { "Tutorial", "Level", "Level", "Level" }, Phone.menuPage());
        // With mask 7 only the tutorial and level 1 are open, so two downs go 0, 1, 0; then down
        // and left select level 1.
        Phone.press('8', '8');
        assertEquals(0, ZooMIDlet.menu.selections[1]);
        Phone.press('8', L);
        assertTrue(Phone.message(), Phone.message().startsWith("Level 1 160 sq m of land Goal: $10000 Start money: $4000"));
        Phone.press(L);
        assertEquals(4, ZooMIDlet.gameMode);
        assertEquals(1, GameScene.levelIndex);
        // The map is 10 cells wide; score holds the money, which starts at the level's $4000.
        assertEquals(10, ZooMIDlet.world.mapWidth);
        assertEquals(4000, GameScene.score);
    }

    @Test
    public void job04CursorScrollsAndHashDescribesWhatIsThere() throws Exception
    {
        enter(1, 2);
        GameScene w = ZooMIDlet.world;
        moveTo(13, 3);
        // Moving to column 13 scrolls the view right, and moving back to column 2 scrolls it back
        // to 0 or 1.
        assertTrue(w.viewX > 0);
        Phone.press('#');
        assertEquals("Clover", GameCanvas.popupText);
        moveTo(2, 3);
        assertTrue(w.viewX <= 1);
        // Type 10 is the object that describes itself as "Log".
        Phone.run(() -> { new GameObject().place(2, 3, (byte)10, true); });
        Phone.press('#');
        assertEquals("Log", GameCanvas.popupText);
        Animal a = buyAnimal(3, 3);
        Phone.run(() -> a.rank = 0); // Animal.update skips it, so it stays where the cursor goes
        moveTo(a.position[0], a.position[1]);
        Phone.press('#');
        assertTrue(Phone.message().startsWith(a.label + " Sex: "));
    }

    @Test
    public void job05BuyAnAnimal() throws Exception
    {
        enter(0, 1);
        Phone.press('1');
        assertTrue(GameCanvas.selectingItem);
        // Group 0 offers only the elephant, which is type 1 and arrives in hand with gender 0.
        assertArrayEquals(new String[] { "Elephant" }, GameCanvas.itemNames);
        Phone.press(L);
        assertEquals(1, GameScene.heldItem.type);
        assertEquals(0, GameScene.heldItem.gender);
        moveTo(5, 6);
        assertEquals("Place", Phone.softKey(0));
        Phone.press(L);
        Animal a = GameScene.unitList;
        assertEquals(1, a.type);
        assertEquals("Elephant 1", a.label);
        // The elephant costs 4000 - 2000 = $2000, and placing it empties the hand.
        assertEquals(2000, GameScene.score);
        assertNull(GameScene.heldItem);
    }

    @Test
    public void job05BuyingIsRefusedWithFourAnimalsOrUnhappyOnes() throws Exception
    {
        enter(2, 4);
        Phone.run(() -> {
            (GameScene.spriteSheets[0] = new SpriteSheet()).load(GameScene.animalNames[0]);
            // Four type 1 animals in row 2 fill the zoo's limit of four.
            for(int i=0; i<4; i++) { Animal a = new Animal(); a.placeInList(2 + i, 2, (byte)1); a.updateLabel(); }
        });
        Phone.press('1');
        assertEquals("Your zoo has room for four animals and no more.", Phone.message());
        Phone.press(R);
        // Removing the head leaves three, so the limit no longer applies; wellbeing 10 on each
        // then triggers the unhappiness refusal.
        Phone.run(() -> { GameScene.unitList.remove(); for(Animal a = GameScene.unitList; a != null; a = a.nextAnimal) a.stats[0] = 10; });
        Phone.press('1');
        assertEquals("Your animals are very unhappy! Look after them before you buy more.", Phone.message());
    }

    @Test
    public void job06BuyItemsKeepsTheItemInHandAndStopsAtSeven() throws Exception
    {
        enter(1, 0);
        Phone.press('0');
        Phone.choose("Buy an item");
        assertArrayEquals(new String[] { "Log", "Haystack", "Straw bed", "Tree", "Shelter" }, GameCanvas.itemNames);
        // '6' and left pick the second item, Haystack, type 12, at $210 each; it stays in hand
        // after each placement.
        Phone.press('6', L);
        moveTo(2, 2);
        Phone.press(L);
        moveTo(3, 2);
        Phone.press(L);
        assertEquals(2, count(12));
        assertEquals(6000 - 2 * 210, GameScene.score);
        assertEquals(12, GameScene.heldItem.type);
        // Keeps placing along row 2 until the seven-item limit refuses more; countPlacedItems then
        // reads 7.
        for(int x = 4; x < 10; x++) { moveTo(x, 2); Phone.press(L); }
        assertEquals("Your zoo already has seven items, as many as it can hold.", Phone.message());
        assertEquals(7, GameScene.countPlacedItems());
        // After the message and the held item are dismissed, reopening the shop is refused at
        // once.
        Phone.press(R, R);
        Phone.press('0');
        Phone.choose("Buy an item");
        assertEquals("Your zoo already has seven items, as many as it can hold.", Phone.message());
    }

    @Test
    public void job07PaintTerrainWithATwoByTwoBrush() throws Exception
    {
        enter(0, 1);
        Phone.press('7');
        assertArrayEquals(new String[] { "Bushes", "Earth", "Mud", "Water" }, GameCanvas.itemNames);
        // Three rights pick Water, whose cells tileCounts[4] counts.
        Phone.press('6', '6', '6', L);
        moveTo(5, 6);
        int water = GameScene.tileCounts[4];
        Phone.press(L);
        // The brush covers the cursor cell and the cells right and below, here (5,6) to (6,7), so
        // four more water cells cost $30.
        assertEquals(water + 4, GameScene.tileCounts[4]);
        assertEquals(4, ZooMIDlet.world.getSinkDepth(6, 7));
        assertEquals(4000 - 30, GameScene.score);
        assertEquals(-5, GameScene.heldItem.type);
        // With the cursor in row -1, only the brush's lower row 0 lies on the map, yet the full
        // $30 is charged again: 4000 - 60.
        moveTo(5, -1);
        Phone.press(L);
        assertEquals(4, ZooMIDlet.world.getSinkDepth(6, 0));
        assertEquals(4000 - 60, GameScene.score);
    }

    @Test
    public void job08PickUpPlaceCancelAndCleanDung() throws Exception
    {
        enter(0, 1);
        moveTo(2, 3);
        // The level starts with a log at (2,3), so the left key offers Pick up there.
        assertEquals("Pick up", Phone.softKey(0));
        Phone.press(L);
        assertEquals(10, GameScene.heldItem.type);
        moveTo(6, 6);
        Phone.press(L);
        assertEquals(10, typeAt(6, 6));
        assertEquals(-1, typeAt(2, 3));
        // Moving an item costs nothing; money stays at $4000.
        assertEquals(4000, GameScene.score);
        // Picking it up again and then pressing right at (7,6) cancels, which puts the log back at
        // (6,6).
        Phone.press(L);
        moveTo(7, 6);
        Phone.press(R);
        assertEquals(10, typeAt(6, 6));
        Phone.run(() -> {
            // Places three type 0 dung objects directly and marks each taken in freeGrid, which is
            // indexed row first.
            for(int x = 5; x < 8; x++) { new GameObject().place(x, 2, (byte)0, true); GameScene.freeGrid[2][x]++; }
        });
        moveTo(5, 2);
        assertEquals("Clean", Phone.softKey(0));
        // Clean removes only the dung under the cursor, so 2 remain; Clean up in the '0' menu
        // removes the rest.
        Phone.press(L);
        assertEquals(2, count(0));
        Phone.press('0');
        Phone.choose("Clean up");
        assertEquals("The zoo is clean again: all the dung is gone.", Phone.message());
        assertEquals(0, count(0));
    }

    static int typeAt(int x, int y)
    {
        // Returns the type of the first item found at the cell, or -1 when the cell has none.
        for(GameObject o = GameScene.itemList; o != null; o = o.next)
            if(o.position[0] == x && o.position[1] == y) return o.type;
        return -1;
    }

    @Test
    public void job09AnimalListOpensTheChosenAnimalsMenu() throws Exception
    {
        enter(0, 1);
        Phone.press('3');
        assertEquals("You have no animals yet. Press 1 to buy one.", Phone.message());
        Phone.press(R);
        buyAnimal(5, 6);
        buyAnimal(6, 6);
        Phone.press('3');
        // The list shows the newest animal first, so '6' then left opens the second entry,
        // Elephant 1, in menu type 3.
        assertArrayEquals(new String[] { "Elephant 2", "Elephant 1" }, GameCanvas.itemNames);
        Phone.press('6', L);
        assertEquals(3, ZooMIDlet.menu.menuType);
        assertEquals("Elephant 1", GameScene.selectedUnit.label);
    }

    @Test
    public void job10AnimalMenuRenamesFeedsCaresMovesAndTells() throws Exception
    {
        enter(0, 1);
        Animal other = buyAnimal(5, 6);
        Animal a = buyAnimal(6, 6);
        // The first list entry is the newest animal, a.
        Phone.press('3', L);
        assertSame(a, GameScene.selectedUnit);
        Phone.choose("Info");
        assertTrue(Phone.message().startsWith("Elephant 2 Sex: "));
        assertEquals("Rename", Phone.softKey(0));
        Phone.press(L);
        Phone.type("Dumbo");
        assertEquals("Dumbo", a.label);
        assertTrue(Phone.message().startsWith("Dumbo Sex: "));
        Phone.press(R);
        // With every need at 50 and no need timer due, each action's change shows alone: Feed +25
        // for $40, Wash and Brush +30, and Play +20.
        Phone.run(() -> { a.needLevels[0] = 50; a.needLevels[1] = 50; a.needLevels[2] = 50; a.needLevels[4] = 50; a.nextNeedTime = other.nextNeedTime = Long.MAX_VALUE; });
        int money = GameScene.score;
        Phone.choose("Feed");
        assertEquals(75, a.needLevels[0]);
        assertEquals(money - 40, GameScene.score);
        Phone.choose("Wash");
        assertEquals(80, a.needLevels[2]);
        Phone.choose("Brush");
        assertEquals(80, a.needLevels[1]);
        Phone.choose("Play");
        assertEquals(70, a.needLevels[4]);
        assertTrue(GameScene.playedWithAnimal);
        Phone.choose("About the species");
        assertTrue(Phone.message().startsWith("Elephants like"));
        Phone.press(R);
        // Next animal steps from a to other, which was bought first.
        Phone.choose("Next animal");
        assertSame(other, GameScene.selectedUnit);
        Phone.press(L);
        Phone.choose("Move");
        assertSame(other, GameScene.heldItem);
        moveTo(3, 6);
        Phone.press(L);
        assertNull(GameScene.heldItem);
        // Placing a moved animal puts it back at the head of unitList, and the count stays 2.
        assertSame(other, GameScene.unitList);
        assertEquals(2, GameScene.countUnits());
    }

    @Test
    public void job11AnimalsWarnEarnBreedAndFight() throws Exception
    {
        enter(1, 0);
        // Right twice and left pick the third species on offer, which is type 4.
        Phone.press('1', '6', '6', L);
        Animal cow = place(3, 3);
        assertEquals(4, cow.type);
        Animal elephant = buyAnimal(4, 3);
        // Food at 31 with zeroed action times makes the hungry warning appear on the next update.
        Phone.run(() -> { elephant.needLevels[0] = 31; elephant.actionTimes[0][0] = elephant.actionTimes[0][1] = 0; });
        Phone.play(300);
        assertEquals(elephant.label + " is hungry!", Phone.message());
        Phone.press(L);
        Phone.run(() -> { cow.nextNeedTime = elephant.nextNeedTime = Long.MAX_VALUE; });
        int money = GameScene.score;
        // One payment only: a short period could pay again while a slow frame is drawn.
        Phone.run(() -> { elephant.stats[0] = 100; elephant.needPeriod = Integer.MAX_VALUE; elephant.nextNeedTime = 0; });
        Phone.play(300);
        // Wellbeing 100 pays $100 once.
        assertEquals(money + 100, GameScene.score);
        // Clearing both cooldowns lets the cow choose a target; the loop waits up to 100 frames of
        // 50 ms for it.
        Phone.run(() -> { cow.cooldownUntil = elephant.cooldownUntil = 0; });
        for(int i=0; i<100 && cow.target == null; i++) Phone.play(50);
        Phone.run(() -> cow.chooseNextAction());
        for(int i=0; i<300 && elephant.nextAnimal != null; i++)
        {
            // In state 9 phase 3 both action timers are cleared, so each step of the encounter
            // ends at once. The loop runs until the elephant has no animal after it.
            Phone.run(() -> { if(cow.state == 9 && cow.phase == 3) cow.actionUntil = elephant.actionUntil = 0; });
            Phone.play(50);
        }
        assertSame(elephant, GameScene.unitList);
        assertNull(elephant.nextAnimal);
        money = GameScene.score;
        // With breedUntil cleared, the next action chooses breeding: $3000 is paid and the baby
        // becomes the list head.
        Phone.run(() -> { elephant.breedUntil = 0; elephant.chooseNextAction(); });
        assertEquals(money + 3000, GameScene.score);
        assertEquals("Good news! Elephant 1 has had a baby, Elephant 2. Visitors come to see it: you earn $3000.", Phone.message());
        assertEquals("Elephant 2", GameScene.unitList.label);
        assertSame(elephant, GameScene.unitList.nextAnimal);
    }

    @Test
    public void job12PassingTheGoalUnlocksTheNextLevelAndSaves() throws Exception
    {
        enter(0, 1);
        // $10000 is level 1's goal (job03), and mask 7 has bit 3 clear.
        Phone.run(() -> { GameScene.groupUnlocks[0] = 7; GameScene.score = 10000; });
        Phone.play(200);
        assertEquals("Well done! The next level is now open.", Phone.message());
        // Passing the goal sets bit 3, so 7 becomes 15, and it is saved at once, as loadGame reads
        // 15 back.
        assertEquals(15, GameScene.groupUnlocks[0]);
        ZooMIDlet.loadGame();
        assertEquals(15, GameScene.groupUnlocks[0]);
        enter(2, 4);
        Phone.run(() -> GameScene.score = 100000);
        Phone.play(200);
        assertEquals("You have finished the last zoo! You earn a bonus of $250000.", Phone.message());
        // Finishing the last level of the last group adds $250000 to the $100000: 350000.
        assertEquals(350000, GameScene.score);
    }

    @Test
    public void job13TutorialLeadsStepByStep() throws Exception
    {
        enter(0, 0);
        // Each play gives the tutorial time to show its next step after the previous message is
        // dismissed.
        Phone.play(200);
        assertTrue(Phone.message().startsWith("Welcome to your new zoo!"));
        assertEquals("Continue", Phone.softKey(0));
        Phone.press(L);
        Phone.play(1200);
        assertTrue(Phone.message().startsWith("Move the cursor"));
        Phone.press(L);
        Phone.play(1200);
        assertTrue(Phone.message().startsWith("Let's buy an animal."));
        Phone.press(L);
        Phone.press('1', L);
        Phone.play(2500);
        assertTrue(Phone.message(), Phone.message().startsWith("You are holding an elephant."));
    }

    @Test
    public void job14AwardsAreCheckedInTheZooAndShownInTheGrid() throws Exception
    {
        enter(0, 1);
        // No award earned yet, so '9' finds none at first.
        Phone.run(() -> ZooMIDlet.awards = 0);
        Phone.press('9');
        assertTrue(Phone.message().startsWith("No new award this time."));
        Phone.press(L);
        Animal a = buyAnimal(5, 6);
        // The elephant in state 3 on a water cell, kind 4, meets the Elephant Bath condition.
        Phone.run(() -> { a.setState((byte)3, -1); ZooMIDlet.world.setTileKind(a.position[0], a.position[1], 4); });
        Phone.press('9');
        assertTrue(Phone.message(), Phone.message().startsWith("You have won the award: Elephant Bath!"));
        assertTrue(Phone.message(), Phone.message().endsWith("Code: 143-543-321-644"));
        // awards is a bit set; Elephant Bath is bit 1, so the value is 2.
        assertEquals(2, ZooMIDlet.awards);
        Phone.home();
        Phone.choose("Awards");
        // The awards screen is stage 6; right closes it back to stage -1.
        assertEquals(6, GameCanvas.stage);
        Phone.press('6');
        assertEquals("Elephant Bath\nAward code:\n143-543-321-644", GameCanvas.popupText);
        Phone.press(R);
        assertEquals(-1, GameCanvas.stage);
    }

    @Test
    public void job15ReportsListScoresAndTotals() throws Exception
    {
        Phone.home();
        // Level 2 is marked unplayed and is reported as $0.
        Phone.run(() -> { ZooMIDlet.scores[0][1] = 5000; ZooMIDlet.scores[0][2] = -1000000000; ZooMIDlet.scores[0][3] = 7000; ZooMIDlet.scores[1][0] = 1000; });
        Phone.choose("Reports");
        Phone.press(L);
        assertTrue(Phone.message(), Phone.message().startsWith("Level 1 Money: $5000 Goal: $10000  Level 2 Money: $0"));
        Phone.press(L);
        Phone.choose("Summary");
        // The group total adds the played levels, 5000 + 7000 = 12000.
        assertTrue(Phone.message(), Phone.message().startsWith("Riverside Money: $12000"));
    }

    @Test
    public void job16CheatCodesUnlockGroups() throws Exception
    {
        Phone.home();
        Phone.run(() -> GameScene.groupUnlocks = new byte[] { 7, 0, 0 });
        Phone.choose("Options");
        Phone.choose("Cheat");
        Phone.type("CentralOn");
        assertEquals("Code accepted! More zoos are now open.", Phone.message());
        // The code sets group 1's mask to 3 and saves it, as loadGame confirms.
        assertEquals(3, GameScene.groupUnlocks[1]);
        ZooMIDlet.loadGame();
        assertEquals(3, GameScene.groupUnlocks[1]);
        Phone.press(L);
        Phone.choose("Cheat");
        Phone.type("letmein");
        assertEquals("Sorry, that code does not work.", Phone.message());
    }

    @Test
    public void job17ResetClearsRecordsScoresUnlocksAndAwards() throws Exception
    {
        enter(1, 1);
        buyAnimal(4, 4);
        Phone.press(R);
        Phone.home();
        Phone.run(() -> ZooMIDlet.awards = 5);
        Phone.choose("Options");
        Phone.choose("Reset");
        Phone.press(L);
        // Reset restores the starting unlocks {7, 0, 0}, clears the awards and scores, deletes
        // level records and empties the animal list.
        assertArrayEquals(new byte[] { 7, 0, 0 }, GameScene.groupUnlocks);
        assertEquals(0, ZooMIDlet.awards);
        assertEquals(-1000000000, ZooMIDlet.scores[1][1]);
        assertFalse(new SaveData().openRecord("z1e1", 1));
        assertNull(GameScene.unitList);
    }

    @Test
    public void job18HelpTipsAndAboutWithTheVersion() throws Exception
    {
        Phone.home();
        Phone.choose("Help");
        assertTrue(Phone.message().startsWith("Keep your animals happy"));
        Phone.press(R);
        Phone.choose("Tips");
        assertTrue(Phone.message().startsWith("- Each species"));
        Phone.press(R);
        Phone.choose("About");
        assertTrue(Phone.message(), Phone.message().startsWith("Version 1.0.0 A zoo-keeping game."));
    }

    @Test
    public void job19SaveLeaveAndComeBack() throws Exception
    {
        enter(0, 1);
        buyAnimal(5, 6);
        // rank 0 keeps the elephant out of the way (Animal.update skips it); wellbeing 60 earns nothing
        Phone.run(() -> { GameScene.heldItem = null; GameScene.unitList.stats[0] = 60; GameScene.unitList.rank = 0; });
        // Moves the log from (2,3) to (6,3); with the hand already emptied, left picks it up and
        // places it.
        moveTo(2, 3);
        Phone.press(L);
        moveTo(6, 3);
        Phone.press(L);
        Phone.run(() -> ZooMIDlet.world.setTileKind(1, 7, 3));
        int mud = GameScene.tileCounts[3];
        Phone.press('*');
        // '*' opens the in-level menu, type 1, and its entries return to play in mode 4.
        assertEquals(1, ZooMIDlet.menu.menuType);
        Phone.choose("Level info");
        assertTrue(Phone.message().startsWith("Level 1"));
        Phone.press(L);
        Phone.choose("Back to the zoo");
        assertEquals(4, ZooMIDlet.gameMode);
        // Right opens the other in-level menu, whose Quit asks before leaving to the main menu,
        // type 0.
        Phone.press(R);
        Phone.choose("Quit");
        assertEquals("Leave this zoo and go back to the main menu?", Phone.message());
        Phone.press(L);
        assertEquals(0, ZooMIDlet.menu.menuType);
        Phone.choose("Play");
        // Left, down and two lefts reopen level 1 of group 0, which restores the save: money 2000,
        // the log at (6,3), the mud and the elephant.
        Phone.press(L, '8', L, L);
        assertEquals(2000, GameScene.score);
        assertEquals(10, typeAt(6, 3));
        assertEquals(-1, typeAt(2, 3));
        assertEquals(mud, GameScene.tileCounts[3]);
        assertEquals("Elephant 1", GameScene.unitList.label);
        enter(0, 0);
        // Leaving the tutorial keeps no record, unlike level 1.
        Phone.press(L, R);
        assertEquals("Leave this zoo and go back to the main menu?", Phone.message());
        Phone.press(L);
        assertFalse(new SaveData().openRecord("z0e0", 1));
    }

    @Test
    public void job20HidingTheDisplayPausesPlay() throws Exception
    {
        enter(0, 1);
        // pauseApp is the call the platform makes when the display is hidden; the next update
        // shows the pause message.
        Phone.run(() -> ZooMIDlet.instance.pauseApp());
        Phone.play(100);
        assertEquals("The game is paused. Press Back to carry on.", Phone.message());
        Phone.press(R);
        assertNull(GameCanvas.textLines);
        assertEquals(4, ZooMIDlet.gameMode);
        assertEquals("Menu", Phone.softKey(1));
    }

    @Test
    public void job21ExitSavesGamedataAndTheNextStartReadsIt() throws Exception
    {
        Phone.home();
        Phone.run(() -> { ZooMIDlet.awards = 9; GameScene.groupUnlocks = new byte[] { 15, 3, 0 }; ZooMIDlet.scores[0][2] = 1234; });
        Phone.press(R);
        assertEquals("Do you really want to leave the game?", Phone.message());
        Phone.press(L);
        // Confirming exit ends the game thread, and the data it saves on the way out is what
        // loadGame reads back.
        ZooMIDlet.gameThread.join(5000);
        assertFalse(ZooMIDlet.gameThread.isAlive());
        ZooMIDlet.awards = 0;
        ZooMIDlet.loadGame();
        assertEquals(9, ZooMIDlet.awards);
        assertArrayEquals(new byte[] { 15, 3, 0 }, GameScene.groupUnlocks);
        assertEquals(1234, ZooMIDlet.scores[0][2]);
    }
}

/*
 * Drives the EOLPet MIDlet under MicroEmulator's Headless runner, with an in-memory record store
 * and a Device proxy that counts vibrate calls. Before each test any earlier MIDlet is destroyed,
 * the "eolpet" store is deleted, and the MIDlet is launched again with its game thread stopped.
 * Tests then call tick, keyPressed, pointerPressed and commandAction on the canvas directly, on
 * the test thread. away() moves simTime back and calls catchUp, so elapsed time is replayed
 * without waiting. shot() paints into an offscreen Image on the event thread, and has() samples
 * its pixels through the canvas's ox, oy and sc mapping.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Plays the game in MicroEmulator, started in-process as the phone starts it. Each test begins
 * with a first start of the MIDlet on an empty record store, with the game loop stopped so that
 * the test ticks it itself, and the phone's clock of day set to noon.
 */
public class EOLPetTest {

    /**
     * Static because the proxy is built once per class and shared by every test instance, so tests
     * compare a count taken before an action with the count after it, never an absolute value.
     */
    static int buzzes;
    EOLPet app;
    PetCanvas c;

    @BeforeClass
    public static void phone() {
        // The memory store means records last only as long as the JVM, and the system class loader
        // lets the test reach the same EOLPet and PetCanvas classes, and their package fields, as
        // the running MIDlet.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "EOLPet"});
        // The real device has to exist before it can be wrapped, so this must follow
        // Headless.main.
        final Device real = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class[]{Device.class}, new InvocationHandler() {
                // Every Device call is forwarded to the real device by reflection, so behaviour is
                // unchanged apart from the vibrate count.
                public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("vibrate")) buzzes++;
                    return m.invoke(real, a);
                }
            }));
    }

    @Before
    public void start() throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        // The old loop is stopped first so that no tick runs on a destroyed MIDlet. The empty
        // onPhone call lets queued show and paint requests finish before notifyDestroyed.
        if (old instanceof EOLPet) {
            stopLoop(((EOLPet) old).canvas);
            onPhone(((EOLPet) old).display, () -> {});
            old.notifyDestroyed();
        }
        // Any exception is ignored, since on the first test the store may not exist yet.
        try { RecordStore.deleteRecordStore("eolpet"); } catch (Exception e) {}
        launch();
        // Must follow launch, because tzOff and rnd belong to the new canvas. Seed 7 makes the
        // hatched species and the mini-games repeat from run to run.
        clock(12);
        c.rnd = new Random(7);
        shot();   /* sets the real screen's scale for taps */
    }

    /* the phone starts the MIDlet, which loads what the record store holds */
    void launch() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        app = (EOLPet) MIDletBridge.getCurrentMIDlet();
        c = app.canvas;
        // Stopped at once, so that ticks come only from the test.
        stopLoop(c);
    }

    static void stopLoop(PetCanvas pc) throws Exception {
        pc.running = false;
        // After running is cleared, join waits for the thread to leave its loop, so no tick of its
        // own overlaps the test. A null thread means there is nothing to wait for.
        if (pc.th != null) pc.th.join();
    }

    /* the phone's local time of day is now the given hour */
    void clock(int hour) { c.tzOff = hour * 3600000L - System.currentTimeMillis() % 86400000L; }

    /* runs on the phone's event thread once it has handled what it was asked before: it shows
       a screen, hides the old one and paints a moment after it is asked to */
    static boolean onPhone(Display d, final Runnable r) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Throwable[] err = {null};
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down even when r throws, so a failure is reported at once rather
        // than after the timeout.
        d.callSerially(() -> { try { r.run(); } catch (Throwable t) { err[0] = t; } done.countDown(); });
        // After five seconds this returns false instead of hanging, and the caller decides whether
        // that fails the test.
        boolean ran = done.await(5, TimeUnit.SECONDS);
        if (err[0] != null) throw new AssertionError(err[0]);
        return ran;
    }

    void shows(Displayable d) throws Exception {
        // The empty runnable drains the event queue, so any setCurrent has taken effect before
        // getCurrent is read.
        assertTrue(onPhone(app.display, () -> {}));
        assertSame(d, app.display.getCurrent());
    }

    /**
     * Keys are passed as their character codes ('5' is select). Negative codes such as -7 go
     * through unchanged.
     */
    void key(int k) { c.keyPressed(k); }

    void ticks(int n) { for (int i = 0; i < n; i++) c.tick(); }

    /**
     * Presses '6' at most eight times, one full round of the eight icons, until sel equals a, then
     * '5'. If sel never reaches a, whatever is selected is still opened.
     */
    void icon(int a) { for (int i = 0; i < 8 && c.sel != a; i++) key('6'); key('5'); }

    /**
     * Works like icon, but moves listSel with '8', up to ten rows.
     */
    void choose(int row) { for (int i = 0; i < 10 && c.listSel != row; i++) key('8'); key('5'); }

    /**
     * Maps a logical point to a real one as offset + logical × sc / 256. The +1 moves the tap one
     * real pixel inside the cell rather than onto its edge.
     */
    void tap(int x, int y) { c.pointerPressed(realX(x), c.oy + y * c.sc / 256 + 1); }

    /**
     * For example, with ox 0 and sc 512 (a scale of two), logical x 10 gives 21.
     */
    int realX(int x) { return c.ox + x * c.sc / 256 + 1; }

    /* time passes while the game is closed */
    void away(long seconds) { c.simTime -= seconds * 1000; c.catchUp(); }

    void hatch() throws Exception {
        // Sixty seconds is the hatch threshold. After it come the tick that announces the hatch,
        // '5' to open the name box, OK with whatever the box holds, and '5' to dismiss the
        // greeting.
        away(60);
        c.tick();
        key('5');
        c.commandAction(c.cOk, c.nameBox);
        key('5');
        shows(c);
        assertEquals(PetCanvas.MAIN, c.scr);
    }

    Image shot() throws Exception {
        final Image img = Image.createImage(c.getWidth(), c.getHeight());
        // Painted on the event thread through onPhone, so the test's paint does not race the
        // emulator's own painting.
        assertTrue(onPhone(app.display, () -> c.paint(img.getGraphics())));
        return img;
    }

    /* does a logical area hold a real pixel of the colour, or with other, of another colour */
    boolean has(Image img, int x, int y, int w, int h, int col, boolean other) {
        // Both edges are scaled separately and then subtracted, so rounding neither drops nor adds
        // a pixel. For example, with sc 384 and ox 0, x 3 and w 2 give x0 4, a right edge of 7,
        // and rw 3.
        int x0 = c.ox + x * c.sc / 256, y0 = c.oy + y * c.sc / 256;
        int rw = c.ox + (x + w) * c.sc / 256 - x0, rh = c.oy + (y + h) * c.sc / 256 - y0;
        int[] p = new int[rw * rh];
        img.getRGB(p, 0, rw, x0, y0, rw, rh);
        // The alpha byte is masked off because getRGB returns ARGB. Comparing "equal" against
        // other turns one loop into both "has this colour" and "has another colour".
        for (int i = 0; i < p.length; i++) if (((p[i] & 0xFFFFFF) == col) != other) return true;
        return false;
    }

    @Test
    public void firstStartLaysAnEggWithTenCoinsOnTheMainScreen() throws Exception {
        shows(c);
        assertEquals(0, c.stage);
        assertEquals(10, c.coins);
        assertEquals(PetCanvas.MAIN, c.scr);
        Image img = shot();
        // Palette 0 is the theme of a fresh start. Index 0 is used as the background colour and
        // index 3 as the ink colour.
        int bg = PetCanvas.PAL[0][0], ink = PetCanvas.PAL[0][3];
        // Checks only that something other than the background is drawn where the egg goes.
        assertTrue("egg", has(img, 40, 83, 48, 48, bg, true));
        assertTrue("coins", has(img, 108, 18, 12, 5, ink, false));
        for (int a = 0; a < 8; a++) {   /* the selected icon is drawn in the background colour */
            // The icon columns start at x 11, 43, 75 and 107. Icons 0 to 3 sit at the top and 4 to
            // 7 along the bottom, and icon 0 is selected at start.
            int x = a % 4 * 32 + 11, y = a < 4 ? 3 : PetCanvas.LH - 12;
            assertTrue("icon " + a, has(img, x, y, 10, 9, a == 0 ? bg : ink, false));
        }
    }

    @Test
    public void eggHatchesAfterAMinuteAndIsNamed() throws Exception {
        // Splitting 59 seconds and then 1 shows the threshold is exactly 60 seconds.
        away(59);
        c.tick();
        assertEquals(0, c.stage);
        away(1);
        c.tick();
        assertEquals(1, c.stage);
        assertTrue(c.species >= 1 && c.species <= 5);
        assertEquals("THE EGG HATCHED!", c.msg[0]);
        key('5');
        assertEquals("Name your pet", c.nameBox.getTitle());
        shows(c.nameBox);
        // Leading spaces and the '~' are removed and the name is upper-cased, giving "REX JR.".
        c.nameBox.setString(" rex~ jr.");
        c.commandAction(c.cOk, c.nameBox);
        assertEquals("REX JR.", c.name);
        assertEquals("HELLO, REX JR.!", c.msg[0]);
        shows(c);

        // A name made only of removed characters falls back to the species name.
        c.nameBox.setString(" ~ ");
        c.commandAction(c.cOk, c.nameBox);
        assertEquals(PetCanvas.SP[c.species], c.name);
    }

    @Test
    public void careFeedsCleansPutsToBedAndCures() throws Exception {
        hatch();
        c.hunger = 50000;
        icon(0);
        assertEquals("FEED", c.listTitle);
        choose(0);
        // Feeding the first row adds 30000, taking 50000 to 80000.
        assertEquals(80000, c.hunger);
        // Twenty-four ticks are enough for the eating animation to end before the next action.
        ticks(24);
        assertEquals(0, c.anim);

        c.poop = 2;
        icon(2);
        ticks(40);
        assertEquals(0, c.poop);

        c.sick = true;
        // Curing raises health from 20000 to 50000 as well as clearing sickness.
        c.health = 20000;
        icon(4);
        assertFalse(c.sick);
        assertEquals(50000, c.health);
        ticks(20);

        c.energy = 50000;
        icon(3);
        assertTrue(c.asleep && c.lightOff);
        // A second press while asleep switches only the light back on.
        icon(3);
        assertFalse(c.lightOff);
    }

    @Test
    public void careRefusesWhatCannotBeDone() throws Exception {
        hatch();
        icon(0);
        choose(1);
        assertEquals("NO SNACKS. BUY IN SHOP!", c.msg[0]);
        key('5');
        icon(0);
        choose(3);
        assertEquals("NO APPLES. TRY THE GARDEN!", c.msg[0]);
        key('5');
        c.hunger = 96000;
        icon(0);
        choose(0);
        // Feeding a nearly full pet (96000) plays animation 2 and leaves hunger unchanged.
        assertEquals(2, c.anim);
        assertEquals(96000, c.hunger);
        ticks(12);
        icon(4);
        assertEquals(c.name + " IS HEALTHY!", c.msg[0]);
        key('5');
        icon(2);
        assertEquals("ALL CLEAN ALREADY!", c.msg[0]);
        key('5');
        c.energy = 80000;
        icon(3);
        assertEquals(c.name + " IS NOT SLEEPY!", c.msg[0]);
        key('5');
        // asleep is set directly to test the sleep guard on both feeding and play.
        c.asleep = true;
        icon(0);
        assertEquals("SHH... " + c.name + " IS SLEEPING", c.msg[0]);
        key('5');
        icon(1);
        assertEquals("SHH... " + c.name + " IS SLEEPING", c.msg[0]);
    }

    @Test
    public void miniGamesPayScoreCoinsHappinessAndWins() throws Exception {
        hatch();
        // Starting from zero makes the happiness gain exactly caught × 1500.
        c.happy = 0;
        icon(1);
        choose(0);
        assertEquals(PetCanvas.CATCH, c.scr);
        key('4');
        c.tick();
        assertEquals(PetCanvas.LW / 2 - 5, c.bx);
        // The held key is released so that only the drags below move the basket.
        c.keyReleased('4');
        for (int t = 0; t < 999 && c.scr == PetCanvas.CATCH; t++) {   /* drag under the lowest fruit */
            int f = -1;
            // fk 1 marks a falling fruit. The largest fy is the lowest on screen, so the basket is
            // always dragged under the one that lands first. The loop is capped at 999 ticks.
            for (int i = 0; i < 8; i++) if (c.fk[i] == 1 && (f < 0 || c.fy[i] > c.fy[f])) f = i;
            if (f >= 0) c.pointerDragged(realX(c.fx[f]), 100);
            c.tick();
        }
        int caught = c.caught;
        assertTrue("caught " + caught, caught >= 10);
        assertEquals("CAUGHT: " + caught, c.msg[1]);
        // The payout is 10 + caught / 2 with integer division; for example, 13 caught gives 16
        // coins.
        assertEquals(10 + caught / 2, c.coins);
        assertEquals(caught * 1500, c.happy);
        assertEquals(1, c.wins);
        key('5');

        icon(1);
        choose(1);
        assertEquals(PetCanvas.GUESS, c.scr);
        // Five rounds, each answered with '4' and followed by 12 ticks. A score of three or more
        // pays 3 coins and one win.
        for (int r = 0; r < 5; r++) { key('4'); ticks(12); }
        boolean won = c.gScore >= 3;
        assertEquals("SCORE: " + c.gScore + " / 5", c.msg[0]);
        assertEquals(10 + caught / 2 + (won ? 3 : 0), c.coins);
        assertEquals(won ? 2 : 1, c.wins);
        key('5');

        int coins = c.coins, wins = c.wins;
        icon(1);
        choose(2);
        assertEquals(PetCanvas.JUMP, c.scr);
        for (int t = 0; t < 9999 && c.scr == PetCanvas.JUMP; t++) {   /* jump 15 balls, then let them hit */
            // Jumps only from the ground (jy 0), and only when the ball will cross position 44
            // within the next two ticks. For example, with bspd 3 that is bpos 47 to 49. After 15
            // jumps it stops jumping, so the balls hit until jLives is 0.
            if (c.jumped < 15 && c.jy == 0 && c.bpos - c.bspd >= 44 && c.bpos - 2 * c.bspd < 44) key('5');
            c.tick();
        }
        assertEquals(0, c.jLives);
        assertEquals("JUMPED: 15", c.msg[1]);
        assertEquals(coins + 5, c.coins);
        assertEquals(wins + 1, c.wins);
    }

    @Test
    public void adventureComesBackWithCoinsAndTheGardenGrowsApples() throws Exception {
        hatch();
        // Pushes the event timer far off so that no random event interrupts the trip.
        c.evtT = 100000;
        icon(1);
        choose(3);
        choose(0);
        assertTrue(c.away);
        assertEquals("BYE BYE!", c.msg[0]);
        key('5');
        icon(0);
        assertEquals(c.name + " IS ON A TRIP!", c.msg[0]);
        key('5');
        away(3600);
        assertFalse(c.away);
        // An hour away brings the pet back with 4 to 6 coins on top of the 10 it started with.
        assertTrue(c.coins >= 14 && c.coins <= 16);
        c.tick();
        assertEquals(c.name + " IS BACK HOME!", c.msg[0]);
        key('5');

        // Full energy so that planting is allowed.
        c.energy = PetCanvas.MAX;
        icon(1);
        choose(4);
        assertEquals("YOU PLANTED", c.msg[0]);
        key('5');
        away(4 * 3600);
        c.tick();
        assertEquals("THE GARDEN IS READY!", c.msg[0]);
        key('5');
        icon(1);
        choose(4);
        assertEquals("YOU PICKED " + c.apples + " APPLES!", c.msg[0]);
        assertTrue(c.apples >= 2 && c.apples <= 4);
        // Picking resets the garden timer to 0.
        assertEquals(0, c.gardenT);
    }

    @Test
    public void adventureIsRefusedWhenSickOrTired() throws Exception {
        hatch();
        c.sick = true;
        icon(1);
        choose(3);
        choose(2);
        assertEquals(c.name + " IS SICK. HEAL FIRST!", c.msg[0]);
        c.sick = false;
        // Health is no longer the refusal reason; energy 20000 alone makes the pet too tired.
        c.energy = 20000;
        key('5');
        icon(1);
        choose(3);
        choose(2);
        assertEquals(c.name + " IS TOO TIRED", c.msg[0]);
        assertFalse(c.away);
    }

    @Test
    public void shopSellsFoodHatsAndThemes() throws Exception {
        // No hatch here: the shop works for an egg. A snack costs 2, taking 10 coins to 8.
        icon(5);
        assertEquals("SHOP", c.listTitle);
        choose(0);
        assertEquals(1, c.snacks);
        assertEquals(8, c.coins);
        choose(2);
        assertEquals("NOT ENOUGH COINS! PLAY GAMES", c.msg[0]);
        assertEquals(0, c.hats);
        key('5');

        c.coins = 100;
        icon(5);
        // A hat costs 15 (100 to 85). Choosing it again takes it off at no cost.
        choose(2);
        assertEquals(1, c.hat);
        assertEquals(85, c.coins);
        assertTrue(c.items[2].endsWith("ON"));
        choose(2);
        assertEquals(0, c.hat);
        assertTrue(c.items[2].endsWith("WEAR"));
        // Theme row 6 costs 20 (85 to 65). Going back to theme 0 costs nothing.
        choose(6);
        assertEquals(1, c.theme);
        assertEquals(65, c.coins);
        choose(5);
        assertEquals(0, c.theme);
        assertEquals(65, c.coins);
    }

    @Test
    public void dexShowsCaughtPetsInColourAndMovesByKeysAndTaps() throws Exception {
        hatch();
        icon(6);
        assertEquals(PetCanvas.DEX, c.scr);
        key('8');
        key('6');
        // '8' moves down a row and '6' right one cell, from 0 to 7. Pressing '4' from cell 0 wraps
        // round to 16.
        assertEquals(7, c.dexSel);
        key('2');
        key('4');
        key('4');
        assertEquals(16, c.dexSel);
        // Cells are 21 wide and 24 high, starting at y 20. The +5 lands inside column 2 of row 1,
        // which gives 8 because rows hold six cells.
        tap(2 * 21 + 5, 20 + 24 + 5);
        assertEquals(8, c.dexSel);
        Image img = shot();
        for (int sp = 1; sp <= 5; sp++)
            assertEquals(PetCanvas.SP[sp], sp == c.species, has(img, (sp - 1) * 21 + 3, 22, 16, 16, PetCanvas.ACC[sp], false));
        tap(120, 150);
        assertEquals(PetCanvas.MAIN, c.scr);
    }

    @Test
    public void statsOpenOptionsThatToggleRenameAndStartOver() throws Exception {
        hatch();
        icon(7);
        assertEquals(PetCanvas.STATS, c.scr);
        shot();
        key('5');
        assertEquals("OPTIONS", c.listTitle);
        // Options rows 0 to 2 toggle vibration, night mode and auto-open, which all start on.
        choose(0);
        choose(1);
        choose(2);
        assertFalse(c.vibOn || c.nightMode || c.autoOpen);
        assertEquals("AUTO-OPEN: OFF", c.items[2]);
        choose(5);
        assertEquals("New name", c.nameBox.getTitle());
        shows(c.nameBox);
        c.nameBox.setString("ada");
        c.commandAction(c.cOk, c.nameBox);
        assertEquals("ADA", c.name);
        assertEquals(PetCanvas.MAIN, c.scr);

        icon(7);
        key('5');
        choose(6);
        assertEquals("NEW EGG?", c.listTitle);
        // Row 0 of the confirm list cancels and returns to STATS. Row 1 below starts a new egg.
        choose(0);
        assertEquals(PetCanvas.STATS, c.scr);
        key('5');
        choose(6);
        choose(1);
        assertEquals(0, c.stage);
        assertEquals(PetCanvas.MAIN, c.scr);
    }

    @Test
    public void petMovesToAnotherPhoneByItsCode() throws Exception {
        hatch();
        c.coins = 50;
        c.snacks = 2;
        String name = c.name;
        icon(7);
        key('5');
        choose(3);
        choose(0);
        assertEquals(PetCanvas.CODE, c.scr);
        String code = c.codeStr;
        assertEquals(32, code.length());
        shot();
        key('5');
        assertEquals("DID IT ARRIVE?", c.listTitle);
        // Answering row 1 clears this phone to an egg with nothing, so the same phone can then act
        // as the receiver.
        choose(1);
        assertEquals(0, c.stage);
        assertEquals(0, c.coins);
        assertEquals(0, c.snacks);
        key('5');

        icon(7);   /* now the other phone: it holds an egg, so the code box opens at once */
        key('5');
        choose(4);
        shows(c.codeBox);
        // Changing only the last character must be rejected, with nothing loaded.
        c.codeBox.setString(code.substring(0, 31) + (code.charAt(31) == 'A' ? 'B' : 'A'));
        c.commandAction(c.cOk, c.codeBox);
        assertEquals("WRONG CODE...", c.msg[0]);
        assertEquals(0, c.stage);
        key('5');
        icon(7);
        key('5');
        choose(4);
        // Lower case and an inserted " - " are accepted.
        c.codeBox.setString(code.substring(0, 16).toLowerCase() + " - " + code.substring(16));
        c.commandAction(c.cOk, c.codeBox);
        assertEquals("HELLO!", c.msg[0]);
        assertEquals(name, c.name);
        assertEquals(1, c.stage);
        assertEquals(50, c.coins);
        assertEquals(2, c.snacks);
    }

    @Test
    public void movingCodeCarriesEveryFieldAndRefusesBadCodes() throws Exception {
        hatch();
        c.stage = 2; c.species = 13; c.age = 100000; c.hunger = 50000; c.happy = 100000;
        c.energy = 0; c.health = 5000; c.weight = 33; c.coins = 1234; c.dex = 0x2A0A;
        c.hats = 10; c.themes = 19; c.theme = 4; c.hat = 3; c.wins = 9; c.careMist = 5;
        c.snacks = 3; c.cakes = 4; c.apples = 5; c.sick = true; c.sickType = 2;
        c.name = "JO-JO!";
        String code = c.makeCode();

        RecordStore.deleteRecordStore("eolpet");
        PetCanvas o = new PetCanvas(app);
        assertTrue(o.readCode(code));
        int[] got = {o.stage, o.species, o.age, o.hunger, o.happy, o.energy, o.health, o.weight,
            o.coins, o.dex, o.hats, o.themes, o.theme, o.hat, o.wins, o.careMist, o.snacks,
            o.cakes, o.apples, o.sick ? 1 : 0, o.sickType};
        // Values come back coarser. Age is cut to whole hours (100000 / 3600 = 27). Hunger 50000
        // returns as 46666, which equals 7 × 100000 / 15. Health 5000 returns as 10000, coins gain
        // 10, and dex gains the bit of the species, 13.
        assertArrayEquals(new int[]{2, 13, 27 * 3600, 46666, 100000, 0, 10000, 33,
            1244, 0x2A0A | 1 << 13, 10, 19, 4, 3, 9, 5, 3, 4, 5, 1, 2}, got);
        assertEquals("JO-JO!", o.name);

        o.newEgg();
        String egg = o.makeCode();
        char bad = code.charAt(5) == 'A' ? 'B' : 'A';
        // The bad codes are: one character changed at index 5, the first character dropped, the
        // last made '0', and the code of an egg. Each must leave c exactly as it was.
        String[] wrong = {code.substring(0, 5) + bad + code.substring(6), code.substring(1),
            code.substring(0, 31) + "0", egg};
        for (int i = 0; i < wrong.length; i++) {
            assertFalse(wrong[i], c.readCode(wrong[i]));
            assertEquals(13, c.species);
            assertEquals(1234, c.coins);
            assertEquals("JO-JO!", c.name);
        }
    }

    @Test
    public void timeAwayIsReplayedInSteps() throws Exception {
        hatch();
        c.hunger = c.happy = c.energy = PetCanvas.MAX;
        away(2 * 3600);
        // Two hours is 7200 seconds. Hunger falls 3 a second, happiness 4 and energy 2, and one
        // poop appears.
        assertEquals(100000 - 7200 * 3, c.hunger);
        assertEquals(100000 - 7200 * 4, c.happy);
        assertEquals(100000 - 7200 * 2, c.energy);
        assertEquals(7200, c.age);
        assertEquals(1, c.poop);
        assertFalse(c.asleep);

        // A minute away at 23:00 is enough for the pet to fall asleep.
        clock(23);
        away(60);
        assertTrue(c.asleep);
    }

    @Test
    public void catchUpCapsAWeekAndIgnoresAClockSetBack() throws Exception {
        c.simTime -= 30L * 86400 * 1000;
        c.catchUp();
        // Thirty days back replays only seven days (604800 seconds), and simTime is brought up to
        // now.
        assertEquals(7 * 86400, c.eggT);
        assertTrue(Math.abs(c.simTime - System.currentTimeMillis()) < 1000);
        // With simTime an hour ahead, as after a clock set back, nothing is replayed and simTime
        // is not left in the future.
        c.simTime += 3600 * 1000L;
        c.catchUp();
        assertEquals(7 * 86400, c.eggT);
        assertTrue(c.simTime <= System.currentTimeMillis());
    }

    @Test
    public void neglectMakesMistakesSicknessAndDeathThenANewEgg() throws Exception {
        hatch();
        c.evtT = 100000;
        c.hunger = 0;
        // Fifteen minutes of hunger 0 counts one care mistake. Forty-five more make the pet sick
        // and add a second mistake, and six hours more reach stage 3.
        away(15 * 60);
        assertEquals(1, c.careMist);
        assertFalse(c.sick);
        away(45 * 60);
        assertTrue(c.sick);
        assertEquals(2, c.careMist);
        away(6 * 3600);
        assertEquals(3, c.stage);
        c.tick();
        assertEquals("OH NO...", c.msg[0]);
        key('5');
        c.tick();
        assertEquals(PetCanvas.MAIN, c.scr);
        icon(0);
        choose(1);
        assertEquals(0, c.stage);
        assertEquals(1, c.graves);
    }

    @Test
    public void babyEvolvesAtADayIntoTheAdultItsCareEarned() throws Exception {
        // The baby is still a baby at one second under a day and becomes an adult exactly at
        // 86400. The adult species depends on the mistakes, wins and weight in each row.
        int[][] cases = {   /* careMist, wins, weight, baby -> adult */
            {1, 8, 60, 2, 16}, {2, 8, 40, 2, 17}, {4, 0, 10, 3, 10}, {5, 0, 10, 3, 11}, {0, 0, 5, 5, 14}};
        hatch();
        for (int i = 0; i < cases.length; i++) {
            int[] k = cases[i];
            c.stage = 1; c.careMist = k[0]; c.wins = k[1]; c.weight = k[2]; c.species = k[3];
            c.age = 24 * 3600 - 1;
            c.tick();
            assertEquals(1, c.stage);
            c.age++;
            c.tick();
            assertEquals(2, c.stage);
            assertEquals(k[4], c.species);
            assertTrue((c.dex & 1 << k[4]) != 0);
            key('5');
        }
        // At OLD the pet reaches stage 3 through age, which gives the long-life message instead of
        // the neglect one.
        c.age = PetCanvas.OLD - 60;
        away(60);
        assertEquals(3, c.stage);
        c.tick();
        assertEquals(c.name + " LIVED A LONG", c.msg[0]);
    }

    @Test
    public void birthdaysAndTheDailyGiftPayFiveCoins() throws Exception {
        hatch();
        c.evtT = 100000;
        c.age = 86400 - 60;
        // Crossing the first day pays 5 birthday coins (10 to 15). Evolution announces itself
        // first, then the birthday.
        away(120);
        assertEquals(15, c.coins);
        c.tick();
        assertEquals("WHAT?!", c.msg[0]);
        key('5');
        c.tick();
        assertEquals("HAPPY BIRTHDAY!", c.msg[0]);
        key('5');

        int today = (int) ((System.currentTimeMillis() + c.tzOff) / 86400000L);
        // A gift day of 0 is only moved to today, without paying. Yesterday's gift day pays 5.
        c.giftDay = 0;
        c.resume();
        assertEquals(15, c.coins);
        assertEquals(today, c.giftDay);
        c.giftDay = today - 1;
        c.resume();
        assertEquals(20, c.coins);
        assertEquals("DAILY GIFT!", c.msg[0]);
        assertEquals(today, c.giftDay);
    }

    @Test
    public void progressIsSavedAndBackOnTheMainScreenQuits() throws Exception {
        hatch();
        c.coins = 42;
        c.hats = 6;
        c.gardenT = 100;
        String name = c.name;
        // Back on the main screen ends the MIDlet, so a new one must be launched.
        key(-7);
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());

        launch();
        assertEquals(1, c.stage);
        assertEquals(name, c.name);
        assertEquals(42, c.coins);
        assertEquals(6, c.hats);
        // At least 100, because catching up on launch may advance the garden timer.
        assertTrue(c.gardenT >= 100);
        RecordStore rs = RecordStore.openRecordStore("eolpet", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void loadReadsASaveBackAndAnOlderRecordWithDefaults() throws Exception {
        hatch();
        c.vibOn = false; c.nightMode = false; c.bdays = 3; c.apples = 4; c.sick = true;
        c.lightOff = true; c.news = "N";
        c.save();
        PetCanvas o = new PetCanvas(app);
        assertEquals(c.species, o.species);
        assertEquals(c.simTime, o.simTime);
        assertEquals(c.giftDay, o.giftDay);
        assertFalse(o.vibOn || o.nightMode);
        assertTrue(o.sick && o.lightOff);
        assertEquals(3, o.bdays);
        assertEquals(4, o.apples);
        assertEquals("N", o.news);

        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(bo);
        // Builds a shorter record by hand: the ints 4 and 25, then 25 ints, where index 1 (2) and
        // index 8 (77) come back as species and coins, then five booleans, the name and a long.
        // The fields it lacks must load with their defaults.
        d.writeInt(4);
        d.writeInt(25);
        for (int i = 0; i < 25; i++) d.writeInt(i == 0 ? 1 : i == 1 ? 2 : i == 8 ? 77 : 0);
        for (int i = 0; i < 5; i++) d.writeBoolean(false);
        d.writeUTF("OLDIE");
        d.writeLong(12345L);
        byte[] b = bo.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("eolpet", false);
        rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
        o = new PetCanvas(app);
        assertEquals(2, o.species);
        assertEquals(77, o.coins);
        assertEquals("OLDIE", o.name);
        assertTrue(o.vibOn && o.nightMode && o.autoOpen);
        assertEquals(-1, o.gardenT);
        assertEquals("", o.news);
    }

    @Test
    public void pauseSetsTheWakeUpAlarmAndAttentionBuzzes() throws Exception {
        hatch();
        c.nightMode = false;
        c.hunger = 50000;
        long t = System.currentTimeMillis();
        app.pauseApp();
        // Hunger 50000 falling 3 a second reaches 20000 in (50000 − 20000) / 3 = 10000 seconds, so
        // the alarm lands about that far ahead.
        assertTrue(c.alarmAt >= t + 9999000L && c.alarmAt <= System.currentTimeMillis() + 10000000L);

        int b = buzzes;
        c.hunger = 10000;
        // The first low-hunger tick vibrates and the next does not. Raising hunger to 90000 resets
        // this, and at 23:00 with night mode on there is no vibration.
        c.tick();
        assertEquals(b + 1, buzzes);
        c.tick();
        assertEquals(b + 1, buzzes);
        c.hunger = 90000;
        c.tick();
        c.nightMode = true;
        clock(23);
        c.hunger = 10000;
        c.tick();
        assertEquals(b + 1, buzzes);
    }

    @Test
    public void alarmMovesOutOfTheNightAndIsCancelledWhenNotWanted() throws Exception {
        hatch();
        // At 20:00, low at 23:00 falls in the night, so the alarm moves to 07:00, 11 hours ahead.
        // At 01:00 it moves to 07:00, 6 hours ahead. With night mode off it stays at 2 hours.
        c.hunger = 20000 + 3 * 3 * 3600;   /* low in 3 hours: 23:00 */
        clock(20);
        c.setAlarm();
        long seven = System.currentTimeMillis() + 11 * 3600 * 1000L;
        assertTrue(Math.abs(c.alarmAt - seven) < 2000);
        c.hunger = 20000 + 3 * 2 * 3600;   /* low at 03:00 */
        clock(1);
        c.setAlarm();
        assertTrue(Math.abs(c.alarmAt - System.currentTimeMillis() - 6 * 3600 * 1000L) < 2000);
        c.nightMode = false;
        c.setAlarm();
        assertTrue(Math.abs(c.alarmAt - System.currentTimeMillis() - 2 * 3600 * 1000L) < 2000);

        // During a trip the alarm is set for the return, advLeft seconds ahead.
        c.away = true;
        c.advLeft = 1800;
        c.setAlarm();
        assertTrue(Math.abs(c.alarmAt - System.currentTimeMillis() - 1800000L) < 2000);

        long set = c.alarmAt;
        c.advLeft = 600;
        // With auto-open off, or a dead pet, setAlarm leaves alarmAt where it was. A new egg sets
        // it 60 seconds ahead.
        c.autoOpen = false;
        c.setAlarm();
        assertEquals(set, c.alarmAt);
        c.autoOpen = true;
        c.stage = 3;
        c.setAlarm();
        assertEquals(set, c.alarmAt);
        c.newEgg();
        c.setAlarm();
        assertTrue(Math.abs(c.alarmAt - System.currentTimeMillis() - 60000L) < 2000);
    }
}

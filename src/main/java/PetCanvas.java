/*
 * Runs a virtual pet on a fixed 128x160 logical screen that paint scales to the device. A
 * background thread wakes about every 100 ms: it replays elapsed wall-clock time into the pet
 * through catchUp and step, advances the active screen in tick, and repaints. Key, pointer and
 * command events change the same fields through press, touch, pickList and commandAction. catchUp,
 * tick and most input handlers are synchronized on this object. All progress lives in one
 * RecordStore record that save writes and load reads back by array position. makeCode and readCode
 * pack a pet into a checksummed 32-character moving code, and pause saves and registers a push
 * alarm for the next moment the pet needs the player.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The whole game: one screen that draws itself at 128x160 and scales up to the
 * phone's real resolution. Pet life (hunger, happiness, growth, death) lives in
 * here too, along with everything that happens while the phone sleeps: the game
 * keeps a clock and replays the time that passed in small steps when you come
 * back. All progress is saved to the phone so nothing is lost on close.
 */
public class PetCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Logical canvas size. Every drawing and touch coordinate in this class is in this space, and
     * paint derives the device scale sc and the offsets ox, oy from it.
     */
    static final int LW = 128, LH = 160;
    /**
     * Full scale for hunger, happy, energy and health. For example, awake hunger drains 3 per
     * second, so a full 100000 empties in about 33333 s, roughly 9.3 hours.
     */
    static final int MAX = 100000;

    /* logical keys */
    static final int UPK = 1, LEFTK = 2, RIGHTK = 3, DOWNK = 4, FIREK = 5;

    /**
     * Indexed by species: 0 is the egg, 1 to 5 are babies, 6 to 15 are adults in pairs per baby,
     * 16 and 17 are the two secret forms, 18 and 19 are the ghost and grave pictures. Baby b
     * evolves to 6 + (b - 1) * 2 on good care or one more on poor care, so KITTI (3) becomes
     * NEKOBOSS (10) or ALLEYCAT (11).
     */
    static final String[] SP = {"EGG", "BLOBBY", "CHIRP", "KITTI", "PUPPO", "BUNNI",
        "SLIMO", "GLOOP", "AEROBIRD", "GRUMPDUCK", "NEKOBOSS", "ALLEYCAT",
        "GOODBOI", "MUDDOG", "MOONBUN", "GRUMBUN", "NOKIMON", "CHONK", "GHOST", "GRAVE"};
    /**
     * Per-species tag colour, indexed like SP in every call here; spr uses it for the 'o' pixels
     * of that species' picture.
     */
    static final int[] ACC = Art.ACC;
    /**
     * Number of collectable species, indexes 1 through 17. The dex, its grid and its count ignore
     * the egg, ghost and grave.
     */
    static final int NSP = 17;
    /**
     * Adult age limit in seconds (10 * 86400); step retires an adult with cause 2 once age reaches
     * it.
     */
    static final int OLD = 864000;     /* 10 days alive -> retires peacefully */

    /* themes */
    static final String[] TH = {"LCD", "AERO", "NIGHT", "PINK", "GAMEBOY"};
    /**
     * Theme prices, indexed like TH. Theme 0 costs nothing and is always owned, because themes
     * starts at 1 and readCode ORs bit 0 back in.
     */
    static final int[] THP = {0, 20, 20, 20, 15};   /* price in coins */
    /* palettes: bg, light, dark, ink */
    static final int[][] PAL = {
        {0xC4CFA1, 0xEEF2DC, 0x8B9A6B, 0x283818},
        {0xBFE3F5, 0xFFFFFF, 0x7FB5D9, 0x0B3A66},
        {0x232946, 0xFFFFFF, 0x5E6A9C, 0xC8D0F0},
        {0xF7D6E0, 0xFFFFFF, 0xE29BB4, 0x5C1F3A},
        {0x9BBC0F, 0xC8E070, 0x6E9A1E, 0x0F380F}
    };
    /**
     * Hat names and prices share an index; index 0 means no hat, and ownership of hats 1 to 3 is
     * held in bits 1 to 3 of hats.
     */
    static final String[] HATN = {"", "PARTY HAT", "CROWN", "SHADES"};
    static final int[] HATP = {0, 15, 30, 20};
    /**
     * Fixed accent colours; colOf swaps them for palette entries when theme 4 is active, so that
     * theme stays in four shades.
     */
    static final int RED = 0xE04848, GOLD = 0xF0C030;

    /* ---- persistent state ---- */
    EOLPet app;
    /**
     * Added to the canvas itself; commandAction routes it through backOnce like the right soft
     * key.
     */
    Command cBack = new Command("Back", Command.BACK, 1);
    /**
     * Shared by nameBox and codeBox; commandAction tells them apart by the Displayable passed in.
     */
    Command cOk = new Command("OK", Command.OK, 1);
    /**
     * Both boxes are created anew each time they are opened, so they never carry text from an
     * earlier use.
     */
    TextBox nameBox, codeBox;
    /**
     * Set only for a rename from options, so a confirmed name returns quietly to MAIN instead of
     * showing the hello message given after hatching.
     */
    boolean renaming;
    /**
     * Filled by makeCode just before switching to CODE; drawCode shows it as eight groups of four
     * characters.
     */
    String codeStr = "";
    Command cCancel = new Command("Cancel", Command.BACK, 1);
    Random rnd = new Random();
    /**
     * Started once in resume; the loop in run keeps going while running is true, and running is
     * volatile because the loop reads it on its own thread.
     */
    Thread th;
    volatile boolean running;

    /**
     * stage selects the pet's life phase and species indexes SP, ACC and the pet pictures.
     */
    int stage, species;                  /* 0 egg, 1 baby, 2 adult, 3 gone */
    int hunger, happy, energy, health;   /* 0..100000 */
    /**
     * weight is shown in grams on the stats screen and decides the heavy secret form at 40 or
     * more; poop counts droppings from 0 to 4.
     */
    int weight, poop;
    int coins = 10;
    /**
     * careMist counts care mistakes and wins counts won mini games; together they choose the
     * evolution path.
     */
    int careMist, wins;
    int theme, themes = 1;               /* owned theme bits */
    int hat, hats;                       /* wearing hat, owned hat bits */
    int snacks, cakes;
    /**
     * Bit i set means species i has been seen; hatching, evolving and readCode set bits, and bits
     * survive new eggs.
     */
    int dex;                             /* caught species bits */
    int gen;                             /* eggs started so far */
    boolean sick, asleep, lightOff, mistH, mistP, vibOn = true;
    /**
     * sickType 1 is neglect and 2 is a sugar crash; cause 1 is death by health and 2 is old age,
     * and events negates cause once the farewell has been shown.
     */
    int sickType, sweets, sweetT, graves, cause, giftDay;
    /**
     * away means the pet is on a trip: step freezes its needs and most actions refuse until
     * backHome clears it.
     */
    boolean away, nightMode = true, autoOpen = true;
    /**
     * advLeft counts down the trip's seconds; advLen is the chosen length in hours, 1, 3 or 8, and
     * sets the coin reward.
     */
    int advLeft, advLen;
    int gardenT = -1, apples;            /* seconds growing; -1 = empty pot */
    /**
     * Counts down only while the pet is awake; step calls randomEvent and restarts it at 7200 +
     * 0..10799 s.
     */
    int evtT = 10800;                    /* seconds until something random happens */
    int bdays;                           /* birthdays already celebrated */
    /**
     * Messages queued while the game was closed. '|' splits one message into screen lines and '~'
     * separates whole messages; events shows them one at a time.
     */
    String news = "";                    /* | new lines, ~ seperate messages */

    /* timers (seconds of pet time) */
    static final int GROW = 4 * 3600;
    /**
     * Absolute wall-clock millis last passed to PushRegistry; nothing else in this class reads it.
     */
    long alarmAt;                        /* time the wake-up alarm is set for */
    /**
     * Second counters in pet time. zeroH and zeroP measure how long hunger or happy has sat at
     * zero, which drives care mistakes and neglect sickness.
     */
    int age, eggT, poopT, zeroH, zeroP;
    /**
     * Seconds spent with three or more droppings; reaching 3600 makes the pet sick.
     */
    int dirtyT;
    String name = "";

    /* ---- time ---- */
    long simTime;                        /* phone clock at last sim moment */
    /**
     * Added to epoch millis so that dividing by a day's millis yields the local time of day or
     * local day number.
     */
    long tzOff;                          /* local time zone offset in millis */
    /**
     * Local second of day at the simulation moment, 0..86399. simTime moves through the past
     * during catchUp, so sleep follows the hour being replayed rather than the hour now.
     */
    int sodSim() {                       /* second of day in phone region, at sim time */
        int s = (int) ((simTime + tzOff) / 1000 % 86400);
        return s < 0 ? s + 86400 : s;
    }
    /**
     * Same as sodSim but for the current wall clock; used for quiet hours in vib and for the lamp
     * check in action.
     */
    int sodNow() {
        int s = (int) ((System.currentTimeMillis() + tzOff) / 1000 % 86400);
        return s < 0 ? s + 86400 : s;
    }

    /* ---- screens ---- */
    static final int MAIN = 0, LIST = 1, STATS = 2, DEX = 3, CATCH = 4, GUESS = 5, MSG = 6, JUMP = 7, CODE = 8;
    /**
     * sel picks one of eight strip icons: 0 to 3 across the top bar and 4 to 7 across the bottom
     * bar.
     */
    int scr = MAIN, sel;                 /* sel 0..7 action icons */
    /**
     * Incremented once per tick; most animation phases derive from it, such as the egg wiggle, the
     * pet bob and the attention flash.
     */
    int frame;
    /**
     * listCtx tells pickList what the open list means: 1 feed, 2 play, 3 shop, 4 new egg confirm,
     * 5 options, 6 adventure length, 7 send, 8 get, 9 did it arrive.
     */
    int listCtx, listSel;                /* what kind of menu + cursor */
    String listTitle;
    String[] items;
    String[] msg;
    /**
     * Index of the picture shown above a message; -1 means none, and say passes -2, which drawMsg
     * also treats as none.
     */
    int msgSpr = -1;
    /**
     * When set, closeMsg opens the naming box after the hatch message is dismissed.
     */
    boolean msgThenName;
    /**
     * Dex cursor 0..NSP-1; the highlighted species is dexSel + 1.
     */
    int dexSel;

    /* ---- animation locals ---- */
    int px = 64, pdir = 1, anim, animT, animItem;  /* anim: 0 none 1 eat 2 full 3 clean 4 pill */
    /**
     * x of the broom during the clean animation; droppings left of it are hidden as it passes.
     */
    int sweep;

    /* ---- speech bubble and mini games ---- */
    int bubT; String bub;                  /* speech bubble and how long */
    /**
     * Jump game: jy is height above ground and jv its vertical speed per tick, bpos and bspd are
     * the ball's x and leftward speed, jumped counts balls cleared, jT counts ticks and jLives
     * starts at 3.
     */
    int jy, jv, bpos, bspd, jumped, jT, jLives;   /* jump game state */
    /**
     * Previous attention() result, so tick vibrates only when attention turns on, not on every
     * tick it stays on.
     */
    boolean attnOld;                       /* for buzz only on change */

    /**
     * bx is the basket's centre x; held is LEFTK, RIGHTK or 0 and is set on key press and cleared
     * on the matching release.
     */
    int bx, held;
    /**
     * gT starts at 300 ticks, about 30 seconds at 100 ms per tick; the header shows gT / 10 as
     * seconds.
     */
    int gT, caught;                      /* gT: 30s in ticks */
    int[] fx = new int[8], fy = new int[8];
    /**
     * Eight falling-object slots; a slot with fk 0 is free for tickCatch to refill.
     */
    int[] fk = new int[8];               /* 0 empty 1 fruit 2 bomb */
    /**
     * Pointer x while a finger is down in the catch game, else -1; tickCatch steers the basket
     * toward it.
     */
    int tx = -1;                               /* touch x or -1 */
    /**
     * Ticks of screen shake after a bomb or a hit; paint jiggles ox by 2 device pixels while it is
     * positive.
     */
    int shake;

    /* ---- guess game (LEFT or RIGHT?) ---- */
    int gRound, gScore, gLook, gGuess, gPhase;   /* phase 0 ask 1 reveal */

    /* ---- drawing context ---- */
    Graphics g;
    /**
     * Set by paint before drawing: ox and oy are device offsets and sc is the device-pixel scale
     * times 256. lx and ly invert the same mapping for touches.
     */
    int ox, oy, sc;

    /* pet codes: 5 bits per char with a small scramble so it's not an obvious
       read-off. 30 data chars + 2 check chars */
    static final String CA = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";   /* no O 0 I 1 */
    /**
     * 32 name characters, one per 5-bit value; index 0 is the space used for padding and for
     * characters that have no code.
     */
    static final String NA = " ABCDEFGHIJKLMNOPQRSTUVWXYZ-!?.'";   /* name chars in a code */
    /**
     * Bit buffer for building and parsing codes; bp is the cursor shared by put and get, so each
     * pass resets it to 0 first.
     */
    int[] bits = new int[160]; int bp;
    /**
     * Writes the low n bits of v, most significant first, at bp and advances bp.
     */
    void put(int v, int n) { for (int i = n - 1; i >= 0; i--) bits[bp++] = (v >> i) & 1; }
    /**
     * Reads n bits from bp, most significant first, into an int.
     */
    int get(int n) { int v = 0; for (int i = 0; i < n; i++) v = (v << 1) | bits[bp++]; return v; }

    /**
     * Clamps v into 0..m; e.g. cap(1500, 1023) gives 1023 and cap(-4, 100) gives 0.
     */
    static int cap(int v, int m) { return v < 0 ? 0 : (v > m ? m : v); }

    /**
     * Packs the pet into 148 bits, reads them back as 30 five-bit values XOR-scrambled into CA,
     * and appends two checksum symbols for a 32-character code. readCode undoes the same steps in
     * reverse order.
     */
    String makeCode() {
        // The fields fill only 148 of the 150 bits read below, so the buffer is zeroed to make the
        // final two bits 0 instead of leftovers from an earlier code.
        for (int i = 0; i < bits.length; i++) bits[i] = 0;
        bp = 0;
        // Field order and widths here are the format readCode reads back; changing one without the
        // other breaks every code already shown.
        put(species, 5); put(stage, 2);
        put(cap(age / 3600, 1023), 10);                 /* hours */
        // Each stat is quantized to 0..15: 50000 * 15 / 100000 = 7, and readCode turns 7 back into
        // 7 * 100000 / 15 = 46666.
        put(hunger * 15 / MAX, 4);
        put(happy * 15 / MAX, 4);
        put(energy * 15 / MAX, 4);
        put(health * 15 / MAX, 4);
        put(cap(weight, 127), 7);
        put(cap(coins, 2047), 11);
        // Dex bits 1 to 17 shifted down into 17 bits; readCode shifts them back up by one.
        put((dex >> 1) & 0x1FFFF, 17);
        // Hats 1 to 3 from bits 1 to 3; the no-hat bit 0 is not sent.
        put((hats >> 1) & 7, 3);
        put(themes & 31, 5);
        put(cap(theme, 7), 3);
        put(cap(hat, 3), 2);
        put(cap(wins, 127), 7);
        put(cap(careMist, 31), 5);
        put(cap(snacks, 15), 4);
        put(cap(cakes, 15), 4);
        put(cap(apples, 15), 4);
        put(sick ? 1 : 0, 1); put(cap(sickType, 3), 2);
        // Only the first 8 name characters travel; a character missing from NA is sent as space.
        for (int i = 0; i < 8; i++) {
            int c = i < name.length() ? NA.indexOf(name.charAt(i)) : 0;
            put(c < 0 ? 0 : c, 5);
        }
        // Weighted sum of the 30 unscrambled values; the weights 1..30 make swapped symbols change
        // it as well as wrong ones.
        int sum = 0; StringBuffer sb = new StringBuffer();
        // Rewinds the cursor so the bits just written are read back as 30 five-bit groups.
        bp = 0;
        for (int i = 0; i < 30; i++) {
            int v = get(5);
            sum += (i + 1) * v;
            // The XOR key depends on the position: position 0 uses 3, position 1 uses 10, position
            // 5 uses 38 & 31 = 6.
            int c = (v ^ (i * 7 + 3)) & 31;
            sb.append(CA.charAt(c));
        }
        // The sum modulo 1024 fits two symbols: e.g. 700 = 21 * 32 + 28 appends CA[21] then
        // CA[28].
        int cs = sum % 1024;
        sb.append(CA.charAt(cs >> 5)).append(CA.charAt(cs & 31));
        return sb.toString();
    }

    /**
     * Parses a moving code and, if it is valid, replaces the current pet with the one it carries.
     * Returns false without touching any field when the length, checksum, species or stage check
     * fails; coins, snacks, cakes and apples are added to what this phone already has, while dex,
     * hats and themes are merged by OR.
     */
    boolean readCode(String s) {
        String u = s.toUpperCase();
        int[] p = new int[32]; int n = 0;
        // Characters outside CA are skipped, so spaces or dashes typed between the groups do not
        // matter; reading stops after 32 symbols.
        for (int i = 0; i < u.length() && n < 32; i++) {
            char ch = u.charAt(i);
            if (ch == '0') ch = 'O'; if (ch == '1') ch = 'I';
            int x = CA.indexOf(ch);
            if (x >= 0) p[n++] = x;
            else if (ch == 'O' || ch == 'I') return false;
        }
        // Exactly 30 data symbols plus 2 checksum symbols are required.
        if (n != 32) return false;
        int sum = 0;
        for (int i = 0; i < 30; i++) {
            // Removes the position key, then rebuilds the same weighted sum makeCode computed.
            p[i] ^= (i * 7 + 3) & 31;
            sum += (i + 1) * p[i];
        }
        // The two checksum symbols give a value 0..1023 that must equal the recomputed sum modulo
        // 1024.
        if (sum % 1024 != p[30] * 32 + p[31]) return false;
        bp = 0;
        // Re-expands the 30 values into 150 bits so the fields can be read back with get in
        // makeCode's order.
        for (int i = 0; i < 30; i++) put(p[i], 5);
        bp = 0;
        int sp = get(5), st = get(2);
        // Only a hatched baby or adult of a collectable species is accepted; eggs, ghosts and
        // graves cannot arrive.
        if (sp < 1 || sp > NSP || st < 1 || st > 2) return false;
        species = sp; stage = st;
        age = get(10) * 3600;
        hunger = get(4) * MAX / 15;
        happy = get(4) * MAX / 15;
        energy = get(4) * MAX / 15;
        health = get(4) * MAX / 15;
        // A moved pet arrives with at least 10000 health, even if the quantized value read was
        // lower.
        if (health < 10000) health = 10000;
        weight = get(7);
        coins += get(11);
        // The arriving species is marked seen even if its dex bit was not sent.
        dex |= get(17) << 1; dex |= 1 << species;
        hats |= get(3) << 1;
        themes |= get(5) | 1;
        // A theme index past the TH table falls back to theme 0.
        theme = get(3); if (theme >= TH.length) theme = 0;
        hat = get(2);
        wins = get(7); careMist = get(5);
        snacks += get(4); cakes += get(4); apples += get(4);
        sick = get(1) == 1; sickType = get(2);
        StringBuffer nb = new StringBuffer();
        for (int i = 0; i < 8; i++) nb.append(NA.charAt(get(5)));
        // trim drops the padding spaces; an all-space name falls back to the species name.
        name = nb.toString().trim();
        if (name.length() == 0) name = SP[species];
        // bdays is aligned to the pet's age so step grants no birthday coins for days it already
        // lived.
        bdays = age / 86400; eggT = 0;
        /* reset the transient state for the moved-in pet */
        asleep = false; lightOff = false; away = false; poop = 0; poopT = 0; dirtyT = 0;
        zeroP = 0; zeroH = 0; mistP = false; mistH = false; sweets = 0; cause = 0; news = "";
        // Starts the clock now so the next catchUp does not replay the time since this phone's old
        // pet was last simulated.
        simTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Sets up full-screen drawing and the back command, measures the local time-zone offset, then
     * loads the saved pet or starts a fresh egg with 10 coins.
     */
    PetCanvas(EOLPet app) {
        this.app = app;
        setFullScreenMode(true);
        addCommand(cBack);
        setCommandListener(this);
        Calendar cal = Calendar.getInstance();
        // Local time of day minus the UTC time of day taken from epoch millis. Local 10:00:00
        // while the epoch millis sit at 08:00:00 gives +7,200,000 ms; the result can be negative,
        // which sodSim and sodNow fold back into 0..86399.
        tzOff = (cal.get(Calendar.HOUR_OF_DAY) * 3600L
            + cal.get(Calendar.MINUTE) * 60
            + cal.get(Calendar.SECOND)) * 1000L
            - System.currentTimeMillis() % 86400000L;
        // load returns false when no record exists or it cannot be read; newEgg does not touch
        // coins, so the starting 10 is set here.
        if (!load()) { newEgg(); coins = 10; }
    }

    /**
     * Starts a new egg, resetting life stats and timers. Coins, items, dex, hats, themes, graves,
     * the garden and settings carry over; callers that must clear them, such as a sent pet, do it
     * themselves.
     */
    void newEgg() {
        stage = 0; species = 0; eggT = 0; age = 0; name = "";
        health = happy = energy = hunger = MAX; weight = 5; poop = 0;
        sick = asleep = lightOff = false; careMist = 0; wins = 0; poopT = 0;
        sickType = 0; sweets = 0; sweetT = 0; cause = 0; away = false; bdays = 0; evtT = 10800; dirtyT = 0; zeroH = zeroP = 0; mistH = mistP = false;
        // Counts eggs started; it is saved but nothing else in this class reads it.
        gen++;
        // Starting the clock now keeps catchUp from replaying any time before the egg existed.
        simTime = System.currentTimeMillis();
    }

    /* ---- offline simulation ---- */

    /* bring the pet up to "now": replay elapsed seconds in 60s chunks so long
       absences still make sense (just capped at a week of misses) */
    synchronized void catchUp() {
        // Synchronized because both the loop thread and the lifecycle calls replay time, and input
        // and tick change the same values.
        long now = System.currentTimeMillis();
        // Whole seconds since the last simulated moment.
        long el = (now - simTime) / 1000;
        // A cap of seven days: an absence longer than that is replayed as exactly one week.
        if (el > 7 * 86400) el = 7 * 86400;   /* long absence stops mattering but the game stays sane */
        int rem = el < 0 ? 0 : (int) el;
        // A negative gap means the phone clock moved backwards; the base is reset to now and
        // nothing is replayed.
        if (el < 0) { simTime = now; return; }   /* clock jumped back, ignore */
        // Rewinds the base so the capped replay ends at now less the unreplayed fraction of a second.
        simTime = now - (now - simTime) % 1000 - (long) rem * 1000;
        // Replays in chunks of at most 60 s, so a gap of 150 s runs step(60), step(60), step(30)
        // and sleep, sickness and events can change between chunks.
        while (rem > 0) {
            int d = rem > 60 ? 60 : rem;
            // simTime moves before step, so sodSim inside step sees the end of the chunk being
            // replayed.
            simTime += (long) d * 1000;
            rem -= d;
            step(d);
        }
        // The sub-second remainder stays in simTime. run calls again once a whole second has built up.
    }

    /* advance one chunk of sim seconds */
    void step(int d) {
        // The garden grows even while the pet is an egg, away or dead, so its timer is handled
        // before the stage returns.
        if (gardenT >= 0 && gardenT < GROW) {
            gardenT += d;
            if (gardenT >= GROW) { gardenT = GROW; if (stage != 3) addNews("THE GARDEN IS READY!|PICK YOUR APPLES|(PLAY > GARDEN)"); }
        }
        if (stage == 3) return;
        // An egg only counts eggT; events hatches it at 60 seconds.
        if (stage == 0) { eggT += d; return; }
        // On a trip needs are frozen and only the countdown and age move; backHome runs inside the
        // chunk in which advLeft reaches zero.
        if (away) {
            advLeft -= d;
            age += d;
            if (advLeft <= 0) backHome();
            return;
        }
        /* did a birthday happen while we weren't looking */
        if (age / 86400 > bdays) {
            bdays = age / 86400;
            coins += 5;
            addNews("HAPPY BIRTHDAY!|" + name + " IS " + bdays + (bdays == 1 ? " DAY" : " DAYS") + " OLD|+5 COINS");
        }

        /* sleep follows the phone's clock and energy */
        boolean night = sodSim() >= 75600 || sodSim() < 25200;
        // Night always forces sleep; by day a sleeping pet wakes only once energy is full, and an
        // awake pet drops off when energy falls below 15000.
        if (night) asleep = true;
        else if (asleep && energy >= MAX) { asleep = false; lightOff = false; }
        else if (!asleep && energy < 15000) asleep = true;

        // Per-second rates: asleep, hunger and happy fall by 1 and energy rises by 9 in the dark
        // or 5 with the light on; awake, hunger falls by 3, happy by 4 and energy by 2.
        if (asleep) {
            hunger -= d * 1; happy -= d * 1;
            energy += d * (lightOff ? 9 : 5);
        } else {
            hunger -= d * 3; happy -= d * 4; energy -= d * 2;
            poopT += d;
            // One dropping per 7200 awake seconds, up to 4; a meal adds 1800 to poopT, bringing
            // the next dropping closer.
            if (poopT >= 7200) { poopT = 0; if (poop < 4) poop++; }
        }
        // Clamps every stat back into 0..MAX after the chunk's change.
        if (hunger > MAX) hunger = MAX;
        if (happy > MAX) happy = MAX;
        if (energy > MAX) energy = MAX; if (energy < 0) energy = 0; if (hunger < 0) hunger = 0; if (happy < 0) happy = 0;

        /* sick from neglect, or healthy pets slowly heal */
        if (hunger == 0) { zeroH += d; if (zeroH >= 900 && !mistH) { careMist++; mistH = true; } }
        else { zeroH = 0; mistH = false; }
        if (happy == 0) { zeroP += d; if (zeroP >= 900 && !mistP) { careMist++; mistP = true; } }
        else { zeroP = 0; mistP = false; }
        // A healthy pet becomes sick after an hour with three or more droppings or an hour at zero
        // hunger, or after four sweets; otherwise it heals 5 per second if not starving. A sick
        // pet loses 3 health per second.
        if (!sick) {
            if (poop >= 3) dirtyT += d; else dirtyT = 0;
            if (dirtyT >= 3600 || (zeroH >= 3600)) { sick = true; sickType = 1; careMist++; dirtyT = 0; }   /* 1h dirty or hungry */
            else if (sweets >= 4) { sick = true; sickType = 2; careMist++; sweets = 0; }   /* sugar crash */
            else if (hunger > 0) health = cap(health + d * 5, MAX);
        } else health = cap(health - d * 3, MAX);
        // Starving costs an extra 2 per second, so a sick and starving pet at full health lasts
        // about 100000 / 5 = 20000 s, roughly 5.6 hours.
        if (hunger == 0) health = cap(health - d * 2, MAX);    /* starving hurts */
        if (!asleep) {
            evtT -= d;
            // Random events occur only while awake, spaced 2 to 5 hours apart.
            if (evtT <= 0) { evtT = 7200 + rnd.nextInt(10800); randomEvent(); }
        }
        sweetT += d;
        // Each 7200 seconds one sweet wears off, so four sweets spread over about eight hours no
        // longer reach the sugar-crash threshold.
        if (sweetT >= 7200) { sweetT = 0; if (sweets > 0) sweets--; }   /* sugar wears off */
        age += d;

        // Health reaching zero kills the pet first; otherwise an adult past OLD retires with cause
        // 2.
        if (health <= 0) die(1);
        else if (stage == 2 && age >= OLD) die(2);
    }

    /**
     * Ends a trip: pays coins scaled by trip length, costs hunger and energy, raises happy, may
     * bring an item home, and queues a news message.
     */
    void backHome() {
        away = false;
        // Base reward 4, 12 or 30 for 1, 3 or 8 hours, plus up to half again: a 3-hour trip gives
        // 12 + 0..6, so 12 to 18 coins.
        int base = advLen == 1 ? 4 : advLen == 3 ? 12 : 30;
        int found = base + rnd.nextInt(base / 2 + 1);
        coins += found;
        hunger = cap(hunger - 25000, MAX); energy = cap(energy - 30000, MAX); happy = cap(happy + 20000, MAX);
        String extra = "";
        // Only an 8-hour trip, with a 1 in 3 chance, can bring a hat, and only the lowest-numbered
        // hat not yet owned.
        if (advLen == 8 && rnd.nextInt(3) == 0) {   /* big trips might bring a hat home */
            for (int h = 1; h <= 3; h++) if ((hats & (1 << h)) == 0) { hats |= 1 << h; extra = "AND A " + HATN[h] + "!"; break; }
        }
        // With no hat found, a 1 in 2 chance of a snack instead.
        if (extra.length() == 0 && rnd.nextInt(2) == 0) { snacks++; extra = "AND A SNACK!"; }
        addNews(name + " IS BACK HOME!|FOUND " + found + " COINS" + (extra.length() > 0 ? "|" + extra : ""));
    }

    /* little surprises so checking in feels worth it */
    void randomEvent() {
        // Six outcomes with equal chance: two coin gifts, a muddy dropping, a happy boost, a
        // butterfly chase, or an apple.
        int r = rnd.nextInt(6);
        if (r == 0) { coins += 3; addNews("A FRIEND VISITED|AND BROUGHT A GIFT!|+3 COINS"); }
        else if (r == 1) { coins += 2; addNews(name + " FOUND|A SHINY COIN!|+2 COINS"); }
        else if (r == 2) { if (poop < 4) poop++; addNews("IT WAS RAINING...|" + name + " GOT MUDDY!|CLEAN UP TIME"); }
        else if (r == 3) { happy = cap(happy + 20000, MAX); addNews(name + " LEARNED|A NEW TRICK!|HAPPY +"); }
        else if (r == 4) { energy = cap(energy - 10000, MAX); happy = cap(happy + 10000, MAX); addNews("A BUTTERFLY!|" + name + " CHASED IT|ALL AROUND!"); }
        else { apples++; addNews("AN APPLE FELL|FROM A TREE!|+1 APPLE"); }
    }

    /* ~ seperates messages from stuff that happened while the game wasn't open */
    void addNews(String s) {
        // Caps the backlog at four messages; anything added after that is dropped until events
        // drains the queue.
        if (news.length() > 0) {
            int n = 1; for (int i = 0; i < news.length(); i++) if (news.charAt(i) == '~') n++;
            if (n >= 4) return;   /* keep the backlog small */
            news += '~';
        }
        news += s;
    }

    /**
     * Splits on one separator character, keeping empty pieces: "A|B" gives {"A","B"} and "A|"
     * gives {"A",""}.
     */
    static String[] split(String s, char sep) {
        int n = 1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == sep) n++;
        String[] r = new String[n];
        int a = 0, idx = 0;
        for (int i = 0; i <= s.length(); i++)
            if (i == s.length() || s.charAt(i) == sep) { r[idx++] = s.substring(a, i); a = i + 1; }
        return r;
    }

    /**
     * Turns the pet into a grave; the positive cause tells events to show the farewell message
     * once.
     */
    void die(int c) {
        stage = 3; cause = c; graves++;
        sick = asleep = lightOff = false; poop = 0;
    }

    /**
     * Handles at most one story event per tick, and only on MAIN with no animation running, in
     * priority order: hatch, evolve, queued news, farewell, then a speech bubble. Each
     * message-showing branch switches to MSG, which holds back further events until it is closed.
     */
    void events() {
        if (scr != MAIN || anim != 0) return;
        if (stage == 0 && eggT >= 60) {
            // Hatches into one of the five babies at random.
            stage = 1; species = 1 + rnd.nextInt(5); age = 0;
            dex |= 1 << species; hunger = 80000; happy = 80000; energy = MAX; health = MAX;
            showMsg(new String[]{"THE EGG HATCHED!", "IT'S A " + SP[species] + "!"}, species);
            // msgThenName makes closing this message open the naming box; the save keeps the hatch
            // even if the app closes on the message.
            msgThenName = true; vib(); save();
        } else if (stage == 1 && age >= 24 * 3600) {
            int sp = species;
            if (careMist <= 1 && wins >= 8) sp = 16;
            else if (weight >= 40) sp = 17;
            else sp = 6 + (species - 1) * 2 + (careMist <= 4 ? 0 : 1);
            species = sp; stage = 2; dex |= 1 << sp;
            showMsg(new String[]{"WHAT?!", name + " IS EVOLVING...", "IT BECAME " + SP[sp] + "!"}, sp);
            vib(); save();
        } else if (news.length() > 0 && stage != 3) {   /* retired pets dont send news */
            int i = news.indexOf('~');
            String one = i < 0 ? news : news.substring(0, i);
            news = i < 0 ? "" : news.substring(i + 1);
            showMsg(split(one, '|'), -1); vib(); save();
        } else if (stage == 3 && cause > 0) {
            vib();
            if (cause == 2)
                showMsg(new String[]{name + " LIVED A LONG", "AND HAPPY LIFE.", "GOODBYE, FRIEND..."}, 18);
            else
                showMsg(new String[]{"OH NO...", name + " DIED.", "FEED, CLEAN AND", "GIVE MEDICINE", "NEXT TIME!"}, 18);
            // Negating cause keeps the farewell from repeating while the saved value still records
            // how the pet died.
            cause = -cause; save();   /* show once */
        } else if (stage > 0 && stage < 3 && !asleep && !away && bubT == 0 && (frame % 80 == 0)) {
            bub = sick ? "OUCH..." : hunger < 25000 ? "HUNGRY!" :
                poop >= 2 ? "ICKY!" : happy < 25000 ? "PLAY?" :
                energy < 25000 ? "SLEEPY" : null;
            if (bub == null && rnd.nextInt(4) == 0)   /* idle chatter when all is well */
                bub = new String[]{"HI!", "<3", "YAY!", "HEHE", "LOVE U"}[rnd.nextInt(5)];
            if (bub != null) bubT = 20;
        }
    }

    /* is anything actually wrong. keeps noti false alarms low */
    boolean attention() {
        // True only for a hatched pet at home that needs care; it drives the flashing badge and
        // the vibration when attention turns on.
        if (stage == 0 || stage == 3 || away) return false;
        return hunger < 20000 || happy < 20000 || poop >= 2 || sick || (asleep && !lightOff);
    }

    /* ---- save / load ---- */

    void save() {
        // Record layout: an int version, an int count and that many ints, five booleans, the name,
        // simTime as a long, then news. load reads the same order, so any change has to be made in
        // both methods.
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            d.writeInt(5);
            // load reads these by position and applies the later groups only when the saved count
            // is large enough, so new values belong at the end of this array.
            int[] v = {stage, species, hunger, happy, energy, health, weight, poop,
                coins, careMist, wins, theme, themes, hat, hats, snacks, cakes,
                dex, gen, age, eggT, poopT, zeroH, zeroP, dirtyT,
                vibOn ? 1 : 0, sickType, sweets, sweetT, graves, cause, giftDay, away ? 1 : 0,
                advLeft, advLen, gardenT, apples, evtT, nightMode ? 1 : 0, autoOpen ? 1 : 0, bdays};
            d.writeInt(v.length);
            for (int i = 0; i < v.length; i++) d.writeInt(v[i]);
            d.writeBoolean(sick); d.writeBoolean(asleep);
            d.writeBoolean(lightOff); d.writeBoolean(mistH); d.writeBoolean(mistP);
            d.writeUTF(name);
            d.writeLong(simTime);
            d.writeUTF(news);
            byte[] b = bo.toByteArray();
            // The game keeps a single record: the first save adds it and later saves overwrite it
            // by id 1.
            RecordStore rs = RecordStore.openRecordStore("eolpet", true);
            try {
                if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
                else rs.setRecord(1, b, 0, b.length);
            } finally { rs.closeRecordStore(); }
        } catch (Exception e) { bub = "NOT SAVED!"; bubT = 20; }   /* the pet tells of a failed save */
    }

    /**
     * Restores fields from the saved record and returns true, or returns false if none exists or
     * reading fails part way, in which case some fields may already hold loaded values.
     */
    boolean load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("eolpet", true);
            if (rs.getNumRecords() == 0) { rs.closeRecordStore(); return false; }
            byte[] b = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));
            int ver = d.readInt();
            int n = d.readInt();
            // Values past index 59 are read and discarded; slots beyond the saved count stay 0 in
            // v.
            int[] v = new int[60];
            for (int i = 0; i < n; i++) { int x = d.readInt(); if (i < 60) v[i] = x; }
            stage = v[0]; species = v[1]; hunger = v[2]; happy = v[3];
            energy = v[4]; health = v[5]; weight = v[6]; poop = v[7];
            coins = v[8]; careMist = v[9]; wins = v[10]; theme = v[11];
            themes = v[12]; hat = v[13]; hats = v[14]; snacks = v[15];
            cakes = v[16]; dex = v[17]; gen = v[18]; age = v[19];
            eggT = v[20]; poopT = v[21]; zeroH = v[22]; zeroP = v[23]; dirtyT = v[24];
            // Records with only 25 ints keep this class's defaults for the later fields.
            if (n > 25) { vibOn = v[25] != 0; sickType = v[26]; sweets = v[27];
                sweetT = v[28]; graves = v[29]; cause = v[30]; giftDay = v[31]; }
            if (n > 32) { away = v[32] != 0; advLeft = v[33]; advLen = v[34];
                gardenT = v[35]; apples = v[36]; evtT = v[37]; nightMode = v[38] != 0; autoOpen = v[39] != 0; bdays = v[40]; }
            sick = d.readBoolean(); asleep = d.readBoolean();
            lightOff = d.readBoolean(); mistH = d.readBoolean(); mistP = d.readBoolean();
            name = d.readUTF();
            simTime = d.readLong();
            // Version 5 and later records end with the news string.
            if (ver >= 5) news = d.readUTF();
            return true;
        } catch (Exception e) { return false; }
    }

    /* ---- life cycle ---- */

    void resume() {
        // Replays the closed time first, so the gift check and the first paint see the pet as it
        // is now.
        catchUp();   /* replay the time the game was closed */
        // Local day number since the epoch; the gift is granted when it differs from the saved
        // giftDay.
        int day = (int) ((System.currentTimeMillis() + tzOff) / 86400000L);
        if (giftDay != day) {
            // giftDay 0 means no day has been recorded yet, so the first start records the day
            // without a gift.
            boolean first = giftDay == 0;
            giftDay = day;
            if (!first && stage != 3) {
                coins += 5;
                save();
                showMsg(new String[]{"DAILY GIFT!", "+5 COINS", "COME BACK TOMORROW"}, -1);
            }
        }
        // Only one loop thread is ever created, however many times resume runs.
        if (th == null) {
            running = true;
            th = new Thread(this);
            th.start();
        }
        repaint();
    }

    void pause() {
        // Brings the pet up to date before saving, so the record and the alarm both start from
        // now.
        catchUp();   /* pet time follows the real clock even when closed */
        save();
        setAlarm();
    }

    /* ask the phone to bring us back when something matters so noti show */
    void setAlarm() {
        try {
            if (!autoOpen || stage == 3) {
                PushRegistry.registerAlarm("EOLPet", 0);   /* cancel any pending alarm */
                return;
            }
            int when = -1;
            if (away) when = advLeft;
            if (gardenT >= 0 && gardenT < GROW) {
                int gl = GROW - gardenT;
                if (when < 0 || gl < when) when = gl;
            }
            // An egg overrides the trip and garden times with 60 seconds.
            if (stage == 0) when = 60;   /* just enough to pop open when hatched */
            else if (!away) {
                /* wake when hunger gets low */
                int hr = (hunger - 20000) / 3;   /* seconds to get low */
                if (hr < 15 * 60) hr = 15 * 60;  /* at least 15 min between wake-ups */
                if (when < 0 || hr < when) when = hr;
            }
            // With no candidate time no new alarm is registered.
            if (when < 0) return;
            /* in night mode push a wake-up that falls in the night to the
               morning instead of waking you up in the middle of the night. */
            long sim = (System.currentTimeMillis() + when * 1000L + tzOff) / 1000;
            int sod = (int)(sim % 86400); if (sod < 0) sod += 86400;
            // Moves a night-time alarm to 07:00: one due at 23:00 (82800) gains 86400 - 82800 +
            // 25200 = 28800 s, and one due at 03:00 (10800) gains 14400 s.
            if (nightMode && (sod >= 75600 || sod < 25200)) when += (sod >= 75600) ? (86400 - sod + 25200) : (25200 - sod);
            alarmAt = System.currentTimeMillis() + when * 1000L;
            PushRegistry.registerAlarm("EOLPet", alarmAt);
        } catch (Throwable e) {}
    }

    /**
     * Replays time whenever the canvas becomes visible again, for example after a text box closes.
     */
    protected void showNotify() { setFullScreenMode(true); catchUp(); }
    protected void sizeChanged(int w, int h) { repaint(); }
    /**
     * Clears the held key so the basket does not keep moving after a release event that arrives
     * while hidden.
     */
    protected void hideNotify() { held = 0; save(); }

    /* ---- main loop ---- */

    public void run() {
        // Start of the 30-second autosave interval.
        rLast = System.currentTimeMillis();
        while (running) {
            try { Thread.sleep(100); } catch (Exception e) {}
            long rNow = System.currentTimeMillis();
            // Replays time only once a whole second has built up, which matches catchUp leaving
            // the fraction in simTime.
            if (rNow - simTime >= 1000) catchUp();

            tick();

            // Autosaves every 30 seconds while running.
            if (rNow - rLast > 30000) { save(); rLast = rNow; }
            // Repaint rate per screen: every tick for the action games, every third tick on MAIN
            // and GUESS or during an animation, and every tenth tick elsewhere.
            if (scr == CATCH || scr == JUMP) {
                repaint();
            } else if (scr == MAIN || scr == GUESS) {
                if (frame % 3 == 0 || anim != 0) repaint();
            } else {
                if (frame % 10 == 0) repaint();
            }
        }
    }

    /**
     * Vibrates for 300 ms unless vibration is off or, in night mode, the local hour is 21:00 to
     * 07:00; a failure from the display is ignored.
     */
    void vib() {
        if (!vibOn) return;
        if (nightMode) { int t = sodNow(); if (t >= 75600 || t < 25200) return; }   /* quiet at night */
        try { app.display.vibrate(300); } catch (Throwable e) {}
    }
    /**
     * Wall-clock time of the last autosave in run.
     */
    long rLast;
    /**
     * Used by backOnce to ignore a second back within 400 ms.
     */
    long lastBack;                       /* time of the last back press that counted */
    /**
     * One game tick: ages the speech bubble, advances only the active screen's timers and
     * animations, then runs events and the attention buzz on MAIN.
     */
    synchronized void tick() {
        frame++;
        if (bubT > 0) bubT--;   /* speech bubble ticks out */
        /* only the active screen rolls its timers */
        if (scr == CATCH) { tickCatch(); return; }
        if (scr == JUMP) { tickJump(); return; }
        // During the reveal, animT counts 12 ticks before nextGuess moves to the next round.
        if (scr == GUESS) { if (animT > 0) { animT--; if (animT == 0) nextGuess(); } return; }
        if (scr != MAIN) return;
        if (anim != 0) {
            animT--;
            // The broom moves 4 pixels a tick and needs 33 ticks to pass 128, about 3.3 seconds;
            // only then are droppings cleared, happy raised by 5000 and the state saved.
            if (anim == 3) { sweep += 4; if (sweep > LW) { poop = 0; anim = 0; happy = cap(happy + 5000, MAX); save(); } }
            else if (animT <= 0) anim = 0;
        } else if (frame % 2 == 0 && !asleep && !away && stage > 0 && stage < 3) {
            // About 1 in 14 checks it turns around and 2 in 3 it steps 2 pixels; at an edge it is
            // pushed back and turned inward.
            if (rnd.nextInt(14) == 0) pdir = -pdir;
            if (rnd.nextInt(3) != 0) px += pdir * 2;
            if (px < 26) { px = 26; pdir = 1; }
            if (px > LW - 26) { px = LW - 26; pdir = -1; }
        }
        events();
        boolean a = attention();
        // Vibrates only when attention turns on, not on every tick it stays on.
        if (a && !attnOld) vib();
        attnOld = a;
    }

    /* ---- input ---- */

    int map(int key) {
        // Maps raw key codes to the five logical keys, returning 0 for others. getGameAction may
        // throw for unknown codes, so its failure just leaves no game action.
        int ga = 0; try { ga = getGameAction(key); } catch (Exception e) {}
        // Key codes -6 and -5 act as OK.
        if (key == -6 || key == -5) return FIREK;
        if (ga == UP || key == '2') return UPK;
        if (ga == DOWN || key == '8') return DOWNK;
        if (ga == LEFT || key == '4') return LEFTK;
        if (ga == RIGHT || key == '6') return RIGHTK;
        // Enter (10 or 13), space, the keypad 5 and the FIRE game action all act as OK.
        if (ga == FIRE || key == '5' || key == 10 || key == 13 || key == ' ') return FIREK;
        return 0;
    }

    /* BACK can arrive twice close together. Collapse close double presses to one. */
    void backOnce() {
        long bNow = System.currentTimeMillis();
        // Presses within 400 ms of the last one that counted are ignored.
        if (bNow - lastBack < 400) return;   /* same press bubbling, eat it */
        lastBack = bNow;
        back();
    }

    protected synchronized void keyPressed(int key) {
        // Key code -7 is handled as back before mapping.
        if (key == -7) { backOnce(); repaint(); return; }
        int k = map(key);
        // In the catch game a press only records the held direction; tickCatch does the moving.
        if (scr == CATCH) { if (k == LEFTK || k == RIGHTK) held = k; return; }
        // Any mapped key jumps in the jump game.
        if (scr == JUMP) { if (k != 0) jumpPress(); return; }
        if (k != 0) { press(k); repaint(); }
    }
    /**
     * Releasing the held key stops the basket; releasing another key leaves it moving.
     */
    protected void keyReleased(int key) { if (scr == CATCH && map(key) == held) held = 0; }
    protected synchronized void keyRepeated(int key) {
        int k = map(key);
        if (scr == CATCH) return;                 /* held via pressed/released only */
        // Only the four directions auto-repeat, so holding OK does not trigger an action again and
        // again.
        if (k >= UPK && k <= DOWNK) { press(k); repaint(); }
    }

    /* touch points come in scaled/offset; convert to logic coords */
    int lx(int x) { return sc == 0 ? x : (x - ox) * 256 / sc; }
    int ly(int y) { return sc == 0 ? y : (y - oy) * 256 / sc; }

    protected synchronized void pointerPressed(int x, int y) { touch(lx(x), ly(y), true); }
    /**
     * Dragging steers the catch basket; on other screens drags are ignored.
     */
    protected void pointerDragged(int x, int y) { if (scr == CATCH) tx = lx(x); }
    protected void pointerReleased(int x, int y) { if (scr == CATCH) tx = -1; }

    /* same rules as keys so touch and click always do the same thing */
    void touch(int kx, int ky, boolean down) {
        // In the catch game a tap only sets the steering target; release clears it.
        if (scr == CATCH) { tx = kx; return; }
        // The left half of the screen is LEFT and the right half is RIGHT.
        if (scr == GUESS) { press(kx < LW / 2 ? LEFTK : RIGHTK); repaint(); return; }
        if (scr == JUMP) { jumpPress(); return; }
        if (scr == MAIN) {   /* action strip icons jump to and do the action */
            int idx = -1;
            // Each strip is 15 pixels tall with 32-pixel slots: a tap at (70, 150) is in the
            // bottom strip, slot 4 + 70 / 32 = 6, the dex.
            if (ky < 15) idx = kx / 32; else if (ky >= LH - 15) idx = 4 + kx / 32;
            if (idx >= 0 && idx < 8) { sel = idx; press(FIREK); }
        } else if (scr == LIST) {
            // Rows are 12 pixels high starting at y 30, matching drawList's cursor rectangles; the
            // title bar above y 22 closes the list.
            int i = (ky - 30) / 12;
            if (ky >= 30 && i >= 0 && i < items.length) { listSel = i; press(FIREK); }
            else if (ky < 22) back();   /* tapping the title closes it */
        } else if (scr == DEX) {
            // Dex cells are 21 wide and 24 high in six columns; a tap outside the 17 cells leaves
            // the dex.
            int c = kx / 21, r = (ky - 20) / 24;
            if (ky >= 20 && r >= 0 && r < 3 && c < 6 && r * 6 + c < NSP) dexSel = r * 6 + c;
            else back();   /* tapping anywhere else leaves the pet dex */
        } else press(FIREK);   /* other screens: tap behaves like OK */
        repaint();
    }

    /**
     * Handles OK and Cancel from the two text boxes and the back command on the canvas. Each
     * text-box path returns the display to this canvas before showing a result.
     */
    public synchronized void commandAction(Command c, Displayable d) {
        if (d == codeBox) {
            app.display.setCurrent(this);
            if (c == cOk) {
                String s = codeBox.getString() == null ? "" : codeBox.getString();
                if (readCode(s)) { save(); showMsg(new String[]{"HELLO!", name + " MOVED IN", "TO THIS PHONE!"}, species); }
                else showMsg(new String[]{"WRONG CODE...", "CHECK THE LETTERS", "AND TRY AGAIN"}, -1);
            } else { scr = STATS; openOptions(); }
            return;
        }
        if (c == cOk && d == nameBox) {
            // clean limits the name to characters the bitmap font can draw.
            String n = nameBox.getString() == null ? "" : clean(nameBox.getString());
            if (n.length() == 0) n = SP[species];
            name = n;
            save();
            app.display.setCurrent(this);
            // A rename goes straight back to MAIN; a first naming after hatching shows the
            // greeting instead.
            if (renaming) { renaming = false; scr = MAIN; return; }
            showMsg(new String[]{"HELLO, " + name + "!", "TAKE GOOD CARE", "OF ME :)"}, species);
            return;
        }
        if (c == cBack) { backOnce(); repaint(); }
    }

    /**
     * Uppercases, keeps only characters present in FONT, stops at 9, and trims the ends.
     */
    String clean(String s) {
        StringBuffer b = new StringBuffer();
        String u = s.toUpperCase();
        for (int i = 0; i < u.length() && b.length() < 9; i++) {
            char ch = u.charAt(i);
            if (FONT.indexOf(ch) >= 0) b.append(ch);
        }
        return b.toString().trim();
    }

    /**
     * Back steps out one level; on MAIN it saves and asks the app to quit.
     */
    void back() {
        if (scr == MAIN) { save(); app.quit(); }
        else if (scr == CATCH) endCatch();
        else if (scr == JUMP) endJump();
        else if (scr == MSG) closeMsg();
        else if (scr == CODE) openOptions();
        else if (scr == LIST && listCtx >= 7 && listCtx <= 9) openOptions();     /* send/get pet menus return to options */
        else if (scr == GUESS) scr = MAIN;
        else if (scr == LIST && (listCtx == 4 || listCtx == 5)) scr = STATS;   /* options live under STATS */
        else scr = MAIN;
    }

    /**
     * Dispatches a logical key to the active screen's handler; screens not listed here ignore
     * keys.
     */
    void press(int k) {
        switch (scr) {
            case MAIN: pressMain(k); break;
            case MSG: if (k == FIREK) closeMsg(); break;
            // OK on the code screen asks whether the pet arrived, because only a yes removes it
            // from this phone.
            case CODE: if (k == FIREK) openList(9, "DID IT ARRIVE?",
                new String[]{"NOT YET", "YES, " + name + " MOVED"}); break;
            case LIST:
                // The list cursor wraps around in both directions.
                if (k == UPK) listSel = (listSel + items.length - 1) % items.length;
                else if (k == DOWNK) listSel = (listSel + 1) % items.length;
                else if (k == FIREK) pickList();
                else if (k == LEFTK) { back(); }
                break;
            case STATS: if (k == FIREK) openOptions(); else scr = MAIN; break;
            case DEX:
                // Left and right wrap through all 17 entries; up and down move a row of six and
                // stay put if that would leave the grid, so 14 down stays 14.
                if (k == LEFTK) dexSel = (dexSel + NSP - 1) % NSP;
                else if (k == RIGHTK) dexSel = (dexSel + 1) % NSP;
                else if (k == UPK) dexSel = dexSel >= 6 ? dexSel - 6 : dexSel;
                else if (k == DOWNK) dexSel = dexSel + 6 < NSP ? dexSel + 6 : dexSel;
                else if (k == FIREK) scr = MAIN;
                break;
            case GUESS: pressGuess(k); break;
        }
    }

    void pressMain(int k) {
        if (anim != 0) return;
        // Left and right wrap through all eight icons; up and down jump between the two strips,
        // keeping the column.
        if (k == LEFTK) sel = (sel + 7) % 8;
        else if (k == RIGHTK) sel = (sel + 1) % 8;
        else if (k == UPK || k == DOWNK) sel = (sel + 4) % 8;
        else if (k == FIREK) action(sel);
    }

    /**
     * A one-line message with no picture.
     */
    void say(String s) { showMsg(new String[]{s}, -2); }

    /* ---- actions ---- */

    void action(int a) {
        // A dead pet allows only shop, dex and stats; any other icon offers a new egg.
        if (stage == 3 && a != 5 && a != 6 && a != 7) { openList(4, "NEW EGG?", new String[]{"NOT YET", "YES, NEW EGG"}); return; }
        if (stage == 0 && a != 5 && a != 6 && a != 7) { say("THE EGG IS STILL WARM..."); return; }
        // On a trip the five care actions refuse; shop, dex and stats still work.
        if (away && a < 5) { say(name + " IS ON A TRIP!"); return; }
        switch (a) {
            case 0:   /* feed */
                if (asleep) { say("SHH... " + name + " IS SLEEPING"); return; }
                openList(1, "FEED", new String[]{"MEAL", "SNACK  x" + snacks, "CAKE   x" + cakes, "APPLE  x" + apples});
                break;
            case 1:   /* play */
                if (asleep) { say("SHH... " + name + " IS SLEEPING"); return; }
                if (energy < 10000) { say(name + " IS TOO TIRED"); return; }
                openList(2, "PLAY", new String[]{"CATCH THE FRUIT", "LEFT OR RIGHT?", "JUMP THE BALLS", "GO ON ADVENTURE", "GARDEN"});
                break;
            case 2:   /* clean */
                if (poop == 0) { say("ALL CLEAN ALREADY!"); return; }
                anim = 3; sweep = 0;
                break;
            case 3:   /* light/lamp */
                // While asleep, the lamp only toggles the light, which changes the energy regain
                // rate in step.
                if (asleep) { lightOff = !lightOff; return; }
                // The pet is refused bed by day unless its energy is under 70000.
                if (energy >= 70000 && !(sodNow() >= 75600 || sodNow() < 25200)) { say(name + " IS NOT SLEEPY!"); return; }
                asleep = true; lightOff = true; save();
                break;
            case 4:   /* medicine */
                if (!sick) { say(name + " IS HEALTHY!"); return; }
                // Medicine cures either sickness, restores 30000 health and plays the pill
                // animation for 20 ticks.
                sick = false; sickType = 0; health = cap(health + 30000, MAX); anim = 4; animT = 20;
                save();
                break;
            case 5:   /* shop */
                openShop();
                break;
            case 6:   /* pet dex */
                scr = DEX;
                break;
            case 7:   /* stats */
                scr = STATS;
                break;
        }
    }

    /* options menu. sub choices return to it with their own number */
    void openOptions() {
        // Entry order here is what pickList's options branch relies on (0 vibration through 7
        // back).
        openList(5, "OPTIONS", new String[]{
            "VIBRATION: " + (vibOn ? "ON" : "OFF"),
            "NIGHT MODE: " + (nightMode ? "ON" : "OFF"),
            "AUTO-OPEN: " + (autoOpen ? "ON" : "OFF"),
            "SEND PET TO PHONE", "GET PET (CODE)", "RENAME PET", "NEW EGG", "BACK"});
    }
    void openCodeBox() {
        // Up to 48 characters, leaving room for separators between the 32 code symbols, which
        // readCode skips.
        codeBox = new TextBox("Pet code", "", 48, TextField.ANY);
        codeBox.addCommand(cOk);
        codeBox.addCommand(cCancel);
        codeBox.setCommandListener(this);
        app.display.setCurrent(codeBox);
    }

    void feed(int item) {   /* item 0 meal, 1 snack, 2 cake, 3 apple */
        // Starts the 24-tick eating animation on MAIN; the food's effects were already applied by
        // the caller.
        scr = MAIN; anim = 1; animT = 24; animItem = item; save();
    }

    /* ---- dialogs ---- */

    void showMsg(String[] lines, int spr) {
        // Only switches the screen; drawMsg paints the lines over the main screen until closeMsg.
        msg = lines; msgSpr = spr; scr = MSG;
    }
    void closeMsg() {
        scr = MAIN;
        // After the hatch message, opens a name box prefilled with the species name; commandAction
        // finishes the naming.
        if (msgThenName) { msgThenName = false; nameBox = new TextBox("Name your pet", SP[species], 9, TextField.ANY); nameBox.addCommand(cOk); nameBox.setCommandListener(this); app.display.setCurrent(nameBox); }
    }

    void startCatch() {
        // Resets the catch game to 300 ticks with the basket centred and all slots free.
        scr = CATCH; bx = LW / 2; held = 0; gT = 300; caught = 0; shake = 0; tx = -1;
        for (int i = 0; i < fk.length; i++) fk[i] = 0;
    }

    void tickCatch() {
        if (shake > 0) shake--;
        int speed = 5;
        if (held == LEFTK) bx -= speed;
        else if (held == RIGHTK) bx += speed;
        // A touch target pulls the basket at most 5 pixels per tick, the same speed as a held key.
        if (tx >= 0) { int d = tx - bx; if (d > speed) d = speed; if (d < -speed) d = -speed; bx += d; }
        if (bx < 14) bx = 14; if (bx > LW - 14) bx = LW - 14;
        /* fall speed ramps up as time runs */
        int fall = 2 + (300 - gT) / 90;
        for (int i = 0; i < fk.length; i++) {
            if (fk[i] == 0) continue;
            fy[i] += fall;
            // An object counts as caught while its y is 124 to 136 and it is within 16 pixels of
            // the basket's centre.
            if (fy[i] >= 124 && fy[i] <= 136 && fx[i] > bx - 16 && fx[i] < bx + 16) {
                if (fk[i] == 1) caught++;
                else { caught -= 3; if (caught < 0) caught = 0; shake = 6; vib(); }
                fk[i] = 0;
            } else if (fy[i] > LH - 14) fk[i] = 0;
        }
        // Spawns every 9 ticks in the first half and every 6 in the second, into the first free
        // slot only; if all 8 are in use nothing spawns.
        int every = gT > 150 ? 9 : 6;
        if (gT % every == 0) {
            for (int i = 0; i < fk.length; i++) {
                if (fk[i] == 0) {
                    // One object in five is a bomb.
                    fk[i] = rnd.nextInt(5) == 0 ? 2 : 1;
                    fx[i] = 10 + rnd.nextInt(LW - 20); fy[i] = 18;
                    break;
                }
            }
        }
        gT--;
        if (gT <= 0) endCatch();
    }

    void endCatch() {
        // Pays one coin per two catches and 1500 happy per catch; 13 caught gives 6 coins and
        // 19500 happy, and 10 or more counts as a win.
        int c = caught / 2;
        coins += c;
        happy = cap(happy + caught * 1500, MAX);
        if (caught >= 10) wins++;
        save();
        showMsg(new String[]{"TIME UP!", "CAUGHT: " + caught, "+" + c + " COINS",
            caught >= 10 ? "GREAT JOB!" : "TRY FOR 10+!"}, -1);
    }

    /* LEFT OR RIGHT? guess which way the pet looks, 5 rounds */
    void startGuess() {
        scr = GUESS;
        gRound = 0; gScore = 0;
        gPhase = 0; animT = 0;
    }

    /**
     * The look direction is drawn only after the guess, so each round is an even chance.
     */
    void pressGuess(int k) {
        if (gPhase == 0 && (k == LEFTK || k == RIGHTK)) {
            gGuess = k == LEFTK ? -1 : 1;
            gLook = rnd.nextInt(2) == 0 ? -1 : 1;
            if (gGuess == gLook) gScore++;
            // Shows the result for 12 ticks; tick then calls nextGuess.
            gPhase = 1; animT = 12;
        }
    }

    void nextGuess() {
        gRound++; gPhase = 0;
        // After five rounds, 3 or more correct wins 3 coins, a win and 30000 happy; otherwise 8000
        // happy.
        if (gRound >= 5) {
            boolean win = gScore >= 3;
            if (win) { coins += 3; wins++; happy = cap(happy + 30000, MAX); }
            else happy = cap(happy + 8000, MAX);
            save();
            showMsg(new String[]{"SCORE: " + gScore + " / 5", win ? "YOU WIN! +3 COINS" : "SO CLOSE!",
                win ? name + " IS HAPPY!" : "TRY AGAIN LATER"}, win ? species : -1);
        }
    }

    /* jump the bouncing balls. 3 lives, speed creeps up */
    void startJump() {
        scr = JUMP;
        // The ball starts just past the right edge, and the first crossing is at speed 3.
        jy = 0; jv = 0; bpos = LW + 10; bspd = 3; jumped = 0; jT = 0; jLives = 3;
    }

    /**
     * A jump can only start from the ground.
     */
    void jumpPress() { if (jy == 0) jv = 9; }

    void tickJump() {
        if (shake > 0) shake--;
        jT++;
        // From jv 9 the height goes 9, 17, 24 and so on up to 45, then back down, landing after 19
        // ticks; it stays at 12 or higher from the second tick through the seventeenth.
        if (jy > 0 || jv > 0) { jy += jv; jv--; if (jy <= 0) { jy = 0; jv = 0; } }
        bpos -= bspd;
        // A ball leaving the left side counts as cleared and respawns off the right; every fourth
        // clear adds 1 to its speed, up to 7.
        if (bpos < -10) {
            bpos = LW + 10 + rnd.nextInt(40);
            jumped++;
            if (jumped % 4 == 0 && bspd < 7) bspd++;
        }
        // The hit zone lines up with the pet drawn at x 34: a ball between 25 and 43 while the pet
        // is below 12 costs a life, and the ball is moved away without counting as cleared.
        if (bpos > 24 && bpos < 44 && jy < 12) {
            jLives--; shake = 6; vib(); bpos = LW + 30;
            if (jLives <= 0) endJump();
        }
    }

    void endJump() {
        // One coin per three cleared balls and 1500 happy each; 15 or more counts as a win.
        int c = jumped / 3;
        coins += c;
        happy = cap(happy + jumped * 1500, MAX);
        if (jumped >= 15) wins++;
        save();
        showMsg(new String[]{"GAME OVER!", "JUMPED: " + jumped, "+" + c + " COINS",
            jumped >= 15 ? "AMAZING!" : "TRY FOR 15+!"}, -1);
    }

    /* shop list: snacks, cake, hats, themes */
    void openShop() {
        // Rows 0 and 1 are snack and cake, rows 2 to 4 are hats 1 to 3 and rows 5 to 9 are themes
        // 0 to 4; pickList maps a row back with v - 1 and v - 5.
        String[] m = new String[5 + TH.length];
        int i = 0;
        m[i++] = "SNACK         2";
        m[i++] = "CAKE          5";
        for (int h = 1; h <= 3; h++) {
            String t = HATN[h];
            if ((hats & (1 << h)) == 0) m[i++] = pad(t, 14) + HATP[h];
            else m[i++] = pad(t, 14) + (hat == h ? "ON" : "WEAR");
        }
        for (int th = 0; th < TH.length; th++) {
            String t = "THEME " + TH[th];
            if ((themes & (1 << th)) == 0) m[i++] = pad(t, 14) + THP[th];
            else m[i++] = pad(t, 14) + (theme == th ? "ON" : "USE");
        }
        // openList resets the cursor, so the old row is restored after the rebuild to keep the
        // cursor on the item just bought.
        int keepSel = listSel;
        openList(3, "SHOP", m);
        if (keepSel < m.length) listSel = keepSel;
    }

    /**
     * Right-pads with spaces to n characters so prices line up in the bitmap font.
     */
    static String pad(String s, int n) {
        StringBuffer b = new StringBuffer(s);
        while (b.length() < n) b.append(' ');
        return b.toString();
    }

    /**
     * Deducts price only when enough coins are held; otherwise shows a message and returns false.
     */
    boolean pay(int price) {
        if (coins < price) { say("NOT ENOUGH COINS! PLAY GAMES"); return false; }
        coins -= price;
        return true;
    }

    /**
     * Opens a list with its cursor on the first row.
     */
    void openList(int ctx, String title, String[] m) {
        listCtx = ctx; listTitle = title; items = m; listSel = 0;
        scr = LIST;
    }

    /**
     * Acts on the chosen row of the open list according to listCtx. Several branches open another
     * list or message, which replaces the current screen.
     */
    void pickList() {
        int v = listSel;
        if (listCtx == 1) {
            if (v == 0) {
                // A meal is refused at 95000 hunger or more and plays the FULL animation instead.
                if (hunger >= 95000) { scr = MAIN; anim = 2; animT = 12; return; }
                // A meal gives 30000 hunger and 1 gram, and moves the next dropping half an hour
                // closer.
                hunger = cap(hunger + 30000, MAX); weight++; poopT += 1800; feed(0);
            } else if (v == 1) {
                if (snacks <= 0) { say("NO SNACKS. BUY IN SHOP!"); return; }
                // A snack counts one sweet; two cakes or four snacks (fewer once sugar wears off)
                // reach the sugar-crash check in step.
                snacks--; sweets++; happy = cap(happy + 25000, MAX); hunger = cap(hunger + 8000, MAX); weight += 2; feed(1);
            } else if (v == 3) {
                if (apples <= 0) { say("NO APPLES. TRY THE GARDEN!"); return; }
                apples--; hunger = cap(hunger + 20000, MAX); happy = cap(happy + 10000, MAX); health = cap(health + 5000, MAX); weight++; feed(3);
            } else {
                if (cakes <= 0) { say("NO CAKE. BUY IN SHOP!"); return; }
                cakes--; sweets += 2; happy = cap(happy + 45000, MAX); hunger = cap(hunger + 20000, MAX); weight += 3; feed(2);
            }
        } else if (listCtx == 2) {
            // Trips and the garden do not cost the 8000 energy that the three games below cost.
            if (v == 3) { openList(6, "ADVENTURE", new String[]{"SHORT TRIP    1H", "LONG TRIP     3H", "BIG QUEST     8H"}); return; }
            if (v == 4) { garden(); return; }
            // Each game costs 8000 energy and burns one gram, down to no less than 5.
            energy = cap(energy - 8000, MAX); if (weight > 5) weight--;
            if (v == 0) startCatch();
            else if (v == 1) startGuess();
            else startJump();
        } else if (listCtx == 3) {
            if (v == 0) { if (pay(2)) { snacks++; openShop(); } }
            else if (v == 1) { if (pay(5)) { cakes++; openShop(); } }
            else if (v <= 4) {
                int h = v - 1;
                if ((hats & (1 << h)) == 0) {
                    // Buying a hat also puts it on.
                    if (pay(HATP[h])) { hats |= 1 << h; hat = h; openShop(); }
                } else { hat = (hat == h) ? 0 : h; openShop(); }
            } else {
                int th = v - 5;
                if ((themes & (1 << th)) == 0) {
                    if (pay(THP[th])) { themes |= 1 << th; theme = th; openShop(); }
                } else { theme = th; openShop(); }
            }
            // Saves after every shop choice, including a failed purchase.
            save();
        } else if (listCtx == 4) {
            // Confirming a new egg goes to MAIN; declining returns to the grave on MAIN or
            // otherwise to STATS.
            if (v == 1) { newEgg(); save(); scr = MAIN; }
            else scr = stage == 3 ? MAIN : STATS;
        } else if (listCtx == 6) {   /* adventure length */
            if (sick) { say(name + " IS SICK. HEAL FIRST!"); return; }
            if (energy < 30000) { say(name + " IS TOO TIRED"); return; }
            int[] h = {1, 3, 8};
            // A trip clears the droppings and starts the countdown in seconds.
            away = true; advLen = h[v]; advLeft = advLen * 3600; poop = 0;
            save();
            showMsg(new String[]{"BYE BYE!", name + " WILL BE BACK", "IN " + advLen + (advLen == 1 ? " HOUR" : " HOURS")}, species);
        } else if (listCtx == 7) {   /* send pet */
            // The code is built when it is shown, from the pet as it is at that moment.
            if (v == 0) { codeStr = makeCode(); scr = CODE; }
            else openOptions();
        } else if (listCtx == 8) {   /* get pet */
            if (v == 1) openCodeBox();
            else openOptions();
        } else if (listCtx == 9) {   /* sent pet arrived on the other phone */
            if (v == 1) {
                // Once the pet has moved, this phone starts a new egg with no coins or food, so
                // moved goods are not kept in two places; dex, hats and themes stay.
                String old = name; newEgg(); coins = 0; snacks = 0; cakes = 0; apples = 0;
                save();
                showMsg(new String[]{"BYE BYE " + old + "!", "HAVE FUN ON", "THE OTHER PHONE"}, -1);
            } else scr = CODE;
        } else if (listCtx == 5) {   /* options */
            // Each toggle saves, reopens options and puts the cursor back on the toggled row.
            if (v == 0) { vibOn = !vibOn; save(); openOptions(); listSel = 0; }
            else if (v == 1) { nightMode = !nightMode; save(); openOptions(); listSel = 1; }
            else if (v == 2) { autoOpen = !autoOpen; save(); openOptions(); listSel = 2; }
            else if (v == 3) {   /* send pet */
                if (stage != 1 && stage != 2) { say("HATCH YOUR EGG FIRST!"); return; }
                if (away) { say(name + " IS ON A TRIP!"); return; }
                openList(7, "SEND " + name + "?", new String[]{"SHOW MOVING CODE", "CANCEL"});
            } else if (v == 4) {   /* get pet */
                // With a living pet present, a confirmation comes before the code box replaces it.
                if (stage == 1 || stage == 2) {
                    openList(8, "REPLACE " + name + "?", new String[]{"NO", "YES, GET OTHER PET"});
                } else openCodeBox();
            } else if (v == 5) {   /* rename */
                if (stage == 0 || stage == 3) { say("NO PET TO RENAME"); return; }
                renaming = true;
                // The rename box is prefilled with the current name and capped at 9 characters.
                nameBox = new TextBox("New name", name, 9, TextField.ANY);
                nameBox.addCommand(cOk);
                nameBox.setCommandListener(this);
                app.display.setCurrent(nameBox);
            } else if (v == 6) {   /* new egg */
                openList(4, "NEW EGG?", new String[]{"NO, KEEP " + (name.length() > 0 ? name : "PET"), "YES, START OVER"});
            } else scr = STATS;
        }
    }

    /* garden: 4 real hours for an apple, pick 2-4 and it starts over */
    void garden() {
        // The first use plants; while growing it shows the time left; once ripe it yields 2 to 4
        // apples and replants at once.
        if (gardenT < 0) { gardenT = 0; save(); showMsg(new String[]{"YOU PLANTED", "AN APPLE SEED!", "READY IN 4 HOURS"}, -1); }
        else if (gardenT < GROW) say("APPLES IN " + hm(GROW - gardenT));
        else {
            int n = 2 + rnd.nextInt(3);
            apples += n; gardenT = 0; save();
            showMsg(new String[]{"YOU PICKED " + n + " APPLES!", "NEW SEED PLANTED", "(FEED > APPLE)"}, -1);
        }
    }

    /**
     * Formats seconds as hours and minutes: 5400 gives "1H 30M", 600 gives "10M" and 59 gives
     * "<1M".
     */
    static String hm(int s) {
        if (s < 0) s = 0; int h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? h + "H " + m + "M" : m > 0 ? m + "M" : "<1M";
    }

    /* ---- drawing
     Everything is laid out in 128x160 logical coordinates and scaled to the
     phone's screen; sc is the scale times 256. */

    int[] P() { return PAL[theme]; }

    /**
     * Text colour for dark bars: the fixed dark fill in theme 2, the palette's light entry
     * otherwise.
     */
    int inv() {  /* text on a dark bar */
        return theme == 2 ? 0x121629 : PAL[theme][1];
    }

    /**
     * Fills a logical rectangle in device pixels, using the scale and offsets set by paint.
     */
    void R(int x, int y, int w, int h, int c) {
        /* quantize with the same integer math as the outer mapping so a shape
           that meets another at a text pixel boundary lands on the exact same
           real pixel instead of sometimes leaving a sliver showing through */
        int x0 = ox + x * sc / 256, y0 = oy + y * sc / 256;
        int x1 = ox + (x + w) * sc / 256, y1 = oy + (y + h) * sc / 256;
        // Empty rectangles draw nothing; a positive one that rounds to zero width or height still
        // gets one device pixel.
        if (w <= 0 || h <= 0) return;
        if (x1 <= x0) x1 = x0 + 1;
        if (y1 <= y0) y1 = y0 + 1;
        g.setColor(c);
        g.fillRect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Maps a picture character to a colour: 'w' light, '#' ink, '-' dark, 'r' red, 'y' gold, and
     * 'o' the caller's tag. Theme 4 swaps the colour characters for palette shades; any other
     * character gives -1.
     */
    int colOf(char ch, int tag) {
        int[] P = P();
        switch (ch) {
            case 'w': return P[1];
            case '#': return P[3];
            case '-': return P[2];
            case 'r': return theme == 4 ? P[3] : RED;
            case 'o': return theme == 4 ? P[2] : tag;
            case 'y': return theme == 4 ? P[1] : GOLD;
        }
        return -1;
    }

    /* draw a picture. flip mirrors it for the other direction. tag colours the 'o' parts */
    void spr(String[] p, int x, int y, int s, boolean flip, int tag) {
        // Draws a picture of equal-width rows at s logical pixels per character, skipping '.';
        // equal neighbours in a row become one rectangle.
        int w = p[0].length();
        for (int r = 0; r < p.length; r++) {
            String line = p[r];
            /* merge equal chars into one rect, big speedup on bitmap targets */
            int i = 0;
            while (i < w) {
                // When flipped, column i reads the mirrored character, so the output still runs
                // left to right.
                char ch0 = line.charAt(flip ? w - 1 - i : i);
                int j = i + 1;
                while (j < w && line.charAt(flip ? w - 1 - j : j) == ch0) j++;
                if (ch0 != '.') R(x + i * s, y + r * s, (j - i) * s, s, colOf(ch0, tag));
                i = j;
            }
        }
    }

    /**
     * Places a picture by its horizontal centre and its bottom edge, so pets of different sizes
     * stand on the same ground line.
     */
    void sprC(String[] p, int s, int cx, int by, boolean flip, int tag) {
        int w = p[0].length() * s;
        spr(p, cx - w / 2, by - p.length * s, s, flip, tag);
    }

    /* draw a picture in one flat colour (icons and ghosts) */
    void sprMono(String[] p, int x, int y, int s, int col) {
        // Fills every '#' with one colour and leaves all other characters empty; used for icons,
        // silhouettes and unseen dex entries.
        int w = p[0].length();
        for (int r = 0; r < p.length; r++) {
            String line = p[r];
            int i = 0;
            while (i < w) {  /* one rect per run of '#' */
                int j = i + 1;
                char ch0 = line.charAt(i);
                while (j < w && line.charAt(j) == ch0) j++;
                if (ch0 == '#') R(x + i * s, y + r * s, (j - i) * s, s, col);
                i = j;
            }
        }
    }

    /* ---- tiny bitmap text (3x5 font). Width per char = 4*s ----
     * FB holds 15 bits per glyph in FONT order: 5 rows of 3 bits, left to right.
     */
    static final String FONT =
        " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:!?-+/'()<>%,=*$";
    /**
     * Glyph bits, 15 characters per glyph in FONT order; text reads each glyph as five rows of
     * three, '1' meaning lit.
     */
    static final String FB =
        "000000000000000010101111101101110101110101110011100100100011110101101101110111100110100111111100110100100011100101101011101101111101101111010010010111001001001101010101101110101101100100100100111101111111101101110101101101101010101101101010110101110100100010101101110011110101110101101011100010001110111010010010010101101101101111101101101101010101101111111101101101010101101101101010010010111001010100111111101101101111010110010010111110001010100111110001010001110101101111001001111100110001110011100111101111111001010010010111101111101111111101111001110000000000000010000010000010000010010010000010110001010000010000000111000000000010111010000001001010100100010010000000000001010010010001100010010010100001010100010001100010001010100101001010100101000000000010100000111000111000000101010101000011110010011110";

    /**
     * Width in logical pixels: each character takes 4 * sc, minus the gap after the last one, so
     * "HI" at scale 1 is 7.
     */
    int tw(String s, int sc) { return s.length() * 4 * sc - sc; }   /* last glyph no trailing gap */

    /**
     * Draws text in the bitmap font at scale sc, top-left at (x, y), merging each row's lit bits
     * into runs.
     */
    void text(String s, int x, int y, int sc, int col) {
        for (int i = 0; i < s.length(); i++) {
            int gi = FONT.indexOf(s.charAt(i));
            // Characters missing from FONT and the space at index 0 draw nothing but still take
            // their position.
            if (gi <= 0) continue;
            int i0 = gi * 15;
            for (int r = 0; r < 5; r++) {
                int j = 0;
                while (j < 3) {
                    if (FB.charAt(i0 + r * 3 + j) != '1') { j++; continue; }
                    int k = j + 1;
                    while (k < 3 && FB.charAt(i0 + r * 3 + k) == '1') k++;
                    // Each run of lit bits in a glyph row becomes one rectangle.
                    R(x + i * 4 * sc + j * sc, y + r * sc, (k - j) * sc, sc, col);
                    j = k;
                }
            }
        }
    }

    /**
     * Centres text on cx using the width from tw.
     */
    void textC(String s, int cx, int y, int sc, int col) {
        text(s, cx - tw(s, sc) / 2, y, sc, col);
    }

    /* menu box with drop shadow: dark border, light fill */
    void box(int x, int y, int w, int h) {
        // Draws a box with a 2-pixel shadow offset down and right, an ink border and a light fill,
        // or a fixed dark fill in theme 2.
        int[] P = P();
        R(x + 2, y + 2, w, h, P[2]);
        R(x, y, w, h, P[3]);
        R(x + 1, y + 1, w - 2, h - 2, theme == 2 ? 0x121629 : P[1]);
    }

    /**
     * Draws a 5-pixel-high gauge; the fill is (w - 2) * v / MAX wide, so a 74-wide bar at 50000
     * fills 36 pixels.
     */
    void bar(int x, int y, int w, int v, int col) {
        int[] P = P();
        R(x, y, w, 5, P[3]);
        R(x + 1, y + 1, w - 2, 3, P[1]);
        int f = (w - 2) * v / MAX;
        if (f > 0) R(x + 1, y + 1, f, 3, col);
    }

    void hearts(int x, int y, int v) {   /* 4 hearts for a 0..MAX value */
        // Rounds up, so any nonzero value shows at least one heart: 1 gives 1, 25000 gives 1,
        // 25001 gives 2 and 0 gives none.
        int n = (v * 4 + MAX - 1) / MAX;
        for (int i = 0; i < 4; i++) {
            if (i < n) spr(Art.HEART, x + i * 9, y, 1, false, 0);
            else sprMono(Art.HEART0, x + i * 9, y, 1, P()[2]);
        }
    }

    /**
     * Coin icon, then the coin count starting 7 pixels to its right.
     */
    void coinTxt(int x, int y, int col) {
        spr(Art.COIN, x, y, 1, false, 0);
        text("" + coins, x + 7, y, 1, col);
    }

    /**
     * Computes the scale and offsets for this frame, fills the device with the ink colour, then
     * draws the active screen on the logical canvas. LIST and MSG are drawn on top of the main
     * scene.
     */
    protected void paint(Graphics gg) {
        g = gg;
        int w = getWidth(), h = getHeight();
        // The smaller axis ratio keeps the aspect: on 240x320, sx is 480 and sy 512, so sc is 480
        // (1.875x) with ox 0 and oy (320 - 300) / 2 = 10.
        int sx = w * 256 / LW, sy = h * 256 / LH;
        sc = sx < sy ? sx : sy;
        /* Only snap to exact 1x scale when it's already near-exact.
         * Other scales stay fractional so the picture fills the screen;
         * the integer-destination rect step above keeps neighbouring
         * shapes seamless. */
        if (sc >= 250 && sc < 256) sc = 256;
        // Centres the scaled canvas; any leftover margin shows the ink fill drawn next.
        ox = (w - LW * sc / 256) / 2;
        oy = (h - LH * sc / 256) / 2;
        int[] P = P(); g.setColor(P[3]); g.fillRect(0, 0, w, h);   /* bezel as screen face */

        // Screen shake moves only the horizontal offset, by 2 device pixels left or right on
        // alternating ticks.
        if (shake > 0) ox += shake % 2 == 0 ? 2 : -2;
        R(0, 0, LW, LH, P[0]);
        switch (scr) {
            case MAIN: drawMain(); break;
            case LIST: drawMain(); drawList(); break;
            case STATS: drawStats(); break;
            case DEX: drawDex(); break;
            case CATCH: drawCatch(); break;
            case GUESS: drawGuess(); break;
            case MSG: drawMain(); drawMsg(); break;
            case JUMP: drawJump(); break;
            case CODE: drawCode(); break;
        }
    }

    /* action strip icons: 8 slots in 2 rows, selected one inverts on the bar */
    void drawIcons() {
        int[] P = P();
        // The attention badge flashes, on for 4 ticks and off for 4.
        boolean attn = attention() && (frame / 4) % 2 == 0;
        for (int a = 0; a < 8; a++) {
            // Slots are 32 logical pixels wide, four per strip; the bottom strip begins 15 pixels
            // from the bottom.
            int x = (a % 4) * 32, y = a < 4 ? 0 : LH - 15;
            // The selection highlight shows only on MAIN, not on STATS, which draws the same
            // strips.
            boolean on = a == sel && scr == MAIN;
            if (on) R(x + 2, y + 1, 28, 13, P[3]);
            sprMono(Art.ICON[a], x + 11, y + 3, 1, on ? P[0] : P[3]);
        }
        R(0, 15, LW, 1, P[2]);
        R(0, LH - 16, LW, 1, P[2]);
        // Red badge in the top-right corner of the pet area while attention is flashing on.
        if (attn) { R(LW - 9, 18, 7, 9, RED); text("!", LW - 7, 20, 1, 0xFFFFFF); }
    }

    void drawMain() {
        int[] P = P();
        drawIcons();
        // The sleeping pet with the light off darkens the whole area between the strips and is
        // drawn as a silhouette.
        boolean dark = asleep && lightOff;
        if (dark) R(0, 16, LW, LH - 32, theme == 2 ? 0x0C0E1A : P[3]);
        int txt = dark ? P[2] : P[3];

        if (stage > 0) text(name, 3, 19, 1, txt);
        // The coin count is right-aligned and shifts left by 10 pixels to leave room for the
        // attention badge.
        coinTxt(LW - tw("" + coins, 1) - 13 - (attention() ? 10 : 0), 18, txt);
        R(6, LH - 29, LW - 12, 1, P[2]);   /* ground shadow */

        int s = 3;   /* main pet sprite scale */
        if (stage == 0) {
            // The egg wiggles one pixel left and right in a four-step cycle, doubled once eggT
            // passes 40 seconds.
            int shk = (frame / 3) % 4 == 0 ? 1 : (frame / 3) % 4 == 2 ? -1 : 0;
            if (eggT > 40) shk *= 2;   /* wiggles harder near hatching */
            sprC(Art.PET[0], s, LW / 2 + shk, LH - 29, false, ACC[0]);
            textC("HATCHING SOON...", LW / 2, 40, 1, txt);
            return;
        }
        if (stage == 3) {
            // A dead pet shows the grave picture with a small ghost drifting above and to the
            // right.
            sprC(Art.PET[19], s, LW / 2, LH - 29, false, ACC[19]);
            int drift = (frame / 4) % 4 == 1 ? 1 : (frame / 4) % 4 == 3 ? -1 : 0;
            sprC(Art.PET[18], 1, LW - 32, 30 + drift + 16, false, ACC[18]);
            textC("R.I.P. " + name, LW / 2, 46, 1, txt);
            textC("OK: NEW EGG", LW / 2, 56, 1, P[2]);
            return;
        }

        // The garden pot appears in the lower left from planting on.
        if (gardenT >= 0) drawPot(4, LH - 29);

        if (away) {   /* gone on a trip. the pet is not here */
            box(LW / 2 - 50, 50, 100, 36);
            textC(name + " IS ON", LW / 2, 56, 1, P[3]);
            textC("AN ADVENTURE!", LW / 2, 64, 1, P[3]);
            textC("BACK IN " + hm(advLeft), LW / 2, 75, 1, P[2]);
            /* a few walking feet */
            int wx = 40 + (frame / 3) % 48;
            R(wx, LH - 40, 2, 2, P[2]); R(wx + 6, LH - 42, 2, 2, P[2]);
            return;
        }

        /* pet */
        int by = !asleep && frame % 4 < 2 ? 1 : 0;
        int px = this.px;
        boolean fl = pdir < 0;
        // Eating places the pet left of centre to face the food; FULL shakes it by flipping every
        // two ticks; sleep centres it, unflipped and still.
        if (anim == 1) { px = LW / 2 - 12; fl = false; }
        if (anim == 2) { px = LW / 2; fl = (animT / 2) % 2 == 0; }
        if (asleep) { px = LW / 2; fl = false; by = 0; }

        String[] bod = Art.PET[species];
        // The dark silhouette is drawn from a fixed 24 pixels left of px rather than centred by
        // sprC.
        if (dark) sprMono(bod, px - 24, LH - 29 - bod.length * s, s, P[2]);
        else sprC(bod, s, px, LH - 29 + by, fl, ACC[species]);

        if (hat > 0 && !dark) {   /* worn props follow the bob */
            int top = 0;
            while (top < bod.length && bod[top].indexOf('#') < 0) top++;   /* find head */
            int hy = LH - 29 + by - bod.length * s + top * s;
            String[] hp = hat == 1 ? Art.PARTY : hat == 2 ? Art.CROWN : null;
            // Half the hat's width at scale 2 is its length in characters, so this centres it on px.
            if (hp != null) spr(hp, px - hp[0].length(), hy - hp.length * 2 + 2, 2, false, 0);
            else spr(Art.SHADES, px - 11, hy + 6 * s, 2, false, 0);
        }

        if (asleep) {   /* little zzz rising over the pet */
            // The Z marks cycle through three heights every 5 ticks; the larger second Z shows in
            // the last two phases.
            int ph = (frame / 5) % 3;
            text("Z", 82, 80 - ph * 3, 1, dark ? P[1] : P[3]);
            if (ph > 0) text("Z", 88, 72 - ph * 3, 2, dark ? P[1] : P[3]);
            if (!lightOff) textC("TURN OFF THE LIGHT", LW / 2, 40, 1, P[3]);
        }

        /* poop dropped around the yard */
        for (int i = 0; i < poop; i++) {
            // Droppings alternate sides: 0 at x 98, 1 at 20, 2 at 110, 3 at 32.
            int x = i % 2 == 0 ? LW - 30 + (i / 2) * 12 : 20 + (i / 2) * 12;
            // A dropping disappears as soon as the broom passes its x, though poop itself is
            // cleared only when the sweep ends.
            if (anim == 3 && sweep > x) continue;
            spr(Art.POOP, x, LH - 36, 1, false, 0);
            // Stink lines blink every third tick.
            if ((frame / 3) % 2 == 0) { R(x + 2, LH - 41, 1, 3, P[2]); R(x + 5, LH - 42, 1, 3, P[2]); }
        }
        if (anim == 3) {   /* broom sweeping */
            R(sweep, 40, 3, LH - 68, P[1]);
            R(sweep - 3, 40, 2, LH - 68, P[2]);
        }

        if (sick && !dark) {   /* icon above head */
            box(px + 14, 70, 15, 13);
            R(px + 20, 72, 3, 9, RED); R(px + 17, 75, 9, 3, RED);
        }
        if (anim == 1) {
            // animItem 0 meal, 1 snack, 3 apple, anything else cake, matching feed's numbering.
            String[] food = animItem == 0 ? Art.MEAL : animItem == 1 ? Art.SNACK : animItem == 3 ? Art.FRUIT : Art.CAKE;
            // Bites grow from 0 to 3 as animT counts from 24 to 0: 23 to 16 gives 1, 15 to 8 gives
            // 2, 7 to 0 gives 3; each bite is covered with background.
            int bite = 3 - animT / 8;
            spr(food, LW / 2 + 14, LH - 29 - food.length * 2, 2, false, 0);
            for (int i = 0; i < bite; i++)   /* nibble */
                R(LW / 2 + 14 + food[0].length() * 2 - (i + 1) * 5, LH - 29 - food.length * 2 - 1, 6, food.length * 2 + 1, P[0]);
        }
        if (anim == 2) {
            box(px + 12, 64, 33, 11);
            text("FULL!", px + 15, 67, 1, P[3]);
        }
        // The pill rises one pixel per tick as animT counts down from 20.
        if (anim == 4) spr(Art.PILL, px + 18, 96 - (20 - animT), 2, false, 0);

        /* little speech bubble when thers something to say */
        if (bubT > 0 && bub != null && anim == 0) {
            int bw = tw(bub, 1) + 6;
            int bubX = px + 10;
            // The bubble moves to the pet's left when it would overflow the right edge.
            if (bubX + bw > LW - 2) bubX = px - 10 - bw;
            box(bubX, 62, bw, 11);
            text(bub, bubX + 3, 65, 1, P[3]);
        }

        // A happy pet above 80000 shows a heart for 10 ticks out of every 60.
        if (!asleep && anim == 0 && happy > 80000 && (frame / 10) % 6 == 0)
            spr(Art.HEART, px + 14, 76, 1, false, 0);
    }

    void drawPot(int x, int y) {
        int[] P = P();
        // Growth step 0 at planting, 1 after an hour, 2 after two, 3 after three and 4 when ripe,
        // when apples are drawn.
        int grown = gardenT * 4 / GROW;   /* 0,1,2,3+=fruit */
        R(x, y - 7, 12, 7, 0xA0522D);
        R(x - 1, y - 8, 14, 2, 0x8B4513);
        int leaf = theme == 4 ? P[3] : 0x3C9A3C;
        if (grown >= 1) { R(x + 5, y - 12, 2, 4, leaf); R(x + 2, y - 12, 3, 2, leaf); R(x + 7, y - 13, 3, 2, leaf); }
        if (grown >= 2) { R(x + 5, y - 18, 2, 6, leaf); R(x + 1, y - 17, 4, 3, leaf); R(x + 7, y - 19, 4, 3, leaf); }
        if (grown >= 4) { R(x + 1, y - 22, 3, 3, RED); R(x + 8, y - 21, 3, 3, RED); R(x + 4, y - 25, 3, 3, RED); }
        else if (grown == 3) R(x + 2, y - 22, 8, 4, leaf);
    }

    void drawList() {
        int[] P = P();
        // Height covers the title bar and one 12-pixel row per item.
        int h = 20 + 12 + items.length * 12;
        box(4, 18, LW - 8, h);
        R(5, 19, LW - 10, 10, P[3]);
        text(listTitle, 9, 21, 1, inv());
        // Coins are shown in the shop and feed titles.
        if (listCtx == 3 || listCtx == 1) coinTxt(LW - 14 - tw("" + coins, 1), 21, inv());
        for (int i = 0; i < items.length; i++) {
            int y = 32 + i * 12;
            if (i == listSel) R(7, y - 2, LW - 14, 10, P[2]);   /* cursor rect, text stays dark */
            text(items[i], 10, y, 1, P[3]);
            // A coin icon marks price rows, whose text ends in 0, 2 or 5; owned rows end in ON,
            // WEAR or USE.
            if (listCtx == 3 && (items[i].endsWith("0") || items[i].endsWith("2") || items[i].endsWith("5")))
                spr(Art.COIN, LW - 15, y, 1, false, 0);
        }
    }

    void drawStats() {
        int[] P = P();
        drawIcons();
        int y = 20;
        textC(stage == 0 ? "EGG" : name, LW / 2, y, 2, P[3]);
        y += 13;
        // Adults show whole days left before OLD, never below zero.
        if (stage == 2) text("LIFE " + ((OLD - age) / 86400 < 0 ? 0 : (OLD - age) / 86400) + "D", LW - 30, 20, 1, P[2]);
        textC(stage == 0 ? "NOT HATCHED YET" : SP[species] + (stage == 1 ? "  (BABY)" : "  (ADULT)"), LW / 2, y, 1, P[2]);
        y += 10;
        int ad = age / 86400;
        int ah = (age % 86400) / 3600;
        text("AGE " + ad + "D " + ah + "H", 6, y, 1, P[3]);
        text("WEIGHT " + weight + "G", 66, y, 1, P[3]);
        y += 10;
        text("HUNGER", 6, y + 1, 1, P[3]); hearts(48, y, hunger); y += 10;
        text("HAPPY", 6, y + 1, 1, P[3]); hearts(48, y, happy); y += 11;
        text("ENERGY", 6, y, 1, P[3]); bar(48, y, LW - 54, energy, 0x46A0E6); y += 9;
        text("HEALTH", 6, y, 1, P[3]); bar(48, y, LW - 54, health, sick ? RED : 0x50B450); y += 10;
        coinTxt(6, y, P[3]);
        text("WINS " + wins, 48, y, 1, P[3]);
        text("OOPS " + careMist, 90, y, 1, P[3]);
        y += 10;
        if (stage == 3) textC("RESTING IN PEACE", LW / 2, y, 1, P[2]);
        else if (away) textC("ON A TRIP: " + hm(advLeft), LW / 2, y, 1, P[2]);
        else if (sick) textC(sickType == 2 ? "TUMMY ACHE! MEDICINE" : "SICK! USE MEDICINE", LW / 2, y, 1, RED);
        else if (stage == 1) { int t = (86400 - age) / 3600; textC("EVOLVES IN ~" + (t < 1 ? 1 : t) + "H", LW / 2, y, 1, P[2]); }
        if (graves > 0 && !sick) { y += 9; textC("PETS IN HEAVEN: " + graves, LW / 2, y, 1, P[2]); }
        if (gardenT >= 0) textC(gardenT >= GROW ? "GARDEN: APPLES READY!" : "GARDEN: " + hm(GROW - gardenT), LW / 2, LH - 33, 1, P[2]);
        textC("OK: OPTIONS", LW / 2, LH - 24, 1, P[2]);
    }

    void drawDex() {
        int[] P = P();
        // Counts seen species from bit 1 to bit 17.
        int count = 0; for (int i = 1; i <= NSP; i++) if ((dex & (1 << i)) != 0) count++;
        textC("PET DEX  " + count + "/" + NSP, LW / 2, 4, 1, P[3]);
        R(0, 12, LW, 1, P[2]);
        for (int i = 0; i < NSP; i++) {
            int sp = i + 1;
            int col = i % 6, row = i / 6;
            // Grid cell for dex index i: six per row, 21 wide and 24 high, starting at y 20.
            int x = col * 21 + 1, y = 20 + row * 24;
            if (i == dexSel) R(x, y - 2, 20, 22, P[2]);
            // Seen species draw in colour; unseen ones as an ink silhouette.
            if ((dex & (1 << sp)) != 0)
                spr(Art.PET[sp], x + 2, y + 2, 1, false, ACC[sp]);
            else
                sprMono(Art.PET[sp], x + 2, y + 2, 1, P[3]);
        }
        /* detail card for the highlighted species */
        int sp = dexSel + 1;
        boolean seen = (dex & (1 << sp)) != 0;
        box(4, LH - 60, LW - 8, 52);
        if (seen) sprC(Art.PET[sp], 2, 24, LH - 16, false, ACC[sp]);
        else sprMono(Art.PET[sp], 8, LH - 48, 2, P[3]);
        text(seen ? SP[sp] : "???", 46, LH - 52, 1, P[3]);
        String l2, l3 = "";
        if (sp <= 5) { l2 = "BABY"; l3 = "HATCHES FROM EGG"; }
        else if (sp == 16) { l2 = "SECRET!"; l3 = seen ? "PERFECT CARE" : "0-1 OOPS+8 WINS"; }
        else if (sp == 17) { l2 = "SECRET!"; l3 = seen ? "TOO MANY SNACKS" : "VERY HEAVY..."; }
        else { l2 = sp % 2 == 0 ? "GOOD CARE" : "LOTS OF OOPS"; l3 = "FROM " + SP[(sp - 4) / 2]; }
        text(l2, 46, LH - 42, 1, P[2]); text(l3, 46, LH - 32, 1, P[2]);
    }

    void drawCode() {
        int[] P = P();
        textC("MOVING CODE", LW / 2, 4, 1, P[3]);
        textC("FOR " + name, LW / 2, 12, 1, P[2]);
        box(4, 22, LW - 8, 92);
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 2; c++) {
                int i = r * 2 + c;
                // Eight groups of four characters in a 4 by 2 grid, covering all 32 code symbols.
                text(codeStr.substring(i * 4, i * 4 + 4), 14 + c * 56, 30 + r * 21, 2, P[3]);
            }
        for (int r = 0; r < 3; r++) R(10, 47 + r * 21, LW - 20, 1, P[2]);
        textC("ON THE OTHER PHONE:", LW / 2, 120, 1, P[3]);
        textC("STATS > OK > GET PET", LW / 2, 129, 1, P[3]);
        textC("OK: DONE   BACK: CANCEL", LW / 2, LH - 14, 1, P[2]);
    }

    void drawJump() {
        int[] P = P();
        R(0, 0, LW, 15, P[3]);
        text("JUMPS " + jumped, 4, 5, 1, inv());
        for (int i = 0; i < 3; i++) if (i < jLives) spr(Art.HEART, LW - 30 + i * 9, 4, 1, false, 0);
        R(0, LH - 39, LW, 1, P[3]);
        /* ground */
        R(0, LH - 38, LW, 24, P[2]);
        // Species outside 1..17 fall back to picture 1, while the tag colour still uses
        // ACC[species].
        sprC(Art.PET[species > 0 && species < 18 ? species : 1], 2, 34, LH - 39 - jy, false, ACC[species]);
        int wob = (jT / 2) % 2 == 0 ? 0 : 3;
        // The ball is 12 wide centred on bpos at a fixed height; only its highlight wobbles.
        R(bpos - 6, LH - 50, 12, 11, P[3]);
        R(bpos - 5, LH - 49, 10, 9, RED);
        R(bpos - 3 + wob, LH - 48, 3, 3, 0xFFFFFF);
        textC("PRESS ANY KEY / TAP", LW / 2, 30, 1, P[3]);
        textC("TO JUMP!", LW / 2, 40, 1, P[3]);
    }

    void drawCatch() {
        int[] P = P();
        R(0, 0, LW, 15, P[3]);
        text("CAUGHT " + caught, 4, 5, 1, inv());
        // Remaining time in whole seconds: 300 ticks show 30.
        String tm = "TIME " + (gT / 10);
        text(tm, LW - tw(tm, 1) - 4, 5, 1, inv());
        /* ground line and falling things */
        R(0, LH - 22, LW, 1, P[2]);
        for (int i = 0; i < fk.length; i++) {
            if (fk[i] == 0) continue;
            spr(fk[i] == 1 ? Art.FRUIT : Art.BOMB, fx[i] - 7, fy[i] - 7, 2, false, 0);
        }
        // The pet is drawn at scale 1 above the basket; species 0 falls back to picture 1.
        sprC(Art.PET[species > 0 ? species : 1], 1, bx, LH - 34, false, ACC[species]);
        spr(Art.BASKET, bx - 13, LH - 34, 2, false, 0);
        textC("4/6 OR DRAG TO MOVE", LW / 2, LH - 14, 1, P[2]);
    }

    void drawGuess() {
        int[] P = P();
        textC("LEFT OR RIGHT?", LW / 2, 20, 1, P[3]);
        textC("ROUND " + (gRound + 1 > 5 ? 5 : gRound + 1) + "/5   SCORE " + gScore, LW / 2, 30, 1, P[2]);
        /* pet faces the look direction, or turns back and forth while waiting */
        boolean faceL = gPhase == 1 ? gLook < 0 : frame / 6 % 2 == 0;
        sprC(Art.PET[species], 3, LW / 2, LH - 42, faceL, ACC[species]);
        if (gPhase == 1) {
            boolean ok = gGuess == gLook;
            box(LW / 2 - 30, 48, 60, 13);
            textC(ok ? "YES! +1" : "NOPE!", LW / 2, 52, 1, ok ? 0x2E8B3C : RED);
        }
        R(6, LH - 42, LW - 12, 1, P[2]);
        text("< 4", 8, LH - 34, 2, P[3]);
        text("6 >", LW - 8 - tw("6 >", 2), LH - 34, 2, P[3]);
    }

    void drawMsg() {
        int[] P = P();
        int n = msg.length;
        // Height fits the lines at 9 pixels each plus 40 for a picture when msgSpr is 0 or more;
        // the box is centred vertically.
        int h = 14 + n * 9 + (msgSpr >= 0 ? 40 : 0);
        int y = (LH - h) / 2;
        box(8, y, LW - 16, h);
        int ty = y + 7;
        if (msgSpr >= 0) {
            sprC(Art.PET[msgSpr], 2, LW / 2, y + 40, false, ACC[msgSpr]);
            ty += 40;
        }
        for (int i = 0; i < n; i++) textC(msg[i], LW / 2, ty + i * 9, 1, P[3]);
    }
}

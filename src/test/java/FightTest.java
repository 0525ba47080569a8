/*
 * The tests share one emulated MIDlet and drive it with key presses and reflective field writes;
 * each of the five ends back at screen 12 for the next. The helpers build on each other: fight
 * gets from the menu to screen 90, play waits past the intro until play begins, endRound forces a
 * round's result, and stand, press and place put a fighter in a known state between checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The exhibition, the tournament and the pause, then the rules of the fight, through BattleCanvas
 * and Fighter in the MIDlet running in MicroEmulator.
 */
public class FightTest {

    /**
     * Reads an int or any other boxed number field as an int.
     */
    static int num(Object target, String field) {
        return ((Number) Emulator.get(target, field)).intValue();
    }

    /** From the main menu, picks the menu item and the character, and waits for the fight. */
    static Object fight(int item, int character) {
        Object s = MenuTest.select(item);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(70);
        // The character keys are sent only once selectSlide is back at 0; one RIGHT press gives
        // playerChar 2 in exhibitionRunsFromSelectToTheMenu.
        Emulator.waitFor("the slide", () -> num(s, "selectSlide") == 0, 10000);
        for (int i = 0; i < character; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(90);
        return s;
    }

    /** Waits for play, skipping a story intro. */
    static void play(Object s) {
        Emulator.waitFor("play", () -> {
            // Frames 11 to 59 are jumped to 60; play counts as begun past frame 110 while
            // roundOver is false.
            if (num(s, "frame") > 10 && num(s, "frame") < 60) {
                Emulator.set(s, "frame", 60);
            }
            return num(s, "frame") > 110 && !(Boolean) Emulator.get(s, "roundOver");
        }, 30000);
    }

    /** Ends the next round with the given health, on time when time is 0, and returns its score. */
    static int[] endRound(Object s, int time, int mine, int theirs) {
        play(s);
        Object p = Emulator.get(s, "player"), e = Emulator.get(s, "enemy");
        // Paused, the game holds still, so all the fields below are in place before it steps
        // again.
        Emulator.set(s, "paused", true);
        Emulator.pause(200);
        // The clock steps on the next tick, or only in 11 ticks; the opponent is kept away
        Emulator.set(s, "frame", time == 0 ? 1211 : 1201);
        Emulator.set(s, "timeLeft", time == 0 ? 1 : time);
        // x 0 and 116 leave the two 60-wide frames 56 pixels apart, and clearing the opponent's
        // special and fireball keeps a late hit from changing the health set here.
        Emulator.set(p, "x", 0);
        Emulator.set(p, "health", mine);
        Emulator.set(e, "x", 116);
        Emulator.set(e, "health", theirs);
        Emulator.set(e, "specialActive", 0);
        ((int[]) Emulator.get(e, "projectile"))[0] = 0;
        Emulator.set(s, "paused", false);
        Emulator.waitFor("the round end", () -> num(s, "roundEndTimer") > 0, 10000);
        // Copied, so that the next round writing roundScore does not change the returned array.
        int[] score = Arrays.copyOf((int[]) Emulator.get(s, "roundScore"), 3);
        Emulator.set(s, "roundEndTimer", 75);
        return score;
    }

    /** Waits until the player stands on the ground. */
    static Object stand(Object s) {
        Object p = Emulator.get(s, "player");
        // State 6 with y back at 106 means the fighter stands and no jump is under way.
        Emulator.waitFor("standing", () -> num(p, "state") == 6 && num(p, "y") == 106, 10000);
        return p;
    }

    static void press(Object s, int key, int state) {
        Object p = stand(s);
        // Each move starts from standing, with the opponent at x 116 and 35 energy, the amount the
        // special spends in hitsLandOncePerStrikeAndCostEnergy; the state is checked right after
        // the key's 150 ms pause.
        Emulator.set(Emulator.get(s, "enemy"), "x", 116);
        Emulator.set(p, "energy", 35);
        Emulator.press(key);
        assertEquals("key " + (char) key, state, num(p, "state"));
    }

    @Test
    public void exhibitionRunsFromSelectToTheMenu() {
        Object s = fight(0, 1);
        assertEquals(2, num(s, "playerChar"));
        assertNotEquals(2, num(s, "enemyChar"));
        Emulator.waitFor("the intro", () -> num(s, "frame") > 15 && num(s, "frame") < 55, 10000);
        Emulator.waitFor("the banners", () -> num(s, "frame") > 70, 10000);
        play(s);
        Object p = Emulator.get(s, "player");
        assertEquals(70, num(p, "health"));
        assertEquals(70, num(Emulator.get(s, "enemy"), "health"));

        // Every key of the key config
        int x = num(p, "x");
        // RIGHT walks 8 pixels on, and '4' walks back to the start.
        Emulator.press(Emulator.RIGHT);
        assertEquals(x + 8, num(p, "x"));
        stand(s);
        Emulator.press('4');
        assertEquals(x, num(p, "x"));
        // By Fighter's state table: '2' evades (2), '5' and FIRE punch (0), '1' and '3' jump (9),
        // '8' throws the fireball (13) and '0' starts the special (7).
        int[][] moves = {{'2', 2}, {'5', 0}, {Emulator.FIRE, 0}, {'1', 9}, {'3', 9}, {'8', 13}, {'0', 7}};
        for (int[] move : moves) {
            press(s, move[0], move[1]);
        }
        press(s, '3', 9);
        // '5' in the air after the '3' jump gives the jump attack, state 10.
        Emulator.press('5');
        assertEquals(10, num(p, "state"));
        stand(s);
        // setState 3 puts the player in the hit state, costing 5 health that endRound overwrites
        // later; from there '9' gives the counter attack, state 12.
        Emulator.call(p, "setState", 3);
        Emulator.press('9');
        assertEquals(12, num(p, "state"));
        assertTrue(num(s, "timeLeft") < 99);

        // 50 seconds and 40 health score 500 and 800, with 0 as the third score; after a second
        // round with the opponent at 0 health, screen 12 comes back.
        assertArrayEquals(new int[]{500, 800, 0}, endRound(s, 50, 40, 0));
        endRound(s, 90, 70, 0);
        Emulator.waitScreen(12);
    }

    @Test
    public void tournamentMeetsTheOthersInTurnAndCarriesTheScore() {
        Object s = fight(1, 2);
        List<Integer> met = new ArrayList<>();
        // Each stage takes two won rounds of 2000 + 2450 + 1000 = 5450, so totalScore grows by
        // 10900 a stage: 10900, 21800, 32700, then 43600.
        for (int stage = 1; stage <= 4; stage++) {
            play(s);
            assertEquals(stage, num(s, "stage"));
            met.add(num(s, "enemyChar"));
            endRound(s, 80, 70, 0);
            endRound(s, 80, 70, 0);
            assertEquals(2 * 5450 * stage, num(s, "totalScore"));
        }
        // The opponents come in rising order of character and leave out 3.
        assertEquals(Arrays.asList(1, 2, 4, 5), met);
        Emulator.waitScreen(50);
        // The 43600 of four stages waits as pendingScore on screen 50; SOFT_RIGHT then leads back
        // to screen 12.
        assertEquals(43600, num(Emulator.get(s, "scoreService"), "pendingScore"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    @Test
    public void pauseShowsThePauseScreenResumesAndLeaves() {
        Object s = fight(0, 0);
        play(s);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, num(s, "pauseState"));
        Emulator.waitFor("the pause screen", () -> num(s, "pauseFade") >= 8, 5000);
        int frame = num(s, "frame");
        // frame holding still over 300 ms shows that the fight is stopped.
        Emulator.pause(300);
        assertEquals(frame, num(s, "frame"));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("resume", () -> !(Boolean) Emulator.get(s, "paused"), 5000);
        assertEquals(0, num(s, "pauseState"));

        // The phone hiding the game pauses it; shown again, the fight goes on and takes keys
        Object display = Emulator.get(Emulator.midlet, "display");
        // s itself goes back to setCurrent, as the session is the game's own Displayable.
        Emulator.call(display, "setCurrent", new Form("Call"));
        Emulator.waitFor("the pause", () -> (Boolean) Emulator.get(s, "paused"), 5000);
        Emulator.call(display, "setCurrent", s);
        Emulator.waitFor("resume", () -> !(Boolean) Emulator.get(s, "paused"), 15000);
        // '2' still giving state 2 shows the fight takes keys after resuming; SOFT_LEFT then
        // SOFT_RIGHT pause and leave for screen 12.
        press(s, '2', 2);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    static void place(Object f, int x, int energy) {
        // setState 6 clears any attack box and special effect left from the last check, and the
        // 200 ms pause lets the game run on the new values.
        Emulator.call(f, "setState", 6);
        Emulator.set(f, "x", x);
        Emulator.set(f, "health", 70);
        Emulator.set(f, "energy", energy);
        Emulator.set(f, "hitCooldown", 0);
        Emulator.pause(200);
    }

    @Test
    public void hitsLandOncePerStrikeAndCostEnergy() {
        Object s = fight(0, 0);
        play(s);
        Object p = Emulator.get(s, "player"), e = Emulator.get(s, "enemy");
        // Before frame 110 the computer opponent does nothing
        Emulator.set(s, "frame", 1);

        // A punch: 5 once, one energy to the striker
        place(p, 40, 0);
        // Facing right, the punch box spans x 78 to 98 and the opponent's body box 88 to 112, so
        // they overlap.
        place(e, 70, 0);
        Emulator.call(p, "setState", 0);
        stand(s);
        assertEquals(65, num(e, "health"));
        assertEquals(1, num(p, "energy"));

        // A fireball costs 11 and takes 5 and 10 once, though it overlaps for several ticks
        place(p, 40, 20);
        place(e, 70, 0);
        // The fireball starts at 40 + 42 = 82 with its right end at 98, inside the body box from
        // 88 to 112.
        Emulator.call(p, "setState", 13);
        assertEquals(9, num(p, "energy"));
        Emulator.waitFor("the fireball to end", () -> num(p, "state") == 6
                && ((int[]) Emulator.get(p, "projectile"))[0] == 0, 5000);
        // The extra 300 ms leaves time for a second landing to show, which 55 rules out.
        Emulator.pause(300);
        assertEquals(55, num(e, "health"));

        // The special uses all 35, takes 5 and 7, flashes and shakes the stage back to rest
        place(p, 40, 35);
        place(e, 70, 0);
        // specialDistance 48 makes steps of 48 / 4 = 12; the effect appears at 40 + 10 = 50,
        // spanning 50 to 90, already over the body box from 88.
        Emulator.set(s, "specialDistance", 48);
        Emulator.call(p, "setState", 7);
        assertEquals(0, num(p, "energy"));
        Emulator.waitFor("the special", () -> num(e, "health") == 58, 5000);
        assertTrue((Boolean) Emulator.get(s, "flashRed") || num(s, "shakeY") != 0);
        Emulator.waitFor("the shake to end", () -> num(s, "shakeX") == 0 && num(s, "shakeY") == 0, 3000);
        stand(s);
        // Health still at 58 once the effect and the shake are over shows that the special landed
        // once.
        assertEquals(58, num(e, "health"));

        // SOFT_LEFT pauses, and SOFT_RIGHT leaves the fight for screen 12.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    @Test
    public void roundsEndOnKoOrTimeAndScoreByBands() {
        Object s = fight(0, 3);
        // A win with 80 seconds and the full 70 health gives 2000, 2450 and 1000, 5450 in all.
        assertArrayEquals(new int[]{2000, 2450, 1000}, endRound(s, 80, 70, 0));
        // time 0 lets the clock run out with the player behind, 30 health to 40: nothing scores
        // and losses becomes 1.
        assertArrayEquals(new int[]{0, 0, 0}, endRound(s, 0, 30, 40));
        assertEquals(1, num(s, "losses"));
        // 72 seconds and 50 health give 1296 and 1400; the third score is 0, as it was with 40
        // health, while 70 health gave 1000.
        assertArrayEquals(new int[]{1296, 1400, 0}, endRound(s, 72, 50, 0));
        // The lost round adds nothing, so the total is the two won rounds: 5450 + 1296 + 1400.
        assertEquals(5450 + 2696, num(s, "totalScore"));
        // After these three rounds the exhibition ends at screen 12.
        Emulator.waitScreen(12);
    }
}

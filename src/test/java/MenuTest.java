/*
 * Drives the MIDlet through MicroEmulator with key presses and checks its state by reading fields
 * of the midlet and its session through Emulator.get. All tests share one running MIDlet, so each
 * starts from whatever the previous test left, and NAME_ASCENDING order keeps that sequence fixed.
 * The z_ test ends the MIDlet and so runs last. select is also used by ScoreTest to reach menu
 * items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu, sound, help, about and exit, and a resume after a pause, through the
 * MIDlet running in MicroEmulator. Exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /** Moves the menu button to item index, one key at a time, and waits for each move to settle. */
    static Object select(int index) {
        // Only steps forward with RIGHT. With eight wrapping items, any index from 0 to 7 is
        // reached within seven presses, but the loop ends only on a match, so index must be in
        // that range.
        Object session = Emulator.menu();
        while (((Number) Emulator.get(session, "menuIndex")).intValue() != index) {
            Emulator.press(Emulator.RIGHT);
            // Waiting for screen 12 after each press lets the move finish before menuIndex is read
            // again.
            Emulator.waitScreen(12);
        }
        return session;
    }

    @Test
    public void a_startShowsSplashThenPressAnyKeyWithMusic() {
        Object session = Emulator.start();
        assertEquals(11, Emulator.screen());
        assertEquals(100, Emulator.get(Emulator.get(Emulator.midlet, "splashCanvas"), "progress"));
        byte[] anim = (byte[]) Emulator.get(session, "animData");
        int[] offsets = (int[]) Emulator.get(session, "animOffsets");
        // A PNG file starts with one byte and then the letters PNG, so three bytes read at
        // offsets[0]+5 check that a PNG image begins 4 bytes after the first offset.
        assertEquals("PNG", new String(anim, offsets[0] + 5, 3));
        Object music = Emulator.get(session, "msound");
        // getName is compared without a package, so the player class must sit in the default
        // package.
        assertEquals("MediaSoundPlayer", music.getClass().getName());
        assertTrue(((Boolean) Emulator.get(music, "enabled")));
    }

    @Test
    public void b_menuStepsThroughEightItemsAndWraps() {
        Object session = Emulator.menu();
        assertEquals(0, ((Number) Emulator.get(session, "menuIndex")).intValue());
        String[] items = (String[]) Emulator.get(session, "menuItems");
        assertEquals(8, items.length);
        // The keys start from 0 and trace both wraps: LEFT 0 to 7, then 2, UP and 4 step back to
        // 6, 5 and 4; RIGHT, 8 and DOWN step forward to 5, 6 and 7; and 6 wraps 7 to 0.
        int[][] keys = {{Emulator.LEFT, 7}, {'2', 6}, {Emulator.UP, 5}, {'4', 4},
                {Emulator.RIGHT, 5}, {'8', 6}, {Emulator.DOWN, 7}, {'6', 0}};
        for (int[] key : keys) {
            Emulator.press(key[0]);
            Emulator.waitScreen(12);
            assertEquals(key[1], ((Number) Emulator.get(session, "menuIndex")).intValue());
        }
        // A key that neither moves nor selects does nothing.
        Emulator.press('9');
        // There is no waitScreen here: '9' must leave the screen at 12 and the index at 0, where
        // '6' left it.
        assertEquals(12, Emulator.screen());
        assertEquals(0, ((Number) Emulator.get(session, "menuIndex")).intValue());
    }

    @Test
    public void c_soundTogglesLabelAndMusic() {
        // Item 3 toggles the sound. FIRE turns it off and clears the player field, and '5' turns
        // it back on like FIRE, so later tests run with the music enabled.
        Object session = select(3);
        Object music = Emulator.get(session, "msound");
        Emulator.press(Emulator.FIRE);
        assertEquals("Sound Off", ((String[]) Emulator.get(session, "menuItems"))[3]);
        assertFalse((Boolean) Emulator.get(music, "enabled"));
        assertEquals(null, Emulator.get(music, "player"));
        Emulator.press('5');
        assertEquals("Sound On", ((String[]) Emulator.get(session, "menuItems"))[3]);
        assertTrue((Boolean) Emulator.get(music, "enabled"));
    }

    @Test
    public void d_helpPagesAndGoesBack() {
        Object session = select(4);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitScreen(41);
        assertEquals("Bring out the", ((String[]) Emulator.get(session, "textLines"))[0]);
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.get(session, "scrollOffset"));
        // Each page moves scrollOffset by -112, so pages 1 to 3 give -112, -224 and -336; DOWN and
        // 8 both page down.
        for (int page = 1; page <= 3; page++) {
            Emulator.press(page == 2 ? '8' : Emulator.DOWN);
            assertEquals(-112 * page, Emulator.get(session, "scrollOffset"));
        }
        // The last page keeps its place; UP and 2 page back.
        Emulator.press(Emulator.DOWN);
        assertEquals(-336, Emulator.get(session, "scrollOffset"));
        Emulator.press('2');
        assertEquals(-224, Emulator.get(session, "scrollOffset"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    @Test
    public void e_aboutShowsTextAndGoesBack() {
        Object session = select(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(42);
        assertEquals("Developed by:", ((String[]) Emulator.get(session, "textLines"))[1]);
        // '5' does nothing on this screen, which stays at 42.
        Emulator.press('5');
        assertEquals(42, Emulator.screen());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    @Test
    public void f_resumeAfterPauseKeepsTheSession() throws Exception {
        Object session = Emulator.menu();
        // pauseApp and startApp are called through MIDletAccess as the platform would on a suspend
        // and resume; the resume must reuse the existing session rather than build a new one.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        // The splash would build a new session in about two seconds
        Emulator.pause(3000);
        assertSame(session, Emulator.get(Emulator.midlet, "session"));
        assertSame(session, Emulator.call(Emulator.get(Emulator.midlet, "display"), "getCurrent"));
    }

    @Test
    public void z_exitShowsSplashAndEndsTheMidlet() {
        // Item 7 exits. FIRE shows screen 20, then MIDletBridge must stop reporting this midlet as
        // current within 20 seconds, and by then the session's timer must be cancelled.
        Object session = select(7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(20);
        Emulator.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 20000);
        assertEquals(true, Emulator.get(Emulator.get(session, "timer"), "cancelled"));
    }
}

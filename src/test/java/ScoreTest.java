/*
 * Exercises the high-score screen, the login and invite forms and the locally stored best score
 * against a score server run as a separate JVM process from stubs/ScoreServer.java, on the port
 * named in the manifest's score-url. Forms are reached through menu items with MenuTest.select,
 * and their commands are fired by calling the midlet's commandAction directly. b_ stops the server
 * to test a failed update, so c_ and d_ call server() again, which starts a new process holding no
 * scores or invites.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The high scores, their update with the login and the invite, through the MIDlet running in
 * MicroEmulator, against the score server stand-in started on the manifest's score-url port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest {

    /**
     * One process serves the whole class. null means none has been started or it was stopped, and
     * server() then starts a new one.
     */
    static Process server;

    /** Starts the stand-in unless it runs, and waits until it accepts connections. */
    static void server() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/resources/META-INF/MANIFEST.MF")));
        // The regex replaces the whole manifest with the first non-blank token after the last
        // "score-url:"; (?s) lets .* cross line ends. getPort then returns that URL's port, or -1
        // if it names none.
        int port = URI.create(manifest.replaceAll("(?s).*score-url: *(\\S+).*", "$1")).getPort();
        if (server == null) {
            // Runs the server's source file with this JVM's own java launcher. inheritIO puts the
            // server's request log in the test output. Both paths are relative to the working
            // directory.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                    "" + port).inheritIO().start();
        }
        // A successful connect means the server is listening; try-with-resources closes the probe
        // socket at once.
        Emulator.waitFor("the score server", () -> {
            try (Socket s = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Also called from b_ in the middle of the test. waitFor makes sure the process has exited
        // and freed the port before a later server() starts another.
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    static Object scores() {
        MenuTest.select(2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(50);
        return Emulator.get(Emulator.midlet, "session");
    }

    static Object current() {
        return Emulator.call(Emulator.get(Emulator.midlet, "display"), "getCurrent");
    }

    /** Waits until the display shows d, as setCurrent takes effect later. */
    static void showing(Object d) {
        Emulator.waitFor(d.getClass().getName(), () -> current() == d, 10000);
    }

    static void command(String command) {
        // Sends the Command held in the named midlet field to mainForm, as if it were chosen on
        // the form, without any key press.
        Emulator.call(Emulator.midlet, "commandAction", Emulator.get(Emulator.midlet, command),
                Emulator.get(Emulator.midlet, "mainForm"));
    }

    @Test
    public void a_highScoreShowsFiveEmptyRowsAndBack() {
        Object session = scores();
        String[][] table = (String[][]) Emulator.get(session, "scores");
        assertEquals(5, Emulator.get(Emulator.get(session, "scoreService"), "count"));
        // There are seven rows, all null pairs. b_ shows that row 1 holds the player's score and
        // rank and rows 2 to 6 the five ranked entries, which matches count 5.
        assertEquals(7, table.length);
        for (String[] row : table) {
            assertArrayEquals(new String[2], row);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    @Test
    public void b_updateLogsInOnceSendsPendingScoreAndShowsServerTable() throws Exception {
        server();
        Object session = scores();
        Object ss = Emulator.get(session, "scoreService");
        // Setting pendingScore directly gives the update a score to send without playing a game.
        Emulator.set(ss, "pendingScore", 1234);
        Emulator.press(Emulator.SOFT_LEFT);
        Object form = Emulator.get(Emulator.midlet, "mainForm");
        showing(form);
        command("loginCommand");
        // With the username field empty, login must keep the form; the 300 ms pause gives a wrong
        // screen change time to show before the check.
        Emulator.pause(300);
        assertSame(form, current());
        command("cancelCommand");
        showing(session);
        assertNull(Emulator.get(ss, "username"));

        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.call(Emulator.get(Emulator.midlet, "usernameField"), "setString", "alice");
        command("loginCommand");
        showing(session);
        Emulator.waitFor("the table", () -> Emulator.get(ss, "pendingScore").equals(0), 30000);
        Emulator.waitScreen(50);
        String[][] table = (String[][]) Emulator.get(session, "scores");
        // alice is the only user, so the server ranks her 1234 first. The last ranked row is still
        // empty and shows Player and 0.
        assertArrayEquals(new String[]{"1234", "1"}, table[1]);
        assertArrayEquals(new String[]{"alice", "1234"}, table[2]);
        assertArrayEquals(new String[]{"Player", "0"}, table[6]);
        assertFalse((Boolean) Emulator.get(session, "showMessage"));

        // No server: the message, then any key dismisses it
        stopServer();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the error", () -> (Boolean) Emulator.get(session, "showMessage"), 30000);
        Emulator.waitScreen(50);
        assertEquals("Connection error...", Emulator.get(session, "message"));
        // The message goes on with the e-mail property, an address broken at its '@'
        List<String> drawn = new ArrayList<>();
        // Records the text of each drawString call and ignores font, colour and clip calls, so the
        // wrapped lines can be checked without a screen.
        Graphics recorder = new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setClip(int x, int y, int width, int height) {
            }

            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
        };
        // Each try clears the record, puts the recorder into the session's g field and redraws. It
        // retries for up to 5 s until the three pieces, the address split at its '@', appear as
        // separately drawn strings.
        Emulator.waitFor("the e-mail", () -> {
            drawn.clear();
            Emulator.set(session, "g", recorder);
            Emulator.call(session, "drawWrappedText", "Connection error...");
            return drawn.containsAll(Arrays.asList("error...", "support", "@arena-fighters.example"));
        }, 5000);
        Emulator.press('1');
        assertFalse((Boolean) Emulator.get(session, "showMessage"));
        // Dismissing the message resets the table to the service's emptyTable object itself.
        assertSame(Emulator.get(ss, "emptyTable"), Emulator.get(session, "scores"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitScreen(12);
    }

    /** Sends an invite to number from the form and returns the session on screen 94. */
    static Object invite(String number) {
        MenuTest.select(6);
        Emulator.press(Emulator.FIRE);
        Object form = Emulator.get(Emulator.midlet, "mainForm");
        showing(form);
        Emulator.call(Emulator.get(Emulator.midlet, "phoneField"), "setString", "");
        command("inviteCommand");
        Emulator.pause(300);
        assertSame(form, current());
        Emulator.call(Emulator.get(Emulator.midlet, "phoneField"), "setString", number);
        command("inviteCommand");
        Emulator.waitScreen(94);
        return Emulator.get(Emulator.midlet, "session");
    }

    @Test
    public void c_inviteSendsNumberAndShowsConfirmation() throws Exception {
        server();
        // The server accepts numbers of 7 or more characters, so 5551234 just passes, and its
        // reply line becomes the message without setting showMessage.
        Object session = invite("5551234");
        assertFalse((Boolean) Emulator.get(session, "showMessage"));
        assertEquals("Invited 5551234", Emulator.get(session, "message"));
        Emulator.press('1');
        Emulator.waitScreen(12);
    }

    @Test
    public void d_refusalsShowTheServerMessage() throws Exception {
        server();
        // 123 has 3 characters, under the server's minimum of 7, so the refusal text is shown with
        // showMessage set.
        Object session = invite("123");
        assertTrue((Boolean) Emulator.get(session, "showMessage"));
        assertEquals("The number is too short to dial", Emulator.get(session, "message"));
        Emulator.press('1');

        // A request without a game id
        Object ss = Emulator.get(scores(), "scoreService");
        Object gid = Emulator.get(ss, "gid");
        // With an empty gid the server refuses before looking up any scores, and row 1 then reads
        // 0 and 0. gid is restored afterwards so later requests send a game id.
        Emulator.set(ss, "gid", "");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the refusal", () -> (Boolean) Emulator.get(session, "showMessage"), 30000);
        Emulator.waitScreen(50);
        assertEquals("No game id was sent", Emulator.get(session, "message"));
        assertArrayEquals(new String[]{"0", "0"}, ((String[][]) Emulator.get(session, "scores"))[1]);
        Emulator.set(ss, "gid", gid);
        Emulator.press('1');
    }

    @Test
    public void e_localBestOnlyRisesAndSurvivesReload() throws Exception {
        Object ss = Emulator.get(Emulator.start(), "scoreService");
        int best = ((int[]) Emulator.get(ss, "localScores"))[1];
        Emulator.call(ss, "submit", best + 10, null);
        // best+10 and then best+5 leave best+10, so a lower submit never replaces the stored best.
        Emulator.call(ss, "submit", best + 5, null);
        assertEquals(best + 10, ((int[]) Emulator.get(ss, "localScores"))[1]);
        // A new instance built with the two-string constructor reads best+10 back, which shows the
        // value was stored and not only held in the old instance's field.
        Object reloaded = ss.getClass().getConstructor(String.class, String.class).newInstance("1", "0");
        assertEquals(best + 10, ((int[]) Emulator.get(reloaded, "localScores"))[1]);
    }
}

/*
 * Starts the application and handles the login and invite form commands. The constructor builds
 * the splash screen, and startApp launches its worker thread, which later assigns the session
 * canvas that commandAction and destroyApp use. Login copies the username into the session's score
 * service, invite stores the target and message in fields, and each accepted command returns the
 * display to the session.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Command handlers read usernameField, phoneField and messageField without null checks, so each
 * field must be set before its command can fire.
 */
public class MainMidlet extends MIDlet implements CommandListener {
    /**
     * Null until the splash worker creates it, so commands and destroyApp depend on the splash
     * having run to its end.
     */
    public BattleCanvas session;
    public SplashCanvas splashCanvas;
    public Display display;

    public TextField usernameField;
    public Command loginCommand = new Command("Login", Command.HELP, 1);
    public Command cancelCommand = new Command("Cancel", Command.BACK, 1);

    public MainMidlet() {
        display = Display.getDisplay(this);
        splashCanvas = new SplashCanvas(this);
    }

    public void startApp() throws MIDletStateChangeException {
        
		// The splash runs on the first call only; a resume after pauseApp keeps the session.
		if (splashCanvas.worker != null) return;
		splashCanvas.worker = new Thread(splashCanvas);
        splashCanvas.worker.start();
        display.setCurrent(splashCanvas);
	}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
		try {
			// A session not yet created, or any other exception here, is swallowed so shutdown
			// still proceeds.
			session.timer.cancel();
		} catch (Exception e) {}
		System.gc();
    }

	public void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            // cancel simply returns to the session screen
        } else if (c == loginCommand) {
            // An empty username returns early, leaving the form on screen instead of switching
            // back.
            if (usernameField.getString().equals("")) return;
            session.scoreService.username = usernameField.getString();
            session.startTransition(93);
        } else if (c == inviteCommand) {
            inviteTarget = phoneField.getString();
            if (inviteTarget.equals("")) return;
            inviteMessage = messageField.getString();
            session.changeScreen(94);
        } else {
            // Any command other than cancel, login or invite returns here without changing the
            // current screen.
            return;
        }
        display.setCurrent(session);
    }

    public Form mainForm;

    public TextField phoneField;
    public TextField messageField;
    public Command inviteCommand = new Command("Invite", Command.HELP, 1);
    public String inviteTarget;
    public String inviteMessage;
}

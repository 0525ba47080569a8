/*
 * Runs a two-fighter arcade game on a 176x208 full-screen canvas: a timer task ticks every 83 ms
 * to advance fight logic, round results and menu animations, then repaints, while paint dispatches
 * on the numeric screen code to one draw method per screen. Screen changes go through
 * startTransition, which locks input and plays a cover animation; when it ends the tick calls
 * changeScreen, which shows an interim screen and loads resources on a background thread, and then
 * onScreenLoaded sets the new screen and starts a reveal whose end re-enables input and zeroes
 * frame. Key events are routed by screen code to per-screen handlers. Much of the state lives in
 * static fields shared by the tick, the paint code, the key handlers and the loader threads.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The work happens in the timer task built in the constructor and in the loader threads started by
 * changeScreen, all reading and writing the shared fields below.
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    // Reference to midlet
    public static MainMidlet mid;

    // Reference to score service
    public ScoreService scoreService;

    // Reference to global timer
    public Timer timer;

    // Sound players: plain and media based
    public static SoundPlayer sound;
    /**
     * Set by initSound only when the media player classes can be loaded; while it is null,
     * playSound and stopSound use the plain sound player.
     */
    public static SoundPlayer msound;

    // Pause menu state: 0 playing, 1 resume/exit, 2 resume only
    public byte pauseState;

    // Currently selected menu option
    public byte menuIndex;

    // Scroll offset of help / about text
    public static int scrollOffset;

    // Player and computer character indices (1 based)
    public static int playerChar;
    public static int enemyChar;
    /**
     * Opponent whose data startRound last loaded; onScreenLoaded(11) sets it to -1, which matches
     * no character, so the first comparison loads.
     */
    public static int loadedEnemyChar;

    // Frames a movement key has been held
    public static int holdCount;

    // Horizontal offset of the stage background
    public static int stageOffsetX;

    // Round time left
    public static int timeLeft;

    // Slide-in offset of character select screen
    public static int selectSlide;

    // Progress of the loading screen
    public static int loadProgress;

    // Frames between redraws of the stage
    public static int stageRedrawInterval = 1;

    // Maximum health of players
    public static int maxHealth = 70;

    // Graphics pointer
    public static Graphics g;

    // Variously used images
    public static Image mainImage;
    public static Image redImage;
    public static Image frameImage;
    public static Image lifebarImage;
    public static Image bgTopImage;
    public static Image bgBottomImage;
    public static Image sideImage;
    public static Image loadingImage;
    public static Image arrowImage;
    public static Image selectSilverImage;
    public static Image silverImage;
    public static Image selectBottomImage;
    public static Image[] storyImages;
    public static Image[] portraits;
    public static Image[] smallPortraits;

    // Whether play is over i.e. win/lose screen shown or not
    public static boolean roundOver;
    /**
     * Cleared by startTransition and by a menu option change; while it is false keyPressed drops
     * every key and the fight tick freezes both fighters.
     */
    public static boolean inputEnabled = true;
    public static boolean keyReleasedFlag;
    public static boolean playerWon;
    /**
     * Set by the main menu; decides score submission, the next-opponent flow after a match win and
     * an AI energy bonus.
     */
    public static boolean tournament;
    public static boolean hideBackground;
    public static boolean stripesIn;
    /**
     * While set, drawFight refills both health values during the round banners.
     */
    public static boolean fillingHealth;
    /**
     * When set, the next fight paint fills the screen red instead of drawing the stage and then
     * clears the flag.
     */
    public static boolean flashRed;

    // Various strings
    public String[] textLines;
    public String[] menuItems;
    public String[] introLines;

    // Generic control flags
    public boolean paused;
    /**
     * Direction of the pause fade in drawFight: set, pauseFade climbs; cleared, it falls. While
     * set the intro and banners are also hidden.
     */
    public boolean pauseRequested;

    // Current screen
    public int screen;

    // Character select slot positions
    public int[] slotX;
    /**
     * Row y positions, read as rowY[slot / 2].
     */
    public int[] rowY;
    /**
     * Slot index 0..4, while playerChar and enemyChar are 1-based character numbers.
     */
    public int selectedChar;

    // Time, life, perfect and bonus of the last round
    public int[] roundScore;
    /**
     * Step of the stripe wipe between tournament opponents, handed to drawStripes.
     */
    public int stripeStep;

    /**
     * Seeded from the clock at startup; drives the AI roll and the exhibition opponent pick.
     */
    public static Random random;

    // Contents of ani.bin
    public static byte[] animData;

    /**
     * Built by the first fight load and reset on later ones; null until a fight has loaded.
     */
    public static Fighter player;
    public static Fighter enemy;

    public static int topMargin = 30;
    /**
     * y of a fighter standing on the floor; the AI and the fight keys act only when a fighter's y
     * equals it.
     */
    public static int groundY = 106;
    /**
     * Ticks since the round ended; the tick moves on at 80.
     */
    public static int roundEndTimer = 0;
    /**
     * x of the Round and Fight banner text, advanced by drawFight each paint.
     */
    public static int bannerX = 0;
    /**
     * Signed result of computeDistance, set when a special or a fireball starts.
     */
    public static int specialDistance = 0;
    /**
     * Set elsewhere; drawFight steps it back toward 0 each paint.
     */
    public static int shakeY = 0;
    public static int shakeX = 0;
    /**
     * Counted down by the tick; fight moves need 3 or less and jumps need 0.
     */
    public static int inputCooldown = 0;

    /**
     * Indexed by character number - 1.
     */
    public static String[] fighterNames = {"Maximus", "Hallie", "Draka", "Cazaf", "Xylus"};

    // Splash screen logos
    public static Image logoTop;
    public static Image logoMiddle;
    public static Image logoBottom;

    // Offset / length pairs of images inside ani.bin
    public static int[] animOffsets = {55289, 3262, 52903, 2382, 49552, 3347, 46243, 3305, 43431, 2808, 38310, 1151, 37448, 858,
            36176, 1268, 35063, 1109, 34042, 1017, 42712, 715, 42084, 624, 41007, 1073, 40089, 914, 39465, 620, 4648,
            877, 3777, 867, 2434, 1339, 1102, 1328, 0, 1098, 20693, 2731, 19809, 880, 18622, 1183, 17291, 1327, 15149,
            2138, 68397, 962, 67559, 834, 66266, 1289, 65068, 1194, 63744, 1320, 62573, 1167, 61763, 806, 60780, 979,
            59624, 1152, 58555, 1065, 31536, 2502, 30098, 1434, 27521, 2573, 25353, 2164, 23428, 1921, 13276, 1869,
            11859, 1413, 9643, 2212, 7431, 2208, 5529, 1898};

    // Screen transition animation
    public MenuState transition = new MenuState();

    /**
     * DirectGraphics for g, rebuilt in every paint and used for mirrored and rotated images.
     */
    public static DirectGraphics dg;

    // Frame counter
    public static int frame;
    // Total Score
    public static int totalScore;
    // Tournament stage
    public static int stage;
    /**
     * 1..3 within a match; picks the aiTable row.
     */
    public static int round;
    /**
     * Rounds won and lost in the current match; two of either ends it.
     */
    public static int wins;
    public static int losses;
    /**
     * Pause fade step: below 8 drawFight draws the stripe wipe, 8 or more the full pause screen.
     */
    public static int pauseFade;
    /**
     * Menu option-change countdown: menuKeys sets 8, the tick counts it down to rest at 2.
     */
    public static int menuAnim;

    /**
     * Collects startup load error text.
     */
    public static String errorLog = "";
    public ScoreLoader scoreLoader;
    /**
     * Server reply table: row 0 holds status and message, row 1 the player's own score and rank,
     * rows from 2 the leaderboard entries.
     */
    public String[][] scores;
    /**
     * When set, the leaderboard and invite reply screens show message wrapped instead of their
     * normal content.
     */
    public boolean showMessage = false;
    public String message = "";

    // AI state
    public int distanceSigned = 0;
    /**
     * Absolute horizontal gap between the fighters, set by runAi.
     */
    public int distance = 0;
    /**
     * Random roll in 0..29 compared against aiTable thresholds.
     */
    public int aiRoll = 0;
    public int aiOffset = 0;
    /**
     * Four rows of 11 thresholds, one row per round; runAi reads entry k of a row as aiTable[k +
     * aiOffset].
     */
    public int[] aiTable = {20, 4, 19, 1, 20, 10, 27, 12, 26, 20, 22, 16, 6, 15, 1, 19, 10, 26, 12, 23, 18, 20, 17, 6, 13,
            1, 20, 10, 28, 12, 25, 18, 20, 18, 8, 10, 1, 20, 11, 26, 11, 20, 15, 15};
    /**
     * Quarter of the body overlap, used by resolveCollisions to push the fighters apart.
     */
    public int pushBack = 0;

    // Health and energy bar lengths
    public static int playerLifeBar;
    /**
     * Drawn health in 0..72 px, derived each tick from health.
     */
    public static int enemyLifeBar;
    public static int playerEnergyBar;
    /**
     * Drawn energy in 0..32 px, derived each tick from energy.
     */
    public static int enemyEnergyBar;

    // Background striped rectangle height
    public int stripeHeight = 4;
    /**
     * Width of one stripe unit at the current wipe step.
     */
    public int stripeWidth = 0;
    public int labelWidth = 0;
    /**
     * Extra px on each side of the menu button, pulsing 0, 1, 2, 1.
     */
    public int buttonGrow = 0;

    public BattleCanvas(MainMidlet midlet) {

        super();
        // Store reference to midlet
        mid = midlet;

        // Initialise the timer -- check for initially null
        if (timer == null) {

            // Set up the timer
            timer = new Timer();
            // Ticks every 83 ms from now, about 12 per second; each tick advances the current
            // screen's state, then finishes any transition and repaints.
            timer.schedule(new TimerTask() {
                public final void run() {
                    // Do nothing in paused state or while switching screens
                    if (!paused && screen != 30) {
                        // frame wraps from 9999 back to 49 to stay bounded.
                        if (++frame == 9999) {
                            frame = 49;
                        }
                        // Requests a collection every 100 ticks, about every 8.3 seconds.
                        if (frame % 100 == 0) {
                            System.gc();
                        }

                        // Handle ingame events
                        if (screen == 90) {
                            // Decrement time
                            if (frame % 12 == 0 && frame > 110 && !roundOver) {
                                timeLeft--;
                                if (timeLeft == 0) {
                                    roundOver = true;
                                    roundEndTimer = 0;
                                }
                            }

                            if (roundOver) {

                                // Get the result of the contest
                                if (roundEndTimer == 0) {
                                    // Runs once, on the first tick after the round ends; equal
                                    // health counts as a loss. Example: a win with timeLeft 80 and
                                    // health 50 gives time 80*25 = 2000, life 50*35 = 1750 and
                                    // perfect 0, so totalScore grows by 3750; with totalScore then
                                    // 3750 the bonus is (3750 - 2000) / 600 + 2 = 4.
                                    if (player.health > enemy.health) {
                                        playerWon = true;
                                        wins++;

                                        // Faster wins pay more: 25 per second left at 75 or more,
                                        // 18 from 70 to 74, 10 below; the life score uses the same
                                        // bands at 35, 28 and 20 per health point.
                                        if (timeLeft >= 75)
                                            roundScore[0] = timeLeft * 25;
                                        else if (timeLeft >= 70)
                                            roundScore[0] = timeLeft * 18;
                                        else
                                            roundScore[0] = timeLeft * 10;

                                        if (timeLeft >= 75)
                                            roundScore[1] = player.health * 35;
                                        else if (timeLeft >= 70)
                                            roundScore[1] = player.health * 28;
                                        else
                                            roundScore[1] = player.health * 20;

                                        // The perfect bonus needs health still at maxHealth, 70.
                                        roundScore[2] = player.health == maxHealth ? 1000 : 0;
                                        totalScore += roundScore[0] + roundScore[1] + roundScore[2];
                                        roundScore[3] = (totalScore - 2000) / 600 + 2;
                                    } else {
                                        playerWon = false;
                                        losses++;
                                        roundScore[0] = 0;
                                        roundScore[1] = 0;
                                        roundScore[2] = 0;
                                    }
                                }

                                // End of the round display
                                if (++roundEndTimer == 80) {
                                    // A match is best of three: until either side has two rounds,
                                    // resetRound starts the next round of the same match.
                                    if (wins != 2 && losses != 2) {
                                        resetRound();
                                    } else if (tournament) {
                                        // Submit score
                                        scoreService.pendingScore = totalScore;
                                        scoreService.submit(totalScore, scores);

                                        // Next opponent until the last stage
                                        if (stage < 4 && wins == 2) {
                                            paused = true;
                                            startRound();
                                        } else {
                                            startTransition(50);
                                        }
                                    } else {
                                        // An exhibition match returns to the main menu.
                                        startTransition(12);
                                    }
                                }
                            }

                            // inputEnabled is false during transitions, which freezes both
                            // fighters; the AI also waits until frame passes 110.
                            if (inputEnabled) {
                                if (frame > 110 && !roundOver) {
                                    runAi();
                                }
                                player.update();
                                enemy.update();

                                // Flip states if necessary
                                updateFacing();

                                // Collisions run after both fighters have moved this tick, so hits
                                // and pushes use the new positions.
                                resolveCollisions();
                            }

                            // inputCooldown falls by one per tick and is kept from going below 0.
                            if (inputCooldown > 0) {
                                inputCooldown--;
                                if (inputCooldown < 0) {
                                    inputCooldown = 0;
                                }
                            }

                            // End of round logic
                            if (!roundOver && (player.health <= 0 || enemy.health <= 0)) {
                                // A knockout ends the round at once; the result block above scores
                                // it on the next tick.
                                roundOver = true;
                                roundEndTimer = 0;
                            }

                            // Update health bars
                            enemyLifeBar = enemy.health * 72 / maxHealth;
                            // A bar is 72 px at full health: health 35 of 70 gives 35 * 72 / 70 =
                            // 36 px. Health can fall below 0 from a hit, hence the clamps below.
                            playerLifeBar = player.health * 72 / maxHealth;

                            if (enemyLifeBar < 0) {
                                enemyLifeBar = 0;
                            }

                            if (playerLifeBar < 0) {
                                playerLifeBar = 0;
                            }

                            // Update energy bars
                            playerEnergyBar = player.energy * 32 / 35;
                            // Energy 0..35 maps to 0..32 px: energy 11, the fireball minimum,
                            // gives 352 / 35 = 10 px.
                            enemyEnergyBar = enemy.energy * 32 / 35;
                        } else if (screen == 12) {
                            // menuKeys sets menuAnim to 8 on an option change; it counts down one
                            // per tick, input returns when it hits 3 after five ticks, and it
                            // rests at 2, where drawMenu plays the scrolling text.
                            if (menuAnim > 2) {
                                menuAnim--;
                            }
                            if (menuAnim == 3) {
                                inputEnabled = true;
                            }
                        } else if (screen == 31) {
                            // While the fight loading bar (31) is up, the tick repaints the
                            // midlet's splash canvas.
                            if (mid.splashCanvas != null) {
                                mid.splashCanvas.repaint();
                            }
                        } else if (screen == 20 && frame++ > 60) {
                            // After fixed interval exit
                            mid.destroyApp(false);
                            mid.notifyDestroyed();
                        }
                    }

                    // Handle the end of a screen transition
                    if (transition.update() == 1) {
                        // update() returning 1 marks the end of a transition. nextScreen 0 is the
                        // reveal started by onScreenLoaded: its end unlocks input and zeroes frame
                        // so the new screen's timed animations start from 0, and in a fight it
                        // also clears the pauseRequested that startGame set, letting the intro
                        // play.
                        if (transition.nextScreen == 0) {
                            if (screen == 90) {
                                pauseRequested = false;
                            }
                            frame = 0;
                            inputEnabled = true;
                        } else if (screen != 31) {
                            // Any other end belongs to a cover started by startTransition, so the
                            // screen it named is loaded now; while the loading screen 31 is up the
                            // end is ignored.
                            changeScreen(transition.nextScreen);
                        }
                    }

                    // Repaint after this
                    repaint();
                    // serviceRepaints waits for the pending paint, so this tick's frame is drawn
                    // before the next tick starts.
                    serviceRepaints();
                }
            }, 0L, 83L);
        }

        // gid and uid come from the application properties; if reading them throws, the score
        // service is built with an empty uid.
        String gid = "", uid = null;
        try {
            gid = mid.getAppProperty("gid");
            uid = mid.getAppProperty("uid");
            scoreService = new ScoreService(gid, uid);
        } catch (Exception e) {
            scoreService = new ScoreService(gid, "");
        }
        scoreLoader = new ScoreLoader(midlet);
        // scores starts as the service's empty table until a leaderboard update fills it.
        scores = scoreService.emptyTable;
    }

    /**
     * Sets the shared g and dg that every draw helper uses, so those helpers run only inside
     * paint. Screen codes not listed, such as 30 during a switch, draw only the transition and the
     * border.
     */
    public final void paint(Graphics graphics) {

        // Copy reference to local graphics and clip it
        g = graphics;
        dg = DirectUtils.getDirectGraphics(g);

        // Clip the screen to default area
        g.setClip(0, 0, 176, 208);

        switch (screen) {
            case 90: // Fight
                drawFight();
                break;
            case 11: // Press any key / Main Menu
            case 12:
                drawMenu();
                break;
            case 31:
            case 33:
                drawLoading();
                break;
            case 94:
                drawInviteReply();
                break;
            case 42:
            case 41:
                drawHelp();
                break;
            case 70:
                drawCharacterSelect();
                break;
            case 50: // Leaderboard
                drawScores();
                break;
            case 20:
                drawSplash();
                break;
            default:
        }

        // Paint the transition animation
        if (screen != 31 && screen != 33) {
            // The transition is drawn over every screen except the two loading screens, 31 and 33.
            transition.draw(g, mainImage);
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        // A 1 px black border frames the 176x208 area.
        g.drawRect(0, 0, 175, 207);
    }

    /**
     * During a fight, clearing pauseRequested makes drawFight count pauseFade down from the 88 set
     * in hideNotify, and paused is cleared when it reaches 0, with the keys back in play. Other
     * screens resume at once.
     */
    public final void showNotify() {

        if (screen == 90) {
            pauseRequested = false;
            pauseState = 0;
        } else {
            paused = false;
        }

        repaint();
    }

    /**
     * pauseFade 88 is far above the 8 at which drawFight shows the full pause screen, so it
     * appears at once; pauseState 1 offers Resume and Exit.
     */
    public final void hideNotify() {

        // Set flags
        paused = true;
        pauseRequested = true;
        pauseState = 1;
        pauseFade = 88;

        // Call repaint before pause for last update
        repaint();
    }

    public final void keyPressed(int keyCode) {

        // Ignore keys until a option selected
        if (inputEnabled) {
            // Routing only happens while inputEnabled is set, which is false during every
            // transition and the menu's option-change animation.
            if (screen == 90) { // INGAME
                fightKeys(keyCode);
            } else if (screen == 11 || screen == 12) { // MAIN MENU
                menuKeys(keyCode);
            } else if (screen == 50) { // LEADERBOARD
                scoresKeys(keyCode);
            } else if (screen == 42 || screen == 41) { // ABOUT / HELP
                helpKeys(keyCode);
            } else if (screen == 70) { // CHARACTER SELECTION
                selectKeys(keyCode);
            } else if (screen == 94) {
                // On the invite reply screen any key dismisses the message and returns to the main
                // menu.
                showMessage = false;
                startTransition(12);
            }
        }
    }

    public final void keyRepeated(int keyCode) {
        if (screen == 90) {
            fightKeyRepeated(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {

        if (screen == 90) {
            // Stop the walk of player 1 after a long press
            if (holdCount > 5 && player.state != 4 && player.state != 5) {
                player.setState(6);
            }
            holdCount = 0;
            keyReleasedFlag = true;
            fightKeyReleased(keyCode);
        }
    }

    /**
     * Called once per tick during play. Draws aiRoll in 0..29 and compares it with thresholds from
     * this round's aiTable row, so each row tunes how often the enemy punches, walks, jumps or
     * counters. It acts only from state 6 on the ground, from a jump (state 9) or from being hit
     * (state 3).
     */
    public final void runAi() {

        // Rows are 11 wide, so rounds 1..3 read rows 0..2; a tournament enemy of character type 5
        // is shifted one row on, and its round 3 reads offset 33, entries 33..43 of the 44.
        if (tournament && enemy.characterType == 5) {
            aiOffset = round * 11;
        } else {
            aiOffset = (round - 1) * 11;
        }

        // nextInt may be negative, so the absolute remainder gives 0..29.
        aiRoll = Math.abs(random.nextInt() % 30);

        // distanceSigned above 0 means the enemy stands to the right of the player.
        if (enemy.state == 6 && player.state != 7 && enemy.y == groundY) {

            distanceSigned = enemy.x - player.x;
            distance = Math.abs(distanceSigned);

            // Special move some of the time
            if (aiRoll <= 1) {
                // Rolls 0 and 1, 2 in 30, try the special, which fires only at full energy 35;
                // either way the tick ends here, so the branches below see rolls 2..29.
                if (enemy.energy == 35) {
                    enemy.setState(7);
                    specialDistance = computeDistance(player.x, enemy.x,
                            player.boxes[0]);
                }
                return;
            }

            // States 0 and 13 are the player's punch and fireball (keys 5 and 8); while the player
            // is in neither, the enemy picks by range.
            if (player.state != 0 && player.state != 13) {
                // At 40 px or less a roll above aiTable[2 + offset] punches (state 0): round 1
                // punches on 20..29, round 2 on 16..29, round 3 on 14..29. A roll equal to
                // aiTable[3 + offset] jumps (state 9) shifted 8 px, left when facing is 0; other
                // low rolls do nothing.
                if (distance <= 40) {
                    if (aiRoll <= aiTable[2 + aiOffset]) {
                        if (aiRoll == aiTable[3 + aiOffset]) {
                            enemy.setState(9);
                            if (enemy.facing == 0) {
                                enemy.move(-8, 0);
                            } else {
                                enemy.move(8, 0);
                            }
                        }
                        return;
                    }
                    enemy.setState(0);
                }
                // Handle for Jump / Movement
                else if (distance > 40 && distance <= 65) {
                    // From 41 to 65 px the enemy walks (state 8): a roll above aiTable[4 + offset]
                    // steps 3 px toward the player and one below aiTable[5 + offset] steps 5 px
                    // away, in round 1 rolls 21..29 and 2..9.
                    enemy.setState(8);

                    if (aiRoll > aiTable[4 + aiOffset]) {
                        enemy.move(distanceSigned > 0 ? -3 : 3, 0);
                    } else if (aiRoll < aiTable[5 + aiOffset]) {
                        enemy.move(distanceSigned > 0 ? 5 : -5, 0);
                    }
                } else if (aiRoll > aiTable[6 + aiOffset]) {
                    // Beyond 65 px a high roll jumps 8 px, a low one walks 3 px, and a roll above
                    // aiTable[8 + offset] throws a fireball (state 13) when energy is at least 11,
                    // the same cost fightKeys checks for key 8.
                    enemy.setState(9);
                    if (enemy.facing == 0) {
                        enemy.move(8, 0);
                    } else {
                        enemy.move(-8, 0);
                    }
                } else if (aiRoll < aiTable[7 + aiOffset]) {
                    enemy.setState(8);
                    if (enemy.facing == 0) {
                        enemy.move(3, 0);
                    } else {
                        enemy.move(-3, 0);
                    }
                } else if (aiRoll > aiTable[8 + aiOffset] && enemy.energy >= 11) {
                    enemy.setState(13);
                }
            } else {
                // While the player punches or throws a fireball, a high roll takes state 1, the
                // state the player enters by pressing away from an attacking enemy, and a low roll
                // evades with state 2, like key 2; in a tournament state 1 also earns one energy.
                if (aiRoll > aiTable[0 + aiOffset]) {
                    enemy.setState(1);
                    if (tournament) {
                        enemy.energy++;
                    }
                } else if (aiRoll < aiTable[1 + aiOffset]) {
                    enemy.setState(2);
                }
            }
        } else if (enemy.state == 9) {
            // In the air a roll above aiTable[9 + offset] turns the jump into state 10, as the
            // player's key 5 does mid-jump.
            if (aiRoll > aiTable[9 + aiOffset]) {
                enemy.setState(10);
            }
        }
        // AI Handling after being hit
        else if (enemy.state == 3
                && player.state != 7
                && player.state != 13
                && enemy.y == groundY
                && enemy.jumpOffset == 0
                && aiRoll > aiTable[10 + aiOffset]) {

            // After a hit, grounded with jumpOffset 0, a roll above aiTable[10 + offset] counters
            // with state 12, unless the player is in the special or fireball state; the player's
            // keys 7 and 9 do the same.
            enemy.setState(12);
        }
    }

    /**
     * Turns each fighter toward the other, but only while standing (6) or walking (8), so attacks
     * and jumps keep the facing they began with. With the enemy to the right (gap above 0) the
     * player gets facing 0 and the enemy 1; a gap of 0 or less gives the reverse.
     */
    public static void updateFacing() {

        int gap = enemy.x - player.x;
        if (gap > 0) {
            if (player.state == 6 || player.state == 8) {
                player.facing = 0;
            }
            if (enemy.state == 6 || enemy.state == 8) {
                enemy.facing = 1;
            }
        } else {
            if (player.state == 6 || player.state == 8) {
                player.facing = 1;
            }
            if (enemy.state == 6 || enemy.state == 8) {
                enemy.facing = 0;
            }
        }
    }

    /**
     * boxes[0..3] hold a fighter's body box and boxes[4..7] its attack box, as x and y offsets
     * from the fighter's position plus width and height. Checks run in order: melee both ways,
     * specials both ways, projectiles both ways, the body push-apart, then the energy cap.
     */
    public final void resolveCollisions() {

        // Collision detection for player 2 attack and player 1
        if (enemy.boxes[4] > 0 && enemy.state != 13
                && player.hits(enemy.x + enemy.boxes[4],
                enemy.y + enemy.boxes[5], enemy.boxes[6], enemy.boxes[7])
                && player.state != 1 && player.state != 2
                && !player.guarding && player.health > 0 && player.hitCooldown == 0) {
            // A melee hit needs an active attack box (x offset above 0), the attacker not in state
            // 13, and the defender not in state 1 or 2, not guarding, alive and with hitCooldown
            // 0; the attacker gains one energy, and no health is subtracted in this method.
            player.setState(3);
            enemy.energy++;
            // An attack in state 10 lands once: zeroing the box's x offset and width stops it
            // matching on later ticks.
            if (enemy.state == 10) {
                enemy.boxes[4] = 0;
                enemy.boxes[6] = 0;
            }
        }

        // Collision detection for player 1 attack and player 2
        if (player.boxes[4] > 0 && player.state != 13
                && enemy.hits(player.x + player.boxes[4],
                player.y + player.boxes[5], player.boxes[6], player.boxes[7])
                && enemy.state != 1 && enemy.state != 2
                && !enemy.guarding && enemy.health > 0 && enemy.hitCooldown == 0) {
            enemy.setState(3);
            player.energy++;
            if (player.state == 10) {
                player.boxes[4] = 0;
                player.boxes[6] = 0;
            }
        }

        // Special attack of player 2 against player 1
        if (enemy.specialActive == 1) {
            // The special's hit box is the special image's height by a quarter of its width for
            // character type 5 and half for the others.
            int specialWidth;
            if (enemy.characterType == 5) {
                specialWidth = enemy.specialImage.getWidth() >> 2;
            } else {
                specialWidth = enemy.specialImage.getWidth() >> 1;
            }
            if (player.hits(enemy.specialX, enemy.specialY, specialWidth, enemy.specialImage.getHeight())) {
                if (player.state != 1 && player.state != 2 && !player.guarding) {
                    if (player.health > 0 && player.hitCooldown == 0) {
                        // Character type 2's special keeps going after a hit; any other is removed
                        // on contact. A special hit costs 7 health.
                        if (enemy.characterType != 2) {
                            enemy.specialActive = 0;
                        }
                        player.setState(3);
                        player.health -= 7;
                    }
                } else if (player.state == 1 && !player.guarding && enemy.characterType != 2) {
                    enemy.specialActive = 0;
                }
            }
        }

        // Special attack of player 1 against player 2
        if (player.specialActive == 1 && enemy.hits(player.specialX, player.specialY,
                player.characterType == 5 ? player.specialImage.getWidth() >> 2 : player.specialImage.getWidth() >> 1,
                player.specialImage.getHeight())) {
            if (enemy.state != 1 && enemy.state != 2 && !enemy.guarding) {
                if (enemy.health > 0 && enemy.hitCooldown == 0) {
                    if (player.characterType != 2) {
                        player.specialActive = 0;
                    }
                    enemy.setState(3);
                    enemy.health -= 7;
                }
            } else if (enemy.state == 1 && !enemy.guarding && player.characterType != 2) {
                player.specialActive = 0;
            }
        }

        // Collision detection for projectile hit
        if (player.projectile[0] > 0 &&
                ((player.projectile[1] >= enemy.x + enemy.boxes[0] &&
                        player.projectile[1] <= enemy.x + enemy.boxes[0] + enemy.boxes[2]) ||
                        (player.projectile[7] >= enemy.x + enemy.boxes[0] &&
                                player.projectile[7] <= enemy.x + enemy.boxes[0] + enemy.boxes[2])
                ) && enemy.health > 0) {

            // A projectile hits when projectile[1] or projectile[7] lies within the target's body
            // span on x; y, blocking and hitCooldown are not checked, and it costs 10 health.
            enemy.setState(3);
            enemy.health -= 10;
        }

        if (enemy.projectile[0] > 0 &&
                ((enemy.projectile[1] >= player.x + player.boxes[0] &&
                        enemy.projectile[1] <= player.x + player.boxes[0] + player.boxes[2]) ||
                        (enemy.projectile[7] >= player.x + player.boxes[0] &&
                                enemy.projectile[7] <= player.x + player.boxes[0] + player.boxes[2])
                ) && player.health > 0) {

            player.setState(3);
            player.health -= 10;
        }

        // Just avoid overlapping of player 1 with player 2
        if ((player.hits(enemy.x + enemy.boxes[0],
                enemy.y + enemy.boxes[1],
                enemy.boxes[2],
                enemy.boxes[3]) ||
                enemy.hits(player.x + player.boxes[0],
                        player.y + player.boxes[1],
                        player.boxes[2],
                        player.boxes[3]))
                && player.state != 2 && enemy.state != 2 && player.state != 9 && enemy.state != 9) {

            // When the body boxes touch and neither fighter is evading (2) or jumping (9), each is
            // pushed a quarter of the overlap apart while still inside the 176 px screen. Example:
            // enemy at 80 with width 40 and player at 100 overlap by 20, so pushBack is 5, moving
            // the player to 105 and the enemy to 75.
            if (player.x > enemy.x) {
                pushBack = (enemy.x + enemy.width - player.x) / 4;
                if (player.x + player.width < 176) {
                    player.x += pushBack;
                }
                if (enemy.x > 0) {
                    enemy.x -= pushBack;
                }
            } else {
                pushBack = (player.x + player.width - enemy.x) / 4;
                if (player.x > 0) {
                    player.x -= pushBack;
                }
                if (enemy.x + enemy.width < 176) {
                    enemy.x += pushBack;
                }
            }
        }

        // Cap the visible range of energy bars
        if (enemy.energy > 35) {
            // 35 is full energy: runAi and fightKeys start the special only at exactly 35.
            enemy.energy = 35;
        }
        if (player.energy > 35) {
            player.energy = 35;
        }
    }

    /**
     * Moves a tournament to its next opponent after a match win. enemyChar rises by one and skips
     * the player's character, so with player 3 the opponents run 1, 2, 4, 5. It resets the match
     * and replays the stripe wipe and, with frame 10 and pauseRequested clear, the intro.
     */
    public final void startRound() {

        // Next opponent of the tournament
        stage++;
        enemyChar++;
        stripesIn = true;
        stripeStep = 0;
        if (enemyChar == playerChar) {
            enemyChar++;
        }

        // Do not load player if previous player itself
        if (enemyChar != loadedEnemyChar) {
            // Load failures are only printed, and loadedEnemyChar is still updated.
            try {
                enemy.reset(146, groundY, enemyChar);
                enemy.loadCharacter(enemyChar);
                player.reset(-50, groundY, playerChar);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
            loadedEnemyChar = enemyChar;
        }

        // Reset the global variables
        fillingHealth = true;
        pauseRequested = false;
        roundOver = false;
        roundEndTimer = 0;
        frame = 10;
        timeLeft = 99;
        roundScore = new int[]{0, 0, 0, 0};
        losses = 0;
        wins = 0;
        round = 1;
        bannerX = 0;
        stageOffsetX = -37;
        hideBackground = false;
        // The fighters step 10 px in from their reset positions, -50 and 146.
        player.move(10, 0);
        enemy.move(-10, 0);

        // Unset pause flag
        paused = false;
    }

    /**
     * Starts the next round of the same match. Health is set to 1 and refilled by drawFight during
     * the banners, and frame 60 skips the intro so the Round banner comes at once. Fill example:
     * 1, 3, ..., 69, 71, then clamped to 70 on the next paint.
     */
    public static void resetRound() {

        round++;
        roundOver = false;
        roundEndTimer = 0;
        timeLeft = 99;

        // The fighters start either side of a 10 px gap at the middle: the player's right edge at
        // 83 and the enemy at 93.
        player.setPosition(83 - player.width, groundY);
        enemy.setPosition(93, groundY);
        player.health = 1;
        enemy.health = 1;
        fillingHealth = true;
        player.setState(6);
        enemy.setState(6);
        frame = 60;
        stageOffsetX = -37;
        // Clears all 13 projectile slots of both fighters so none carries into the new round.
        for (int i = 0; i < 13; i++) {
            player.projectile[i] = 0;
            enemy.projectile[i] = 0;
        }
        player.hitCooldown = 0;
        enemy.hitCooldown = 0;
        bannerX = 0;
        hideBackground = false;
    }

    /**
     * Called by onScreenLoaded once the fight resources are loaded; resets the match and the
     * tournament score. pauseRequested stays set until the reveal ends, keeping the intro and
     * banners hidden behind it; the tick then clears it and zeroes frame.
     */
    private void startGame() {

        pauseState = 0;
        stopSound();
        bannerX = 0;
        System.gc();
        // Clear all the buffers
        pauseRequested = true;
        roundOver = false;
        roundEndTimer = 0;
        hideBackground = false;
        frame = 0;
        totalScore = 0;
        roundScore = new int[]{0, 0, 0, 0};
        losses = 0;
        wins = 0;
        round = 1;
        stage = 1;
        fillingHealth = true;
        timeLeft = 99;
        // Help text is loaded because the pause screen lists textLines 22..32, its key config
        // block.
        loadTexts(41);

        stageOffsetX = -37;
        player.move(10, 0);
        enemy.move(-10, 0);
        paused = false;
    }

    /**
     * Fills textLines for the about (42) or help (41) screen; other codes leave it unchanged.
     */
    private void loadTexts(int code) {

        switch (code) {
            case 42:
                textLines = new String[]{
                        "",
                        "Developed by:",
                        "Nimbus Games",
                        "www.nimbusgames.example"};
                break;
            case 41:
                textLines = new String[]{
                        "Bring out the",
                        "MONSTER in you",
                        "by bashing it",
                        "out in the Arena",
                        "of Doom! Smash,",
                        "bash, trample,",
                        "strike, beat and",
                        "slam! With five",
                        "Arena Warriors",
                        "to choose from,",
                        "there's no",
                        "exhaustive means",
                        "to find a good",
                        "way to beat",
                        "someone up! And",
                        "when you're done",
                        "beating them up,",
                        "beat them up all",
                        "over again!",
                        "",
                        "Key Config",
                        " ",
                        "Keypad",
                        "1- Jump Left",
                        "3- Jump Right",
                        "2- Evade",
                        "LEFT/4- Move Left",
                        "FIRE/5- Punch",
                        "RIGHT/6- Move Right",
                        "8- Fireball", "7/9- Counter",
                        "     Attack", "0- Special Move"};
                break;
        }
    }

    /**
     * Runs when a startTransition cover ends. Sets screen 30 so the tick and paint do nothing,
     * shows a loading bar (31) before a fight or a connecting screen (33) before network work,
     * then loads on a new thread that ends with onScreenLoaded. Code 93 fetches the leaderboard
     * and lands on 50.
     */
    public final void changeScreen(final int code) {
        // Clear the previous screen
        paused = true;
        screen = 30;
        paused = false;

        if (code == 90) {
            screen = 31;
        } else if (code == 93 || code == 94) {
            screen = 33;
        }

        if (screen == 31) {
            try {
                // loading.png is loaded on this thread, before the loader starts, so drawLoading
                // has it for the first progress paint.
                if (loadingImage == null) {
                    loadingImage = Image.createImage("/loading.png");
                }
            } catch (Exception e) {
            }
        }

        // Load the resources of the next screen in the background
        new Thread() {
            int targetScreen = code;

            public final void run() {
                try {
                    if (targetScreen == 90) { // INGAME
                        try {
                            // loadProgress runs 0..10 and drawLoading draws it as loadProgress *
                            // 150 / 10 px, so 6 gives a 90 px bar.
                            loadProgress = 0;
                            stopSound();
                            loadProgress = 1;
                            // Create the life bar image
                            if (lifebarImage == null) {
                                lifebarImage = Image.createImage("/lifebar.png");
                            }

                            // Create background images
                            loadProgress = 2;
                            if (bgTopImage == null) {
                                bgTopImage = Image.createImage("/bgtop.png");
                            }
                            if (bgBottomImage == null) {
                                bgBottomImage = Image.createImage("/bgbottom.png");
                            }

                            // Create small portraits
                            loadProgress = 3;
                            if (smallPortraits == null) {
                                smallPortraits = new Image[5];
                                for (int i = 0; i < 5; i++) {
                                    if (smallPortraits[i] == null) {
                                        smallPortraits[i] = Image.createImage("/potrait" + i + ".png");
                                    }
                                }
                            }

                            // Initialise player 1
                            if (player == null) {
                                // Fighters are built on the first fight and reset on later ones,
                                // keeping the objects and loading each character's data again.
                                player = new Fighter(-50, groundY, 176, 208, 0, true, 0, playerChar);
                            } else {
                                player.reset(-50, groundY, playerChar);
                            }
                            loadProgress = 4;
                            player.loadCharacter(playerChar);
                            loadProgress = 6;

                            // Initialise player 2
                            if (enemy == null) {
                                enemy = new Fighter(146, groundY, 176, 208, 0, false, 1, enemyChar);
                            } else {
                                enemy.reset(146, groundY, enemyChar);
                            }
                            loadProgress = 8;
                            enemy.loadCharacter(enemyChar);
                            loadProgress = 10;
                        } catch (Exception e) {
                        }
                    } else if (targetScreen == 70) { // CHARACTER SELECTION
                        try {
                            if (selectSilverImage == null) {
                                selectSilverImage = Image.createImage("/silver.png");
                            }
                            if (selectBottomImage == null) {
                                selectBottomImage = Image.createImage("/bgbottom.png");
                            }
                            if (redImage == null) {
                                redImage = Image.createImage("/red.png");
                            }
                            if (frameImage == null) {
                                frameImage = Image.createImage("/frame.png");
                            }
                            if (storyImages == null) {
                                storyImages = new Image[5];
                                for (int i = 0; i < 5; i++) {
                                    if (storyImages[i] == null) {
                                        // Story images are decoded from animData with the
                                        // offset/length pairs at animOffsets indices 80..89, one
                                        // pair per character, skipping 4 bytes at each offset.
                                        storyImages[i] = Image.createImage(animData, animOffsets[80 + i * 2] + 4,
                                                animOffsets[80 + i * 2 + 1]);
                                    }
                                }
                            }
                            if (portraits == null) {
                                portraits = new Image[5];
                                for (int i = 0; i < 5; i++) {
                                    if (portraits[i] == null) {
                                        portraits[i] = Image.createImage("/p" + i + ".png");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("err" + e.getMessage());
                        }
                    } else if (targetScreen == 12) { // MAIN MENU
                        if (mainImage == null) {
                            mainImage = Image.createImage("/main.png");
                        }
                        if (sideImage == null) {
                            sideImage = Image.createImage("/side.png");
                        }
                        if (arrowImage == null) {
                            arrowImage = Image.createImage("/lrud.png");
                        }
                        if (silverImage == null) {
                            silverImage = Image.createImage("/silver.png");
                        }
                    } else if (targetScreen == 93) { // LEADERBOARD UPDATE
                        try {
                            // Load up the server response
                            scores = scoreLoader.fetch(scoreService.pendingScore, scoreService.count);
                            if (scores[0][0].equals("true")) {
                                showMessage = false;
                                for (int i = 0; i < scoreService.count; i++) {
                                    if (scores[2 + i][0].equals("-")) {
                                        scores[2 + i][0] = "Player";
                                    }
                                }
                                scoreService.pendingScore = 0;
                                scoreService.submit(scoreService.localScores[1], scores);
                            } else {
                                showMessage = true;
                                message = scores[0][1];
                                scores[1][0] = "0";
                                scores[1][1] = "0";
                            }
                        } catch (Exception e) {
                            showMessage = true;
                            message = "Connection error...";
                        }

                        // Whatever the outcome, the update ends on the leaderboard, 50.
                        targetScreen = 50;
                    } else if (targetScreen == 94) { // INVITE
                        try {
                            // Sends the invite the midlet collected; the reply's message is shown
                            // wrapped only when its status is not true.
                            String[][] reply = scoreLoader.sendInvite(mid.inviteTarget, mid.inviteMessage);
                            showMessage = true;
                            message = reply[0][1];
                            if (reply[0][0].equals("true")) {
                                showMessage = false;
                            }
                        } catch (Exception e) {
                            showMessage = true;
                            message = "Connection error...";
                        }
                    }
                } catch (Exception e) {
                    System.out.println(".." + e.getMessage());
                }
                // Come back to callee
                onScreenLoaded(targetScreen);
            }
        }.start();
    }

    /**
     * Locks input and starts the cover animation over the whole screen; when the tick sees it end
     * it calls changeScreen(nextScreen).
     */
    public final void startTransition(int nextScreen) {
        inputEnabled = false;
        transition.start(0, 0, 176, 208, 8, nextScreen, 10, 1);
    }

    private static final void initSound() {

        // Class.forName throws when either class is missing, which leaves msound null; the plain
        // player is created either way.
        try {
            // Use the media player only when available
            Class.forName("javax.microedition.media.Player");
            Class.forName("MediaSoundPlayer");
            msound = new MediaSoundPlayer();
        } catch (Exception e) {
        }
        sound = new SoundPlayer();
        sound.init();
    }

    public static void playSound(int type) {

        // Every sound stops what is playing first. Type 0 goes to the media player when there is
        // one; other types always use the plain player, with errors ignored.
        stopSound();
        if (type == 0) {
            if (msound == null) {
                sound.play(0, 50, 1, 1);
                return;
            }
            msound.play(0, 50, 1, 1);
            return;
        }
        try {
            sound.play(type, 50, 1, 1);
        } catch (Exception e) {
        }
    }

    /**
     * One player is stopped: the media one when it exists, else the plain one.
     */
    public static void stopSound() {
        (msound != null ? msound : sound).stop(0, 0);
    }

    private void handleSound() {
        // Toggles both players together and relabels menu item 3; the menu music restarts only
        // when sound is turned on from the main menu.
        try {
            // If sound already on turn off
            if (sound.enabled) {
                stopSound();
                sound.enabled = false;
                if (msound != null) {
                    msound.enabled = false;
                }
                menuItems[3] = "Sound Off";
                return;
            }
            sound.enabled = true;
            if (msound != null) {
                msound.enabled = true;
            }
            menuItems[3] = "Sound On";
            if (screen == 12) {
                playSound(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishes a screen switch on the loader thread: prepares state for newScreen, starts the
     * reveal (except after startup, 11) and sets screen last, so paint sees the new code only once
     * its data is ready.
     */
    public final void onScreenLoaded(int newScreen) {

        if (newScreen == 90) { // INGAME
            startGame();

        } else if (newScreen == 11) { // Startup
            // Startup steps the splash progress between loading sound, ani.bin, the random source,
            // menu images and the intro lines, then shows mid.session.
            mid.splashCanvas.advanceProgress();

            // Initialise sound
            initSound();
            mid.splashCanvas.advanceProgress();

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }

            mid.splashCanvas.advanceProgress();

            try {
                mid.splashCanvas.advanceProgress();
                try {
                    InputStream inputStream = "/ani.bin".getClass().getResourceAsStream("/ani.bin");
                    // ani.bin is read whole into a fixed 69363-byte buffer; readFully throws if
                    // the stream ends sooner, and the error is logged.
                    animData = new byte[69363];
                    new DataInputStream(inputStream).readFully(animData);
                    inputStream.close();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    errorLog = "here..";
                }

                mid.splashCanvas.advanceProgress();

                random = new Random(System.currentTimeMillis());

                mid.splashCanvas.advanceProgress();
                if (mainImage == null) {
                    mainImage = Image.createImage("/main.png");
                }

                if (sideImage == null) {
                    sideImage = Image.createImage("/side.png");
                }

                mid.splashCanvas.advanceProgress();
                mid.splashCanvas.advanceProgress();
                mid.splashCanvas.advanceProgress();

                // Four lines per character, 20 in all; drawFight shows lines (char - 1) * 4 to
                // (char - 1) * 4 + 3 in the fight intro.
                introLines = new String[]{"You dare to", "awaken the", "ancient", "disruption?", "Feel the", "fury of",
                        "Amazon!", " ", "I'll shock", "you to", "death!", " ", "The Demon", "Hand rules", "all!", " ",
                        "I call upon", "the Rains", "of Force", "to smite!"};
                mid.splashCanvas.advanceProgress();
            } catch (Exception e) {
                System.out.println("Init MAIN1 Images Error !");
                errorLog = errorLog + e.getMessage() + ">>";
            }

            // Fails when the side image could not be loaded
            sideImage.getWidth();

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }

            // -1 matches no character, so the first startRound comparison loads its opponent.
            loadedEnemyChar = -1;
            playerChar = 0;
            enemyChar = 0;
            frame = 0;
            mid.display.setCurrent(mid.session);

            playSound(0);

        } else if (newScreen == 12) { // MAIN MENU
            // The first visit builds the menu labels; later visits restart the menu music.
            if (menuItems == null) {
                menuItems = new String[]{
                        "Exhibition",
                        "Tournament",
                        "High Score",
                        "Sound On",
                        "Help",
                        "About",
                        "Invite",
                        "Exit"};
            } else {
                playSound(0);
            }

            // menuAnim 2 is the resting value at which drawMenu scrolls the option text.
            menuAnim = 2;
            // Each return to the menu clears tournament; menuKeys sets it again for Tournament.
            tournament = false;
            frame = 0;

        } else if (newScreen == 42 || newScreen == 41 || newScreen == 50) { // ABOUT / HELP / LEADERBOARD
            if (newScreen != 50) {
                loadTexts(newScreen);
            }

            try {
                if (silverImage == null) {
                    silverImage = Image.createImage("/silver.png");
                }
                if (bgTopImage == null) {
                    bgTopImage = Image.createImage("/stage.png");
                }
            } catch (Exception e) {
            }
            // Help and about open scrolled to the top.
            scrollOffset = 0;
            frame = 0;

        } else if (newScreen == 70) { // CHARACTER SELECTION
            // Slide the characters in
            selectSlide = -86;

            // Slot i sits on row i / 2: slots 0 and 1 on the first row, 2 and 3 on the second, 4
            // on the third; rows 1 and 2 share y 101, so the bottom line holds three portraits.
            slotX = new int[]{62, 116, 33, 89, 145};

            rowY = new int[]{72, 101, 101};

            // Currently selected character
            selectedChar = 0;

        } else if (newScreen == 20) { // EXIT SPLASH
            frame = 0;
            try {
                if (logoTop == null) {
                    logoTop = Image.createImage("/CompanyLogo.png");
                }
                if (logoMiddle == null) {
                    logoMiddle = Image.createImage("/CompanyLogo1.png");
                }
                if (logoBottom == null) {
                    logoBottom = Image.createImage("/CompanyLogo2.png");
                }
            } catch (Exception e) {
            }

            stopSound();
        }

        if (newScreen != 11) {
            // The reveal runs at the cover's speed with nextScreen 0, the case the tick handles by
            // unlocking input.
            transition.start(0, 0, 176, 208, 8, 0, transition.speed, 1);
        }

        // Set current state
        screen = newScreen;
        repaint();
        serviceRepaints();

        System.gc();
    }

    /**
     * lifebarImage is drawn full first; black rectangles then cover the lost part, 72 - bar px,
     * from the player's left end and the enemy's right end. Example: player bar 36 covers x 4..39.
     */
    private static void drawTopBars() {

        // Cover the lost part of both health bars
        g.setColor(0, 0, 0);
        g.fillRect(4, 17, 72 - playerLifeBar, 6);
        g.fillRect(100 + enemyLifeBar, 17, 72 - enemyLifeBar, 6);
    }

    /**
     * The same idea in the bar colour: the player cover runs from 42 + bar to 74 and the enemy
     * cover starts at 102, 32 - bar wide. A full 32 px bar is covered on two ticks of every four,
     * so it blinks.
     */
    private static void drawEnergyBars() {

        // Cover the missing part of both energy bars
        g.setColor(1, 11, 81);
        g.fillRect(42 + playerEnergyBar, 26, 32 - playerEnergyBar, 6);
        g.fillRect(102, 26, 32 - enemyEnergyBar, 6);

        // Blink full bars
        if (playerEnergyBar == 32 && frame % 4 > 1) {
            g.fillRect(42, 26, 32, 6);
        }
        if (enemyEnergyBar == 32 && frame % 4 > 1) {
            g.fillRect(102, 26, 32, 6);
        }
    }

    /**
     * Draws the fight in layers: background with shake, portraits, bars, names and rounds won,
     * fighters and effects, then the intro, banners or result panel by frame and roundEndTimer,
     * the help icon, the pause screen and the stripe wipe. It also advances state one step per
     * paint: the shake offsets, bannerX, the health refill, pauseFade and stripeStep.
     */
    private void drawFight() {

        // stageRedrawInterval is 1, so the background is redrawn every tick. flashRed turns the
        // screen red for one tick and hides the stage during it.
        if (frame % stageRedrawInterval == 0) {
            if (flashRed)
                g.setColor(255, 0, 0);
            else
                g.setColor(0, 0, 0);

            g.fillRect(0, 0, 176, 208);

            if (!hideBackground && !flashRed) {

                // Draw the background, the right halves mirrored
                g.drawImage(bgTopImage, stageOffsetX + shakeX, 23 + shakeY, Graphics.TOP | Graphics.LEFT);
                // The stage image is drawn twice, the second copy 124 px to the right and
                // mirrored; shakeX and shakeY move all four pieces together.
                dg.drawImage(bgTopImage, stageOffsetX + 124 + shakeX, 23 + shakeY, Graphics.TOP | Graphics.LEFT,
                        DirectGraphics.FLIP_HORIZONTAL);
                g.drawImage(bgBottomImage, stageOffsetX + shakeX, 23 + shakeY + 124, Graphics.TOP | Graphics.LEFT);
                dg.drawImage(bgBottomImage, stageOffsetX + 124 + shakeX, 23 + shakeY + 124,
                        Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

                // Ready for shaking down
                if (shakeY != 0) {
                    // shakeY decays 3, -3, 2, -2, 1, -1, 0, one step per paint, so a shake from 3
                    // lasts six paints; shakeX does the same from 2 in four.
                    if (shakeY == 3) {
                        shakeY = -3;
                    } else if (shakeY == -3) {
                        shakeY = 2;
                    } else if (shakeY == 2) {
                        shakeY = -2;
                    } else if (shakeY == -2) {
                        shakeY = 1;
                    } else if (shakeY == 1) {
                        shakeY = -1;
                    } else if (shakeY == -1) {
                        shakeY = 0;
                    }
                }

                // Ready for sideways shaking
                if (shakeX != 0) {
                    if (shakeX == 2) {
                        shakeX = -2;
                    } else if (shakeX == -2) {
                        shakeX = 1;
                    } else if (shakeX == 1) {
                        shakeX = -1;
                    } else if (shakeX == -1) {
                        shakeX = 0;
                    }
                }
            } else {
                // The red flash lasts one paint; the next paint draws the stage again.
                flashRed = false;
            }
        }

        // Draw the player avatars
        if (portraits != null) {
            // Each small portrait is clipped to 15x17 px; the enemy's is mirrored and
            // right-anchored at x 174.
            g.setClip(2, 25, 15, 17);
            g.drawImage(smallPortraits[playerChar - 1], 2, 25, Graphics.TOP | Graphics.LEFT);

            g.setClip(159, 25, 15, 17);
            dg.drawImage(smallPortraits[enemyChar - 1], 174, 25, Graphics.TOP | Graphics.RIGHT,
                    DirectGraphics.FLIP_HORIZONTAL);

            g.setClip(0, 0, 176, 208);
        }

        // Draw the life bar backdrop
        g.drawImage(lifebarImage, 88, 7, Graphics.TOP | Graphics.RIGHT);
        // The two life bar halves meet at x 88, the right one mirrored.
        dg.drawImage(lifebarImage, 88, 7, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

        // Draw fight timer
        TextRenderer.draw("" + timeLeft, 88, 17, 2, 1);

        // Draw player names
        TextRenderer.draw(fighterNames[playerChar - 1], 10, 4, 1, 0);
        TextRenderer.draw(fighterNames[enemyChar - 1], 166, 4, 1, 2);

        drawTopBars();

        drawEnergyBars();

        // Draw the won rounds
        if (wins > 0) {
            // One v per round won: wins beside the player's name, losses, which are the enemy's
            // wins, beside the enemy's.
            TextRenderer.draw(wins == 1 ? "v" : "vv", 19, 24, 1, 0);
        }

        if (losses > 0) {
            TextRenderer.draw(losses == 1 ? "v" : "vv", 157, 24, 1, 2);
        }

        // Draw the fighters in the right order
        if (player.drawnBehind) {
            player.draw(g);
            enemy.draw(g);
        } else {
            enemy.draw(g);
            player.draw(g);
        }

        // Effects are drawn after both bodies so neither fighter covers them.
        player.drawEffects(g);
        enemy.drawEffects(g);

        if (!roundOver) {
            // Intro with the story lines of both fighters
            if (!pauseRequested && frame > 10 && frame < 60) {
                g.setColor(0, 0, 0);
                if (frame <= 15) {
                    g.fillRect(0, 0, 176, (frame - 10) * 8);
                    g.fillRect(0, 208 - (frame - 10) * 8, 176, (frame - 10) * 8);
                } else if (frame < 55) {
                    g.fillRect(0, 0, 176, 52);
                    g.fillRect(0, 156, 176, 52);

                    // Draw clipped image segments
                    g.setClip(0, 2, 70, 50);
                    g.drawImage(storyImages[playerChar - 1], 0, 2, Graphics.TOP | Graphics.LEFT);

                    g.setClip(106, 158, 70, 55);
                    dg.drawImage(storyImages[enemyChar - 1], 176, 158, Graphics.TOP | Graphics.RIGHT,
                            DirectGraphics.FLIP_HORIZONTAL);

                    g.setClip(0, 0, 176, 208);

                    // Draw storyline for player 1
                    TextRenderer.draw(introLines[(playerChar - 1) * 4], 65, 2, 1, 0);
                    TextRenderer.draw(introLines[(playerChar - 1) * 4 + 1], 65, 14, 1, 0);
                    TextRenderer.draw(introLines[(playerChar - 1) * 4 + 2], 65, 26, 1, 0);
                    TextRenderer.draw(introLines[(playerChar - 1) * 4 + 3], 65, 38, 1, 0);

                    // Draw storyline for player 2
                    TextRenderer.draw(introLines[(enemyChar - 1) * 4], 17, 158, 1, 0);
                    TextRenderer.draw(introLines[(enemyChar - 1) * 4 + 1], 17, 170, 1, 0);
                    TextRenderer.draw(introLines[(enemyChar - 1) * 4 + 2], 17, 182, 1, 0);
                    TextRenderer.draw(introLines[(enemyChar - 1) * 4 + 3], 17, 194, 1, 0);
                } else {
                    g.fillRect(0, 0, 176, (60 - frame) * 8);
                    g.fillRect(0, 208 - (60 - frame) * 8, 176, (60 - frame) * 8);
                }
            }

            // Round and fight banners
            if (frame > 60 && frame <= 110 && !pauseRequested) {

                // bannerX brings the text in fast, lingers, then sends it off: 5 steps of 16 reach
                // 80, 10 steps of 1 reach 90 near the 88 px middle, 5 steps of 17 reach 175 at the
                // right edge. Frame 90 resets it for Fight, which repeats the pattern.
                if (frame >= 70 && frame < 75) {
                    bannerX += 16;
                } else if (frame >= 75 && frame < 85) {
                    bannerX += 1;
                } else if (frame >= 85 && frame < 90) {
                    bannerX += 17;
                } else if (frame == 90) {
                    bannerX = 0;
                } else if (frame > 90 && frame <= 95) {
                    bannerX += 16;
                } else if (frame > 95 && frame <= 105) {
                    bannerX += 1;
                } else if (frame > 105) {
                    bannerX += 17;
                }

                // Fill health bar process
                if (fillingHealth) {
                    // Health climbs 2 per paint and can reach 71 once before the clamp; filling
                    // stops when both fighters sit at maxHealth.
                    if (player.health <= maxHealth) {
                        player.health += 2;
                    } else if (player.health > maxHealth) {
                        player.health = maxHealth;
                    }
                    if (enemy.health <= maxHealth) {
                        enemy.health += 2;
                    } else if (enemy.health > maxHealth) {
                        enemy.health = maxHealth;
                    }
                    if (player.health == maxHealth && enemy.health == maxHealth) {
                        fillingHealth = false;
                    }
                }

                // Draw the letter box
                if (frame > 70 && frame < 110) {
                    // The banner strip: a 2 px line grows 35 px per frame to 175 by frame 75,
                    // opens to fontHeight + 4 around y 104 over frames 76..78, holds, then closes
                    // over frames 106..109.
                    g.setColor(0, 0, 0);
                    if (frame <= 75) {
                        g.fillRect(0, 104, (frame - 70) * 35, 2);
                    } else if (frame > 75 && frame < 79) {
                        g.fillRect(0, 104 - (TextRenderer.fontHeight + 4) / 6 * (frame - 75), 176,
                                (TextRenderer.fontHeight + 4) / 3 * (frame - 75));
                    } else if (frame > 105) {
                        g.fillRect(0, 104 - (TextRenderer.fontHeight + 4) / 6 * (110 - frame), 176,
                                (TextRenderer.fontHeight + 4) / 3 * (110 - frame));
                    } else {
                        g.fillRect(0, (208 - (TextRenderer.fontHeight + 4)) >> 1, 176, TextRenderer.fontHeight + 4);
                    }
                }

                if (frame >= 70 && frame < 90) {
                    // Frames 70..89 show Round and 91..110 show Fight.
                    TextRenderer.draw("Round " + round, bannerX, ((208 - TextRenderer.fontHeight) >> 1) + 1, 3, 1);
                }

                if (frame > 90) {
                    TextRenderer.draw("Fight", bannerX, ((208 - TextRenderer.fontHeight) >> 1) + 1, 3, 1);
                }
            }
        } else {
            // Result letter box
            g.setColor(0, 0, 0);
            // The result panel repeats the line-then-open steps on roundEndTimer, holds a 90 px
            // panel from y 54 from 20 to 50 and closes over 51..59.
            if (roundEndTimer <= 5) {
                g.fillRect(0, 104, roundEndTimer * 35, 2);
            } else if (roundEndTimer > 5 && roundEndTimer < 20) {
                g.fillRect(0, 104 - (TextRenderer.fontHeight + 4) / 6 * (roundEndTimer - 5), 176,
                        (TextRenderer.fontHeight + 4) / 3 * (roundEndTimer - 5));
            } else if (roundEndTimer > 50) {
                g.fillRect(0, 104 - (TextRenderer.fontHeight + 4) / 6 * (60 - roundEndTimer), 176,
                        (TextRenderer.fontHeight + 4) / 3 * (60 - roundEndTimer));
            } else {
                g.fillRect(0, 54, 176, 90);
            }

            // Win or lose shows for timer values 2..19; the score lines then appear one by one
            // after 25, 30, 35 and 40.
            if (roundEndTimer < 20 && roundEndTimer > 1) {
                if (playerWon) {
                    TextRenderer.draw("You Win", 88, (208 - TextRenderer.largeFontHeight) >> 1, 3, 1);
                } else {
                    TextRenderer.draw("You Lose", 88, (208 - TextRenderer.largeFontHeight) >> 1, 3, 1);
                }
            } else {
                if (roundEndTimer > 25) {
                    TextRenderer.draw("Time :", 20, 74, 1, 0);
                    TextRenderer.draw("" + roundScore[0], 156, 74, 1, 2);
                }

                if (roundEndTimer > 30) {
                    TextRenderer.draw("Life :", 20, 89, 1, 0);
                    TextRenderer.draw("" + roundScore[1], 156, 89, 1, 2);
                }

                if (roundEndTimer > 35) {
                    TextRenderer.draw("Perfect :", 20, 104, 1, 0);
                    TextRenderer.draw("" + roundScore[2], 156, 104, 1, 2);
                }

                // Draw total score
                if (roundEndTimer > 40) {
                    TextRenderer.draw("Total :", 20, 119, 1, 0);
                    TextRenderer.draw("" + totalScore, 156, 119, 1, 2);
                }
            }
        }

        // Paint the Help Icon
        if (pauseState == 0) {
            // The help icon bobs by up to 2 px, as frame % 6 / 2 gives 0, 1 or 2.
            TextRenderer.draw("?", 3, 196 - frame % 6 / 2, 2, 0);
        }

        // Display the pause screen
        if (paused) {
            g.setColor(0, 0, 0);

            // pauseFade steps one per paint. Pausing from 0 wipes the stripes in over seven paints
            // before the full screen; resuming from 8 wipes them out, and paused clears at 0.
            if (pauseRequested) {
                pauseFade++;
            } else if (!pauseRequested && pauseFade > 0) {
                pauseFade--;

                if (pauseFade <= 0) {
                    paused = false;
                }
            }

            if (pauseFade >= 8) {
                g.fillRect(0, 0, 176, 208);

                // Pause blinks, shown when pauseFade % 6 is 4 or 5.
                if (pauseFade % 6 > 3) {
                    TextRenderer.draw("Pause", 88, 8, 3, 1);
                }

                g.drawImage(portraits[playerChar - 1], 10, 15, Graphics.TOP | Graphics.LEFT);
                g.drawImage(portraits[enemyChar - 1], 166, 15, Graphics.TOP | Graphics.RIGHT);

                TextRenderer.draw("VS", 88, 35, 3, 1);

                // Draw the key config
                for (int i = 22; i < 33; i++) {
                    // textLines 22..32 are the Keypad heading and key lines of the help text
                    // startGame loads.
                    TextRenderer.draw(textLines[i], 20, 58 + (i - 22) * 12, 1, 0);
                }

                if (pauseState == 1) {
                    TextRenderer.draw("Resume", 3, 195, 1, 0);
                    TextRenderer.draw("Exit", 173, 195, 1, 2);
                } else if (pauseState == 2) {
                    TextRenderer.draw("Resume", 3, 195, 1, 0);
                }
            } else {
                drawStripes(pauseFade);
            }
        }

        // Stripe wipe shown between tournament opponents. stripeStep counts up to 7 while stripesIn
        // is set and down afterward.
        if (stripesIn && stripeStep == 7) {
            stripesIn = false;
        }
        // stripeStep climbs 1..7 while stripesIn is set, which is cleared on reaching 7, then
        // falls 6..0, so drawStripes gets steps 0..7 here.
        if (stripesIn ? stripeStep++ < 8 : stripeStep-- > 0) {
            drawStripes(stripeStep);
        }
    }

    /**
     * Covers the screen with 64 stripes 4 px high, 256 px in all, even ones from the left and odd
     * ones from the right, each step * (176 / (8 - step)) px wide. Step 2 gives 2 * 29 = 58 px and
     * step 4 gives 4 * 44 = 176, the full width; step 0 draws nothing, and step must stay below 8
     * to avoid dividing by zero.
     */
    private void drawStripes(int step) {
        int stripeX;
        stripeWidth = 176 / (8 - step);
        // Alternate stripes grow from the left and from the right
        for (int j = 0; j < 64; j++) {
            stripeX = (j % 2 == 0) ? 0 : 176 - step * stripeWidth;
            g.fillRect(stripeX, j * stripeHeight, step * stripeWidth, stripeHeight);
        }
    }

    /**
     * Screen 11 blinks Press Any Key, 5 frames on and 5 off. Screen 12 shows the current item
     * inside a button whose width pulses 0, 1, 2, 1 px per side over 8 frames.
     */
    private void drawMenu() {

        g.drawImage(mainImage, 88, 0, Graphics.TOP | Graphics.HCENTER);

        // Prompt user for some action in initial screen only
        if (screen == 11) {
            if (frame % 10 < 5) {
                TextRenderer.draw("Press Any Key", 88, 124, 1, 1);
            }
        } else {

            switch (frame % 8 / 2) {
                case 0:
                    buttonGrow = 0;
                    break;
                case 2:
                    buttonGrow = 2;
                    break;
                case 1:
                case 3:
                    buttonGrow = 1;
            }

            labelWidth = TextRenderer.textWidth(menuItems[menuIndex], 3);

            drawButtonFrame(0, 167, 176, 25);

            // Scroll the option in from both sides
            if (menuAnim == 2) {
                // While menuAnim rests at 2 the label also scrolls right 3 px per frame in two
                // copies, each clipped to one half of the screen.
                TextRenderer.drawClipped(menuItems[menuIndex], -20 + frame % 88 * 3, 174, 1, 0, 0, 0, 88, 208);

                TextRenderer.drawClipped(menuItems[menuIndex], 68 + frame % 88 * 3, 174, 1, 0, 88, 0, 88, 208);
            }

            // Draw the menu string inside the button
            drawMenuButton(((176 - labelWidth) >> 1) - buttonGrow, 159, labelWidth + buttonGrow * 2);
            // The large centred label is clipped to a band labelWidth * 2 wide starting at 88 -
            // labelWidth.
            TextRenderer.drawClipped(menuItems[menuIndex], 88, 173, 3, 1, 88 - labelWidth, 174, labelWidth * 2, 186);
        }
    }

    /**
     * Draw a button in the given location with given size.
     */
    private void drawMenuButton(int x, int y, int width) {
        // The side caps sit outside the frame: the left cap right-anchored at x, the mirrored
        // right cap left-anchored at x + width.
        drawButtonFrame(x, y, width, sideImage.getHeight() - 1);
        g.drawImage(sideImage, x, y, Graphics.TOP | Graphics.RIGHT);
        dg.drawImage(sideImage, x + width, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Draw a button frame with resolution width x height.
     */
    private static void drawButtonFrame(int x, int y, int width, int height) {
        // A black box of height + 1 px with coloured 1 px lines placed symmetrically at 1, 2, 4, 6
        // and 8 px from the top and bottom.
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, height + 1);
        g.setColor(161, 162, 169);
        g.fillRect(x, y + 1, width, 1);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(0, 167, 214);
        g.fillRect(x, y + 2, width, 1);
        g.fillRect(x, y + height - 2, width, 1);
        g.setColor(98, 101, 113);
        g.fillRect(x, y + 4, width, 1);
        g.fillRect(x, y + height - 4, width, 1);
        g.fillRect(x, y + 8, width, 1);
        g.fillRect(x, y + height - 8, width, 1);
        g.setColor(201, 202, 205);
        g.fillRect(x, y + 6, width, 1);
        g.fillRect(x, y + height - 6, width, 1);
    }

    private void drawScores() {
        // The same nested black-to-red gradient as the help screen; see drawGradient for the
        // numbers.
        drawGradient(g, 0, 40, 176, 168, 50, 0, "0|0|0|255|50|0|&");

        if (silverImage != null) {
            dg.drawImage(silverImage, 88, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(silverImage, 88, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
        }

        if (inputEnabled) {
            // Display the header string
            g.setColor(0, 0, 0);
            g.fillRect(0, 11, 176, TextRenderer.fontHeight + 4);
            TextRenderer.draw("HALL OF FAME", 88, 13, 3, 1);
        }

        // Display the server message instead of the table
        if (showMessage) {
            drawWrappedText(message);
            return;
        }

        // Rows come from scores[2..] for scoreService.count entries, 15 px apart from y 57; a row
        // that throws while drawing, such as a missing entry, shows Player and 0.
        for (int i = 0; i < scoreService.count; i++) {
            try {
                TextRenderer.draw((i + 1) + ". ", 15, 57 + i * 15, 1, 0);
                TextRenderer.draw(scores[i + 2][0], 30, 57 + i * 15, 1, 0);
                TextRenderer.draw(scores[i + 2][1], 161, 57 + i * 15, 1, 2);
            } catch (Exception e) {
                TextRenderer.draw((i + 1) + ". ", 15, 57 + i * 15, 1, 0);
                TextRenderer.draw("Player", 30, 57 + i * 15, 1, 0);
                TextRenderer.draw("0", 161, 57 + i * 15, 1, 2);
            }
        }

        // Flash own score and rank
        if (frame % 4 > 1) {
            // Own score and rank blink on two ticks of every four; a negative local score is not
            // shown.
            if (scoreService.localScores[1] >= 0) {
                TextRenderer.draw("Your Score: " + scoreService.localScores[1], 88, 148, 1, 1);
            }

            if (scores[1][1] != null) {
                TextRenderer.draw("Your Rank: " + scores[1][1], 88, 163, 1, 1);
            }
        }

        TextRenderer.draw("Update", 3, 195, 1, 0);
        TextRenderer.draw("Back", 173, 195, 1, 2);
    }

    /**
     * Draws a message wrapped at about 14 characters, followed by the e-mail address from the app properties.
     */
    private static void drawWrappedText(String text) {

        int length = text.length();
        int y = 66;
        String email;
        int emailLength;
        try {
            email = mid.getAppProperty("email");
            emailLength = email.length();
        } catch (Exception e) {
            email = "";
            emailLength = 0;
        }

        try {
            int pos = 0;
            int emailStart = 0;
            while (pos < length) {
                int next;
                // Each line breaks at the last space at or before pos + 14. Example: "Connection
                // error..." has 19 chars; lastIndexOf(' ', 14) is 10, so Connection is drawn and
                // pos moves to 11; 11 + 14 reaches the end, so error... is the last line, followed
                // by the e-mail lines.
                if (pos + 14 < length) {
                    int cut = text.lastIndexOf(' ', pos + 14);
                    TextRenderer.draw(text.substring(pos, cut), 88, y, 1, 1);
                    next = cut + 1;
                }
                // Print the last token and the e-mail address
                else {
                    TextRenderer.draw(text.substring(pos), 88, y, 1, 1);
                    y += 18;
                    String tail;
                    // An address over 14 characters is drawn in pieces 14 px apart, cut at its
                    // last space and at its '@'; the final piece starts at the last cut.
                    if (emailLength > 14) {
                        int cut = email.lastIndexOf(' ');
                        // An address with no space breaks at its '@' alone.
                        if (cut < 0) {
                            cut = email.lastIndexOf('@');
                        } else if (emailLength - cut > 14) {
                            TextRenderer.draw(email.substring(emailStart, cut), 88, y, 1, 1);
                            emailStart = cut + 1;
                            cut = email.lastIndexOf('@');
                            y += 14;
                        }
                        TextRenderer.draw(email.substring(emailStart, cut), 88, y, 1, 1);
                        y += 14;
                        tail = email.substring(cut);
                    } else {
                        tail = email;
                    }
                    TextRenderer.draw(tail, 88, y, 1, 1);
                    next = length;
                }
                pos = next;
                y += 14;
            }

            // Reset the clipping bound
            g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
        }
    }

    /**
     * Draw the gradient of given colour combinations.
     * The spec holds the start and end colour as "r|g|b|r|g|b|".
     */
    private void drawGradient(Graphics graphics, int x, int y, int w, int h, int bands, int mode, String spec) {

        String token = "";
        int[] start = new int[6];
        int[] step = new int[3];
        int field = 0;
        int dy = 0;
        int pos = 0;
        // Parses six '|'-terminated numbers: three start channels, then three end channels turned
        // into per-band steps; anything after the sixth '|' is never read. With
        // "0|0|0|255|50|0|&", 50 bands and mode 0 there are 25 bands and steps 10, 2 and 0.
        while (field != 6) {
            if (spec.charAt(pos) == '|') {
                if (field >= 3) {
                    step[field - 3] = (Short.parseShort(token) - start[field - 3]) / ((mode == 0) ? (bands / 2) : bands);
                } else {
                    start[field] = Short.parseShort(token);
                }
                token = "";
                field++;
            } else {
                token = token + spec.charAt(pos);
            }
            pos++;
        }

        // In mode 0, h 168 and 50 bands give 168 / 50 = 3 plus 3 / 50 = 0, so 3 px bands; other
        // modes round h / bands up.
        int bandHeight = (mode == 0) ? (h / bands) + (h / bands / bands) : ((h / bands) + ((h % bands) > 0 ? 1 : 0));

        graphics.setClip(x, y, w, h);

        for (int i = 0; i < ((mode == 0) ? (bands / 2) : bands); i++) {
            graphics.setColor(start[0] + i * step[0],
                    start[1] + i * step[1],
                    start[2] + i * step[2]);

            // Mode 0 draws nested bands, others stacked bands
            if (mode == 0) {
                // Mode 0 nests each band inside the last, inset bandHeight px more at top and
                // bottom, so band 24 is (240, 48, 0) and 168 - 144 = 24 px tall in the middle.
                g.fillRect(x, y + dy, w, h - dy * 2);
            } else {
                g.fillRect(x, y + dy, w, bandHeight);
            }
            dy += bandHeight;
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * scrollOffset is 0 or a negative multiple of 112, eight 14 px lines. The first line drawn is
     * -scrollOffset / 14 and at most nine are drawn, those whose offset is 0..126. A line after an
     * empty one is a heading, drawn 5 px further left and 2 px higher.
     */
    private void drawHelp() {
        drawGradient(g, 0, 40, 176, 168, 50, 0, "0|0|0|255|50|0|&");

        if (silverImage != null) {
            dg.drawImage(silverImage, 88, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(silverImage, 88, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
        }

        if (inputEnabled) {
            // Display the header string
            g.setColor(0, 0, 0);
            g.fillRect(0, 11, 176, TextRenderer.fontHeight + 4);
            TextRenderer.draw(screen == 42 ? "ABOUT" : "HELP", 88, 13, 3, 1);
        }

        // Display the visible lines
        int last = -scrollOffset / 14 + 9;

        if (last > textLines.length) {
            last = textLines.length;
        }
        for (int i = -scrollOffset / 14; i < last; i++) {
            if (14 * i + scrollOffset >= 0 && 14 * i + scrollOffset <= 126) {
                if (i != 0 && textLines[i - 1].equals("")) {
                    TextRenderer.draw(textLines[i], 12, 55 + 14 * i + scrollOffset - 1, 1, 0);
                } else {
                    TextRenderer.draw(textLines[i], 17, 57 + 14 * i + scrollOffset, 1, 0);
                }
            }
        }

        // Draw the scroll arrow
        if (8 - scrollOffset / 14 < textLines.length - 1) {
            // The down arrow shows while lines remain past the visible ones; at the end, once
            // scrolled, the arrow flips to point up.
            g.drawImage(arrowImage, 84, 198 - frame % 3, Graphics.TOP | Graphics.LEFT);
        } else if (scrollOffset < 0) {
            dg.drawImage(arrowImage, 84, 198 - frame % 3, Graphics.TOP | Graphics.LEFT,
                    DirectGraphics.FLIP_VERTICAL);
        }

        TextRenderer.draw("Back", 173, 195, 1, 2);
    }

    /**
     * Draws a red gradient, mirrored steel art, then, once frame passes 12 with input enabled, the
     * five portraits, a blinking marker, the name and the selected story image. selectSlide rises
     * from -86 by 9 per early paint and is held at 0, which selectKeys waits for.
     */
    private void drawCharacterSelect() {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        // Fill a gradient background
        int green = 0;
        int red = 34;

        // 17 overlapping bands, each 9 px lower and 1 px taller than the last; red runs 47 to 255
        // in steps of 13, green rises by 4 until capped at 50.
        for (int i = 0; i < 17; i++) {
            green += 4;
            if (green >= 50) {
                green = 50;
            }
            red += 13;
            g.setColor(red, green, 0);
            g.fillRect(0, 50 + i * 10 - i, 176, 10 + i);
        }

        // Draw the steel backdrop, the right half mirrored
        if (selectSilverImage != null) {
            g.drawImage(selectSilverImage, 88, 0, Graphics.TOP | Graphics.RIGHT);
            dg.drawImage(selectSilverImage, 88, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        if (selectBottomImage != null) {
            g.drawImage(selectBottomImage, 88, 144, Graphics.TOP | Graphics.RIGHT);
            dg.drawImage(selectBottomImage, 88, 144, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        if (frame < 10 && inputEnabled && selectSlide < 0) {
            selectSlide += 9;
        }

        if (frameImage != null) {
            g.drawImage(frameImage, 88, 17, Graphics.TOP | Graphics.RIGHT);
            dg.drawImage(frameImage, 88, 17, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        if (selectSlide > 0)
            selectSlide = 0;

        // Draw the menu content only if animation finished
        if (frame > 12 && inputEnabled) {

            // Draw the avatars of players
            for (int i = 0; i < 5; i++) {
                g.drawImage(portraits[i], slotX[i], rowY[i / 2] + 15, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Draw the selection
            if (redImage != null) {
                for (int i = 0; i < 5; i++) {
                    if (i == selectedChar && frame % 6 > 2) {
                        // The marker pairs redImage with its mirror, meeting at slotX - 1, and
                        // blinks on three frames of six.
                        g.drawImage(redImage, slotX[i] - 1, rowY[i / 2] + 8 + 15,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        dg.drawImage(redImage, slotX[i] - 1, rowY[i / 2] + 8 + 15,
                                Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    }
                }
            }

            // Draw selected character name
            TextRenderer.draw(fighterNames[selectedChar], 88, 20, 2, 1);

            if (storyImages != null) {
                g.setClip(0, 126, 176, 70);
                // The clip is 70 px tall and the image alternates between y 126 and 56 every three
                // frames, showing a different 70 px band.
                g.drawImage(storyImages[selectedChar], 88, 126 - (frame % 6 > 2 ? 70 : 0),
                        Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, 176, 208);
            }
        }

        TextRenderer.draw("Select", 3, 195, 1, 0);
        TextRenderer.draw("Back", 173, 195, 1, 2);
    }

    private void drawInviteReply() {
        // The wrapped view shows a failure or server message; otherwise message is drawn as one
        // centred line.
        if (showMessage) {
            drawWrappedText(message);
            return;
        }
        TextRenderer.draw(message, 88, 94, 1, 1);
    }

    private void drawLoading() {
        // Screen 31 draws the progress bar under loading.png; screen 33 draws Connecting with one
        // to three dots cycling each frame.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        // Draw the preloader bar
        if (screen == 31) {
            g.setColor(255, 30, 0);
            g.fillRect(13, 153, loadProgress * 150 / 10, 14);
            g.drawImage(loadingImage, 88, 153, Graphics.TOP | Graphics.HCENTER);
        }

        // Draw dot animation and wait message
        if (screen == 33) {
            TextRenderer.draw("Connecting", 88, 104, 1, 1);
            TextRenderer.draw(" " + (frame % 3 == 0 ? "." : frame % 3 == 1 ? ".." : "..."), 124, 104, 1, 0);
        }
    }

    private static void drawSplash() {

        // Fill the background with white
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(logoTop, 88, 15, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(logoMiddle, 88, 99 - logoMiddle.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(logoBottom, 88, 193, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void menuKeys(int keyCode) {

        // On screen 11 any key opens the menu. On 12, FIRE, 5 or key -6 picks the option; left,
        // up, 4 or 2 and right, down, 6 or 8 cycle menuIndex through the 8 items with wraparound,
        // and other keys are ignored.
        int gameAction = getGameAction(keyCode);

        // Any key leaves the initial screen
        if (screen == 11) {
            startTransition(12);
            return;
        }

        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && keyCode != -6) {
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4
                    || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (menuItems.length - 1);
                }
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6
                    || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex > menuItems.length - 1) {
                    menuIndex = 0;
                }
            } else {
                return;
            }

            // A change locks input and starts the menuAnim countdown from 8 that the tick runs.
            menuAnim = 8;
            inputEnabled = false;
            repaint();
            serviceRepaints();
            return;
        }

        if (menuIndex == 0) {
            tournament = false;
            startTransition(70);
        } else if (menuIndex == 1) {
            tournament = true;
            startTransition(70);
        } else if (menuIndex == 2) {
            startTransition(50);
        } else if (menuIndex == 3) {
            // Enable and disable sound during runtime
            handleSound();
            repaint();
        } else if (menuIndex == 4) {
            startTransition(41);
        } else if (menuIndex == 5) {
            startTransition(42);
        } else if (menuIndex == 6) {
            // Invite builds a form with a 10-digit numeric number field and a 40-character
            // message, prefilled from the midlet, and shows it; the midlet handles its commands.
            mid.phoneField = new TextField("Your Friend's Phone No:", mid.inviteTarget, 10, TextField.NUMERIC);

            mid.messageField = new TextField("Message:", mid.inviteMessage, 40, TextField.ANY);

            mid.mainForm = new Form("Invite Friend");
            mid.mainForm.append(mid.phoneField);
            mid.mainForm.append(mid.messageField);
            mid.mainForm.append("Note: Invite your friends to download this game");

            mid.mainForm.addCommand(mid.inviteCommand);
            mid.mainForm.addCommand(mid.cancelCommand);
            mid.mainForm.setCommandListener(mid);
            mid.display.setCurrent(mid.mainForm);
        } else {
            // The last item, Exit, goes to the exit splash, 20.
            startTransition(20);
        }
    }

    private void scoresKeys(int keyCode) {
        // Any key first clears a shown server message and resets scores to the empty table. Key
        // -6, drawn as Update, asks for a username when there is none, else goes through the
        // connecting screen (93) to fetch the leaderboard; -7, drawn as Back, returns to the menu.
        try {
            getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Dismiss the server message
        if (showMessage) {
            showMessage = false;
            scores = scoreService.emptyTable;
            return;
        }

        if (keyCode == -6) {
            if (scoreService.username == null) {
                // Ask for a username once. The midlet's command listener starts the update.
                mid.usernameField = new TextField("Username:", "", 20, TextField.ANY);

                mid.mainForm = new Form("Login");
                mid.mainForm.append(mid.usernameField);

                mid.mainForm.addCommand(mid.loginCommand);
                mid.mainForm.addCommand(mid.cancelCommand);
                mid.mainForm.setCommandListener(mid);
                mid.display.setCurrent(mid.mainForm);
            } else {
                startTransition(93);
            }
        } else if (keyCode == -7) {
            startTransition(12);
        }
    }

    private void helpKeys(int keyCode) {
        if (keyCode == -7) {
            startTransition(12);
            return;
        }

        int gameAction = getGameAction(keyCode);

        if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            if (9 - scrollOffset / 14 < textLines.length) {
                scrollOffset -= 112;
            }
        } else if ((gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) && scrollOffset < 0) {
            scrollOffset += 112;
        }

        repaint();
        serviceRepaints();
    }

    private void selectKeys(int keyCode) {
        // Keys are ignored until selectSlide reaches 0. Selecting sets playerChar to selectedChar
        // + 1, as character numbers are 1-based from here on.
        int gameAction = getGameAction(keyCode);
        // Handle input only when the slide-in animation is done
        if (selectSlide == 0) {
            if (keyCode == -7) {
                startTransition(12);
                return;
            }

            if (keyCode == -6 || gameAction == Canvas.FIRE) {
                playerChar = selectedChar + 1;
                if (!tournament) {
                    // Pick a different random opponent
                    int pick = 1 + Math.abs(random.nextInt() % 5);
                    enemyChar = pick == playerChar ? 1 + (pick + 1) % 5 : pick;
                } else {
                    // A tournament starts at character 1, or 2 when the player is 1; startRound
                    // then walks upward.
                    enemyChar = playerChar == 1 ? 2 : 1;
                }

                startTransition(90);
                return;
            }

            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                selectedChar--;
                if (selectedChar < 0) {
                    selectedChar = 4;
                }
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                selectedChar++;
                if (selectedChar > 4) {
                    selectedChar = 0;
                }
            }
        }
    }

    /**
     * Key -6 toggles the pause; -7 leaves the fight only from the pause screen, submitting the
     * tournament score first. Moves are taken only during play from frame 110 on with
     * inputCooldown at 3 or less, from standing on the ground, or key 5 during a jump for the jump
     * attack.
     */
    private void fightKeys(int keyCode) {
        // Toggle pause
        if (keyCode == -6) {
            if (pauseState == 0) {
                // Pausing starts pauseFade at 0 so the stripes wipe in; resuming starts it at 8 so
                // they wipe out.
                pauseFade = 0;
                pauseRequested = true;
                pauseState = 1;
                paused = true;
            } else {
                pauseRequested = false;
                pauseFade = 8;
                pauseState = 0;
            }

            repaint();
            serviceRepaints();
            return;
        }

        // Exit the game from the pause screen
        if (keyCode == -7) {
            if (pauseState > 0) {
                if (tournament) {
                    scoreService.pendingScore = totalScore;
                    scoreService.submit(totalScore, scores);
                }
                startTransition(12);
            }
            return;
        }

        if (!roundOver && pauseState == 0 && frame >= 110 && inputCooldown <= 3) {
            int gameAction = getGameAction(keyCode);

            if (player.state == 6 && player.y == groundY
                    || keyCode == Canvas.KEY_NUM5 && player.state == 9) {
                // holdCount counts presses taken while standing, for keyReleased to read.
                if (holdCount == 0) {
                    holdCount = 1;
                } else if (holdCount > 0) {
                    holdCount++;
                }
                keyReleasedFlag = false;

                // Jumps, keys 1 and 3, also need inputCooldown at 0.
                if (keyCode == Canvas.KEY_NUM1 && inputCooldown == 0) {
                    player.setState(9);
                    player.move(-8, 0);
                    return;
                }

                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    player.setState(player.state == 9 ? 10 : 0);
                    return;
                }

                if (keyCode == Canvas.KEY_NUM3 && inputCooldown == 0) {
                    player.setState(9);
                    player.move(8, 0);
                    return;
                }

                if (keyCode == Canvas.KEY_NUM2) {
                    player.setState(2);
                    return;
                }

                if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    // Pressing left while facing 0, away from an enemy on the right, during its
                    // punch, jump attack or special enters state 1 instead of walking; right does
                    // the same when facing 1 and also earns one energy.
                    if ((enemy.state == 0 || enemy.state == 10 || enemy.state == 7) && player.facing == 0) {
                        player.setState(1);
                        player.jumpDirection = player.facing;
                    } else {
                        player.setState(8);
                        player.move(-8, 0);
                    }
                    return;
                }

                if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                    if ((enemy.state == 0 || enemy.state == 10 || enemy.state == 7) && player.facing == 1) {
                        player.setState(1);
                        player.energy++;
                        player.jumpDirection = player.facing;
                    } else {
                        player.setState(8);
                        player.move(8, 0);
                    }
                    return;
                }

                if (keyCode == Canvas.KEY_NUM0) {
                    // The special needs a full 35 energy; specialDistance is the gap to the enemy
                    // pushed out by the enemy's body box x offset.
                    if (player.energy == 35) {
                        distance = Math.abs(player.x - enemy.x);
                        player.setState(7);
                        specialDistance = computeDistance(enemy.x, player.x,
                                enemy.boxes[0]);
                    }
                    return;
                }

                // The fireball, state 13, needs at least 11 energy.
                if (keyCode == Canvas.KEY_NUM8 && player.energy >= 11) {
                    player.setState(13);
                    specialDistance = computeDistance(enemy.x, player.x,
                            enemy.boxes[0]);
                }
            }
            // Counter attack after being hit
            else if (player.state == 3 && enemy.state != 7 && enemy.state != 13
                    && player.y == groundY && player.jumpOffset == 0
                    && (keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9)) {
                // A counter works only from the hit state, on the ground, while the enemy is not
                // in its special or fireball state.
                player.setState(12);
            }
        }
    }

    /**
     * Returns from - to moved a further margin away from zero. Example: from 100, to 60, margin 5
     * gives 45; from 60, to 100 gives -45.
     */
    private static int computeDistance(int from, int to, int margin) {
        int gap = from - to;
        return gap < 0 ? gap - margin : gap + margin;
    }

    private void fightKeyRepeated(int keyCode) {
        if (!roundOver && pauseState == 0 && frame > 60) {
            getGameAction(keyCode);
        }
    }

    private void fightKeyReleased(int keyCode) {
        getGameAction(keyCode);
    }

    public final void run() {
    }
}

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter of the arena, drawn in a 60 x 64 frame that faces right and is mirrored to face
 * left. A character's eight images hold their frames side by side: 0 stand (2 frames) and walk
 * (2), 1 punch, 2 jump and jump attack, 3 hit, evade and back-step, 4 counter attack, 5 special
 * and fireball throw, 6 the fireball (16 x 12: flying, bursting) and 7 the special's effect
 * (40 x 48, 2 frames, 4 for character 5).
 */
public final class Fighter extends FighterBody {

    public int health;
    public int energy;
    public int state;

    // 0 when the opponent is to the right, 1 when it is to the left
    public int facing;
    public int characterType;
    public int width = 60;

    // Body box, then attack box, each as x offset, y offset, width and height
    public int[] boxes = {18, 4, 24, 60, 0, 0, 0, 0};

    // Fireball: [0] 1 while it flies and 2 on the tick after it lands, [1] and [7] its left and
    // right ends, [2] its top, [3] its step per tick
    public int[] projectile = new int[13];

    public int specialActive;
    public Image specialImage;
    public int specialX;
    public int specialY;

    public int hitCooldown;
    // Ticks into a jump, 0 on the ground
    public int jumpOffset;
    // 0 left, 1 right
    public int jumpDirection;
    public boolean guarding;
    public boolean drawnBehind;

    // Height above the ground at each tick of a jump
    private static final int[] JUMP = {0, 12, 22, 30, 36, 40, 40, 36, 30, 22, 12, 0};

    // Image and first frame of each state
    private static final int[] IMAGE = {1, 3, 3, 3, 0, 0, 0, 5, 0, 2, 2, 0, 4, 5};
    private static final int[] FRAME = {0, 2, 1, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 1};

    private Image[] images;
    private boolean human;
    private int arenaWidth;

    // Ticks spent in the current state
    private int tick;
    private int specialStep;

    public Fighter(int x, int y, int arenaWidth, int arenaHeight, int energy, boolean human, int facing,
                   int type) {
        this.arenaWidth = arenaWidth;
        this.human = human;
        reset(x, y, type);
        this.energy = energy;
        this.facing = facing;
    }

    /**
     * Sets up the fighter for a new fight, its health at 1 for the banners to fill.
     */
    public void reset(int x, int y, int type) {
        setPosition(x, y);
        characterType = type;
        health = 1;
        energy = 0;
        facing = human ? 0 : 1;
        setState(6);
        hitCooldown = 0;
        for (int i = 0; i < 13; i++) {
            projectile[i] = 0;
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        jumpOffset = 0;
    }

    /**
     * Decodes the character's eight images from ani.bin.
     */
    public void loadCharacter(int type) {
        images = new Image[8];
        for (int i = 0; i < 8; i++) {
            int k = (type - 1) * 16 + i * 2;
            images[i] = Image.createImage(BattleCanvas.animData, BattleCanvas.animOffsets[k] + 4,
                    BattleCanvas.animOffsets[k + 1]);
        }
        specialImage = images[7];
    }

    /**
     * A new state ends the attack and the special's effect of the last one.
     */
    public void setState(int newState) {
        state = newState;
        tick = 0;
        boxes[4] = 0;
        boxes[6] = 0;
        specialActive = 0;

        if (newState == 9) {
            jumpOffset = 1;
            y = BattleCanvas.groundY - JUMP[1];
        } else if (newState == 1) {
            jumpDirection = facing;
        } else if (newState == 7) {
            energy = 0;
        } else if (newState == 13) {
            energy -= 11;
        } else if (newState == 3) {
            // Every hit takes the melee damage; the special and the fireball take theirs on top
            health -= 5;
            hitCooldown = 4;

            Fighter other = human ? BattleCanvas.enemy : BattleCanvas.player;
            // A fireball that lands ends in its owner's next update
            if (other.projectile[0] > 0 && (covers(other.projectile[1]) || covers(other.projectile[7]))) {
                other.projectile[0] = 2;
            }
            // The special landing flashes the screen red and shakes the stage
            if (other.state == 7 && other.tick > 2 && hits(other.specialX, other.specialY,
                    other.specialImage.getWidth(), other.specialImage.getHeight())) {
                BattleCanvas.flashRed = true;
                BattleCanvas.shakeX = 2;
                BattleCanvas.shakeY = 3;
            }
        }
    }

    public void move(int dx, int dy) {
        x += dx;
        y += dy;
        // A jump goes on the way it started
        if (state == 9) {
            jumpDirection = dx < 0 ? 0 : 1;
        }
    }

    public void update() {
        tick++;

        // A landed fireball ends, a flying one goes on until it leaves the screen
        if (projectile[0] == 2) {
            projectile[0] = 0;
        } else if (projectile[0] == 1) {
            projectile[1] += projectile[3];
            projectile[7] += projectile[3];
            if (projectile[7] < 0 || projectile[1] > arenaWidth) {
                projectile[0] = 0;
            }
        }

        if (hitCooldown > 0) {
            hitCooldown--;
        }

        if (state == 0) {
            strike(2, 4, 5);
        } else if (state == 12) {
            // The counter attack steps in before it strikes
            if (tick < 3) {
                x += facing == 0 ? 3 : -3;
            }
            strike(2, 4, 6);
        } else if (state == 10) {
            // Ends on landing
            strike(1, 4, 0);
        } else if (state == 8 && tick == 3 || state == 2 && tick == 6) {
            setState(6);
        } else if (state == 1) {
            x += jumpDirection == 0 ? -4 : 4;
            if (tick == 4) {
                setState(6);
            }
        } else if (state == 3) {
            // Knocked back, away from the opponent
            x += facing == 0 ? -2 : 2;
            if (tick == 6) {
                setState(6);
            }
        } else if (state == 13) {
            if (tick == 2) {
                projectile[0] = 1;
                projectile[1] = facing == 0 ? x + 42 : x + 2;
                projectile[7] = projectile[1] + 16;
                projectile[2] = y + 20;
                projectile[3] = facing == 0 ? 8 : -8;
            } else if (tick == 5) {
                setState(6);
            }
        } else if (state == 7) {
            // The effect comes out after three ticks and travels the distance to the opponent in
            // four steps, then stays four ticks; the state lasts as long as the effect
            if (tick == 1) {
                specialStep = BattleCanvas.specialDistance / 4;
            } else if (tick == 3) {
                specialActive = 1;
                specialX = x + 10;
                specialY = y + 16;
            } else if (tick > 3) {
                if (tick < 8) {
                    specialX += specialStep;
                }
                // A hit that ended the effect ends the state too
                if (tick == 12 || specialActive == 0 || specialX + 40 < 0 || specialX > arenaWidth) {
                    setState(6);
                }
            }
        }

        // In the air the jump goes on whatever the state
        if (jumpOffset > 0) {
            jumpOffset++;
            x += jumpDirection == 0 ? -4 : 4;
            y = BattleCanvas.groundY - JUMP[jumpOffset];
            if (jumpOffset == JUMP.length - 1) {
                jumpOffset = 0;
                if (state == 9 || state == 10) {
                    setState(6);
                }
            }
        }

        // Walk back into the arena
        if (x < 0) {
            x = Math.min(x + 4, 0);
        } else if (x + width > arenaWidth) {
            x = Math.max(x - 4, arenaWidth - width);
        }

        // The fighter who strikes is drawn in front
        drawnBehind = state != 0 && state != 10 && state != 12;
    }

    /**
     * Holds the attack box out from tick from until tick to, and ends the state at tick end.
     */
    private void strike(int from, int to, int end) {
        if (tick == from) {
            boxes[4] = facing == 0 ? 38 : 2;
            boxes[5] = state == 10 ? 40 : 16;
            boxes[6] = 20;
            boxes[7] = state == 10 ? 20 : 12;
        } else if (tick == to) {
            boxes[4] = 0;
            boxes[6] = 0;
        }
        if (tick == end) {
            setState(6);
        }
    }

    private boolean covers(int px) {
        return px >= x + boxes[0] && px <= x + boxes[0] + boxes[2];
    }

    /**
     * Whether the rectangle overlaps the body box.
     */
    public boolean hits(int rx, int ry, int rw, int rh) {
        return rx < x + boxes[0] + boxes[2] && rx + rw > x + boxes[0]
                && ry < y + boxes[1] + boxes[3] && ry + rh > y + boxes[1];
    }

    public void draw(Graphics g) {
        int frame = FRAME[state];
        if (state == 6) {
            frame = tick / 4 % 2;
        } else if (state == 8) {
            frame += tick % 2;
        } else if (state == 0 || state == 12) {
            frame = boxes[4] > 0 ? 1 : 0;
        }
        drawFrame(g, images[IMAGE[state]], frame, width, 64, x, y, facing == 1);
    }

    public void drawEffects(Graphics g) {
        if (projectile[0] > 0) {
            drawFrame(g, images[6], projectile[0] - 1, 16, 12, projectile[1], projectile[2], projectile[3] < 0);
        }
        if (specialActive == 1) {
            drawFrame(g, specialImage, tick / 2 % (specialImage.getWidth() / 40), 40, 48, specialX, specialY,
                    specialStep < 0);
        }
    }

    /**
     * Draws one frame of a strip; mirrored, the strip runs from right to left.
     */
    private static void drawFrame(Graphics g, Image image, int frame, int w, int h, int x, int y, boolean flip) {
        g.setClip(x, y, w, h);
        if (flip) {
            BattleCanvas.dg.drawImage(image, x - (image.getWidth() / w - 1 - frame) * w, y,
                    Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            g.drawImage(image, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 208);
    }
}

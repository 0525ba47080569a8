/**
 * Position of a fighter on the stage: x is the left edge of its frame and y its top, which is
 * BattleCanvas.groundY while it stands on the ground.
 */
public class FighterBody {

    public int x;
    public int y;
}

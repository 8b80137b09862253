/**
 * One fighter, enemy, mount or item carrier. GameView fills stats and anim through applyStats and
 * keeps most fields itself; this class plays the moves. A move is a row of anim: attackPhase
 * counts its frames from 0, and spriteIndex is the frame shown.
 */
public class Actor {
    /**
     * 0 x, 1 depth y, 2 the y at which airborne frames are drawn, 3 type, 4 facing (0 right, 1
     * left), 5 health, 6 max health, 7 x step, 8 depth step, 9 to 11 ranges and counters, 12 half
     * width, 13 magic points or rider type.
     */
    public int[] stats = new int[14];
    public byte[][] anim;
    public byte moveCommand;
    public int action;
    public int attackPhase;
    public int spriteIndex;
    public int centerX;
    public int leftEdge;
    public int rightEdge;
    public int aiState;
    public int stateTimer;
    public int delay;
    public int wait;
    public int turn;
    public int killReward;
    public int attackDamage;
    public int radiusX;
    public int radiusY;
    /**
     * The death blink counts down from 16.
     */
    public int lifeCount = 16;
    public int hitMarks;
    public int shieldLevel;
    /**
     * -1 means none.
     */
    public byte partnerIndex = -1;
    public byte ownerIndex = -1;
    public byte hazardIndex = -1;
    public boolean alive = true;
    public boolean mounted;
    public boolean grabbed;
    public boolean canAct;
    public boolean dead;
    public boolean blocked;
    public boolean stepping;
    public boolean spawnPending;

    public void setType(int type) {
        this.stats[3] = type;
    }

    /**
     * One frame of a move. Stand, walk and ride (0 to 4, 12) give way at once; any other move
     * plays its whole row first, except that hurt, death and knock-down (8, 10, 11) break off
     * every move outside those three. A move asked for again after its last frame starts over.
     */
    public void applyMove(int move) {
        boolean finished = this.attackPhase >= this.anim[this.action].length - 1;
        if (finished || move != this.action && (isFree(this.action) || breaksOff(move) && !breaksOff(this.action))) {
            this.action = move;
            this.attackPhase = 0;
            this.hitMarks = 0;
        } else {
            this.attackPhase++;
        }
        this.spriteIndex = this.anim[this.action][this.attackPhase];
        int lift = 0;
        switch (this.action) {
            case 1:
            case 17:
                this.stats[4] = 1;
                this.stats[0] -= this.stats[7];
                break;
            case 2:
            case 18:
                this.stats[4] = 0;
                this.stats[0] += this.stats[7];
                break;
            case 3:
                this.stats[1] -= this.stats[8];
                break;
            case 4:
                this.stats[1] += this.stats[8];
                break;
            case 8:
                this.shieldLevel = this.attackPhase;
                break;
            default:
                break;
        }
        // The jump kick and the rush rise and fall in an arc over their row.
        if (this.action == 17 || this.action == 18) {
            lift = this.attackPhase * (this.anim[this.action].length - 1 - this.attackPhase) / 2;
        }
        this.stats[2] = this.stats[1] - lift;
    }

    private boolean isFree(int move) {
        return move <= 4 || move == 12;
    }

    private boolean breaksOff(int move) {
        return move == 8 || move == 10 || move == 11;
    }
}

/*
 * Holds a best-of series between two players as an array of frames, one per game, built for the
 * current game type. update advances play in the current frame and then recounts wins to set the
 * match winner; nextFrame moves on only after the current frame has a winner. reset rebuilds the
 * frames and clears the winner and position.
 */
package org.fb.foobillarddemo;

public class Match extends FBObject {
    /**
     * Number of frames; the array is sized to it once in the constructor.
     */
    private int bestOf = 1;
    private int frameID = 0;
    private Frame[] frames = null;
    private Player player1, player2;
    private Player winner = null;
    String gameType = "None";

    /**
     * Leaves the players null and the type "None", so the single frame slot stays null until
     * setGameType picks a known type.
     */
    Match() {
        frames = new Frame[bestOf];
    }

    Match(Player player1, Player player2, int bestOf, String gameType) {
        this.gameType = gameType;
        this.bestOf = bestOf;
        this.player1 = player1;
        this.player2 = player2;
        frames = new Frame[bestOf];
        initFrames();
    }

    void setGameType(String gameType) {
        // Frames are rebuilt only when the type changes; frameID and winner are left for reset to
        // clear.
        if (!this.gameType.equals(gameType)) {
            this.gameType = gameType;
            initFrames();
        }
    }

    void initFrames() {
        // A type other than these three leaves the array as it was; Speed Pool frames take only
        // player 1.
        if (gameType.equals("Pool")) {
            for (int i = 0; i < bestOf; i++)
                frames[i] = new PoolFrame(player1, player2);
        }
        if (gameType.equals("Speed Pool")) {
            for (int i = 0; i < bestOf; i++)
                frames[i] = new SpeedPoolFrame(player1);
        }
        if (gameType.equals("Snooker")) {
            for (int i = 0; i < bestOf; i++)
                frames[i] = new SnookerFrame(player1, player2);
        }
    }

    public void reset() {
        initFrames();
        winner = null;
        frameID = 0;
    }

    public Frame getFrame() {
        return frames[frameID];
    }

    public Frame getActFrame() {
        return frames[frameID];
    }

    public boolean nextFrame() {
        boolean advanced = false;
        // Stays on the last frame: with bestOf 3, frameID stops at 2.
        if (frames[frameID].getWinner() != null && frameID < bestOf - 1) {
            frameID++;
            advanced = true;
        }
        return advanced;
    }

    private void checkIfOver() {
        int p1win = 0;
        int p2win = 0;
        // A player wins on reaching (bestOf + 1) / 2 frames, e.g. 2 of 3 or 1 of 1; only frames up
        // to frameID are counted, and winner is only set here, never cleared.
        for (int i = 0; i <= frameID && i < bestOf; i++) {
            if (frames[i].getWinner() == player1)
                p1win++;
            if (frames[i].getWinner() == player2)
                p2win++;
            if (p1win == (bestOf + 1) / 2)
                winner = player1;
            if (p2win == (bestOf + 1) / 2)
                winner = player2;
        }
    }

    public Player getWinner() {
        return winner;
    }

    public Player getPlayer1() {
        return player1;
    }

    public Player getPlayer2() {
        return player2;
    }

    public Player getPlayer(int index) {
        // Indices other than 0 and 1 give null.
        return index == 0 ? player1 : index == 1 ? player2 : null;
    }

    public void update() {
        // The current frame is updated first so a winner it has just gained is counted in the same
        // call.
        frames[frameID].update();
        checkIfOver();
    }
}

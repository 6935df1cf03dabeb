/*
 * Runs a Pong match on a 22 by 16 cell board, one update call per frame, with the caller reading
 * positions and counters through getters. update acts on level: 2 plays one step, 14 and 15 go
 * back to 2 and play, 12 counts the pause after a point and then sets 13, and any other level
 * leaves the game still. play moves both paddles and the ball; on a point it calls point, which
 * starts the pause or, past MAX_SCORE, ends the match with level 4.
 */
import java.util.Random;

/**
 * The rules of a Pong match: the board, both paddles, the ball, the points and the screen level.
 */
public final class PongGame {

    // board size in cells
    private static final int WIDTH = 22;
    private static final int HEIGHT = 16;
    private static final int PADDLE_SIZE = 3;
    // a side wins when its points pass this
    private static final int MAX_SCORE = 9;
    // updates of the pause after a point
    private static final int PAUSE = 20;

    /**
     * The caller also reads and sets this through getLevel and setLevel; restart and resetRound
     * leave it unchanged.
     */
    private int level = 0;
    private int difficulty = 0;
    /**
     * Player input: 1 and 3 move up, 2 and 4 move down, 3 and 4 by two rows; any other value keeps
     * the paddle still.
     */
    private int move = 0;
    private int leftX, leftY, rightX, rightY;
    private int ballX, ballY;
    private int ballDX = 1;
    private int ballDY = 1;
    private int hits, wins, losses, totalScore;
    private boolean gameOver;
    private int pauseTicks = 0;
    private Random random = new Random();

    public PongGame() {
        this.restart();
    }

    /**
     * a new match
     */
    public final void restart() {
        wins = 0;
        losses = 0;
        totalScore = 0;
        gameOver = false;

        leftX = 1;
        rightX = WIDTH - 2;
        // (16 - 3) / 2 = 6, so both paddles start on rows 6 to 8.
        leftY = (HEIGHT - PADDLE_SIZE) / 2;
        rightY = leftY;
        this.resetRound();
    }

    /**
     * the ball back to the centre, heading to the computer
     */
    public final void resetRound() {
        ballX = WIDTH / 2;
        ballY = HEIGHT / 2;
        // Only the horizontal direction is reset, to +1 toward the computer's column 20; ballDY
        // keeps its last sign.
        ballDX = 1;
        hits = 0;
        move = 0;
    }

    public final void update() {
        switch (level) {
            case 14:
            case 15:
                level = 2;
                this.play();
                break;

            case 2:
                this.play();
                break;

            case 12:
                pauseTicks += 1;
                // point sets pauseTicks to 0, so level 13 arrives on the 20th update after the
                // point.
                if (pauseTicks >= PAUSE) {
                    level = 13;
                }
                break;
        }
    }

    private void play() {
        // player's paddle
        int step = (move > 2) ? 2 : 1;
        if ((move == 1) || (move == 3)) {
            leftY -= step;
        } else if ((move == 2) || (move == 4)) {
            leftY += step;
        }
        leftX = clamp(leftX, 0, WIDTH - 1);
        leftY = clamp(leftY, 0, HEIGHT - PADDLE_SIZE);

        // computer's paddle follows the ball on difficulty percent of the updates
        if (random.nextInt(100) < difficulty) {
            // PADDLE_SIZE / 2 is 1, so the computer aims its middle row at the ball, one row per
            // tracking update.
            if (ballY < rightY + PADDLE_SIZE / 2) {
                rightY -= 1;
            } else if (ballY > rightY + PADDLE_SIZE / 2) {
                rightY += 1;
            }
            rightY = clamp(rightY, 0, HEIGHT - PADDLE_SIZE);
        }

        // top and bottom walls
        if ((ballY + ballDY < 0) || (ballY + ballDY >= HEIGHT)) {
            ballDY = -ballDY;
        }

        // paddles
        int nextX = ballX + ballDX;
        int nextY = ballY + ballDY;
        // The hit is tested on the cell the ball would enter, against the paddle's three rows
        // leftY to leftY + 2; 14 and 15 last one update.
        if ((nextX == leftX) && (nextY >= leftY) && (nextY < leftY + PADDLE_SIZE)) {
            ballDX = -ballDX;
            hits += 1;
            level = 14;
        } else if ((nextX == rightX) && (nextY >= rightY) && (nextY < rightY + PADDLE_SIZE)) {
            ballDX = -ballDX;
            level = 15;
        }
        // Recomputed after a bounce so the ball steps back, away from the paddle's column rather
        // than into it.
        nextX = ballX + ballDX;

        // a point
        if (nextX < 0) {
            losses += 1;
            this.point();
        } else if (nextX >= WIDTH) {
            wins += 1;
            // The bonus grows with the rally: 3 player hits add 3 * 4 = 12.
            totalScore += hits * (hits + 1);
            this.point();
        } else {
            ballX = nextX;
            ballY = nextY;
        }
    }

    private void point() {
        if ((wins > MAX_SCORE) || (losses > MAX_SCORE)) {
            this.endGame();
        } else {
            level = 12;
            pauseTicks = 0;
        }
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public final void endGame() {
        gameOver = true;
        level = 4;
    }

    public static int getWidth() {
        return WIDTH;
    }

    public static int getHeight() {
        return HEIGHT;
    }

    public static int getMaxScore() {
        return MAX_SCORE;
    }

    public final int getPaddleSize() {
        return PADDLE_SIZE;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getDifficulty() {
        return difficulty;
    }

    public final void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public final int getMove() {
        return move;
    }

    public final void setMove(int move) {
        this.move = move;
    }

    public final int getLeftX() {
        return leftX;
    }

    public final void setLeftX(int x) {
        leftX = x;
    }

    public final int getLeftY() {
        return leftY;
    }

    public final void setLeftY(int y) {
        leftY = y;
    }

    public final int getRightX() {
        return rightX;
    }

    public final int getRightY() {
        return rightY;
    }

    public final int getBallX() {
        return ballX;
    }

    public final int getBallY() {
        return ballY;
    }

    public final int getHits() {
        return hits;
    }

    public final int getWins() {
        return wins;
    }

    public final int getLosses() {
        return losses;
    }

    public final int getTotalScore() {
        return totalScore;
    }

    public final boolean isGameOver() {
        return gameOver;
    }
}

/*
 * Runs PongGame's rules directly, without a screen: each test builds a game at level 2 with a
 * chosen computer difficulty and calls update, often after setLeftY puts the player's paddle on
 * the ball. The tests check rallies, the pause after a point, the hit bonus, the match end, paddle
 * moves and the computer's skill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PongGameTest {

    /**
     * The lowest allowed paddle top: 16 - 3 = 13.
     */
    private final int bottom = PongGame.getHeight() - 3;

    private PongGame play(int difficulty) {
        PongGame game = new PongGame();
        game.setLevel(2);
        // 100 makes the computer track on every update, 0 on none.
        game.setDifficulty(difficulty);
        return game;
    }

    // one update with the player's paddle on the ball's row
    private void follow(PongGame game) {
        // ballY - 1 puts the ball on the paddle's middle row; at ballY 0 the clamp in play raises
        // -1 to 0, which still covers the ball.
        game.setLeftY(game.getBallY() - 1);
        game.update();
    }

    @Test
    public void rallyBouncesOffWallsAndBothPaddles() {
        PongGame game = this.play(100);
        boolean player = false, computer = false, top = false, floor = false;
        for (int i = 0; i < 300; i++) {
            this.follow(game);
            player |= game.getLevel() == 14;
            computer |= game.getLevel() == 15;
            top |= game.getBallY() == 0;
            floor |= game.getBallY() == PongGame.getHeight() - 1;
        }
        assertTrue(player && computer && top && floor);
        // Both paddles always meet the ball, so 300 updates give no point.
        assertEquals(0, game.getWins() + game.getLosses());
        assertTrue(game.getHits() > 5);
    }

    @Test
    public void lostPointPausesThenWaitsForServe() {
        PongGame game = this.play(100);
        game.setLeftY(0);
        game.setLeftX(0);
        while (game.getLevel() != 12) {
            game.update();
        }
        assertEquals(1, game.getLosses());
        assertEquals(0, game.getWins());
        // 19 more updates keep level 12, because the pause counts 20 updates from the point.
        for (int i = 1; i < 20; i++) {
            game.update();
        }
        assertEquals(12, game.getLevel());
        game.update();
        assertEquals(13, game.getLevel());
        game.update();
        assertEquals(13, game.getLevel());
    }

    @Test
    public void wonPointAddsHitBonus() {
        PongGame game = this.play(100);
        while (game.getHits() < 2) {
            this.follow(game);
        }
        // After two player hits the computer stops moving, so the ball gets past it and the player
        // wins with the bonus hits * (hits + 1).
        game.setDifficulty(0);
        while (game.getLevel() != 12) {
            this.follow(game);
        }
        int hits = game.getHits();
        assertTrue(hits >= 2);
        assertEquals(1, game.getWins());
        assertEquals(hits * (hits + 1), game.getTotalScore());

        game.resetRound();
        assertEquals(0, game.getHits());
        assertEquals(PongGame.getWidth() / 2, game.getBallX());
    }

    @Test
    public void matchEndsWhenPointsPassMax() {
        PongGame game = this.play(100);
        game.setLeftY(0);
        game.setLeftX(0);
        for (int point = 1; point <= PongGame.getMaxScore() + 1; point++) {
            // A point leaves level 12 and the ball at the edge, so each round is reset and play
            // set again; the 10th loss ends the match.
            game.resetRound();
            game.setLevel(2);
            while ((game.getLevel() != 12) && (game.getLevel() != 4)) {
                game.update();
            }
            assertEquals(point > PongGame.getMaxScore(), game.isGameOver());
        }
        assertEquals(4, game.getLevel());
        assertEquals(PongGame.getMaxScore() + 1, game.getLosses());

        game.restart();
        assertFalse(game.isGameOver());
        assertEquals(0, game.getLosses());
    }

    // updates in play, whatever the ball does
    private void steps(PongGame game, int count) {
        for (int i = 0; i < count; i++) {
            // Level is forced back to 2 each time, so a point's pause does not stop the paddle
            // checks.
            game.setLevel(2);
            game.update();
        }
    }

    @Test
    public void paddleMovesByStateAndStaysOnBoard() {
        PongGame game = this.play(0);
        int y = game.getLeftY();
        game.setMove(1);
        this.steps(game, 1);
        assertEquals(y - 1, game.getLeftY());
        game.setMove(3);
        this.steps(game, 1);
        // Move 1 took one row and move 3 two more: y - 3.
        assertEquals(y - 3, game.getLeftY());
        this.steps(game, 10);
        assertEquals(0, game.getLeftY());
        game.setMove(4);
        this.steps(game, 10);
        assertEquals(bottom, game.getLeftY());
        game.setMove(0);
        // Values set from outside the board are clamped on the next play step.
        game.setLeftX(-4);
        game.setLeftY(99);
        this.steps(game, 1);
        assertEquals(0, game.getLeftX());
        assertEquals(bottom, game.getLeftY());
    }

    @Test
    public void difficultySetsComputerSkill() {
        PongGame still = this.play(0);
        int y = still.getRightY();
        for (int i = 0; i < 200 && still.getLevel() == 2; i++) {
            still.update();
        }
        // At difficulty 0 the computer's paddle never moves, and the first update that leaves
        // level 2 is expected to be a won point.
        assertEquals(y, still.getRightY());
        assertEquals(1, still.getWins());

        PongGame sharp = this.play(100);
        for (int i = 0; i < 300; i++) {
            this.follow(sharp);
        }
        assertEquals(0, sharp.getWins());
    }
}

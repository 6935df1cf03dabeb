/*
 * Starts the real PongMIDlet in the headless MicroEmulator before each test and stops it after,
 * then plays it from the test thread through keyPressed, pointer calls and direct commandAction
 * calls. The loop thread reacts on its own, so each action is followed by a 250 ms sleep, and
 * waitFor polls until the screen reaches an expected state. Private fields of the screen, the game
 * and the emulator are read by reflection. Record stores are file-based, so options and scores
 * carry over from one start to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Drives the real PongMIDlet in the emulator, as a player would: keys, taps and commands.
 */
public class PongMIDletTest {

    /**
     * Written on the emulator's message thread and cleared by the tests before the commands that
     * should set it.
     */
    private static String request = "";

    static {
        // the emulator reports each platformRequest as a message
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request = text;
            }
        });
    }

    private PongMIDlet midlet;
    private GameScreen screen;
    private Messages canvas = new Messages("canvas", "en");

    @Before
    public void start() throws Exception {
        // The system class loader loads the midlet, so the cast below to the test's own PongMIDlet
        // class works and reflection sees the same classes.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "PongMIDlet"});
        midlet = (PongMIDlet) MIDletBridge.getCurrentMIDlet();
        // Waits up to 250 * 20 ms = 5 s for startApp to create the screen.
        for (int i = 0; (i < 250) && (midlet.screen == null); i++) {
            Thread.sleep(20);
        }
        screen = midlet.screen;
        // State 1 is the menu that startApp leaves.
        this.waitFor(1);
        // a first poll forgets the keys of the last run
        Thread.sleep(250);
    }

    @After
    public void stop() {
        // destroyApp ends the loop thread, so the next start does not leave two loops running.
        midlet.destroyApp(true);
    }

    /**
     * A Class owner reads a static field, any other object an instance field; setAccessible allows
     * private ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    private void waitFor(int state) throws InterruptedException {
        // Polls for up to 10 s, then the assert reports the state reached.
        for (int i = 0; (i < 500) && (screen.getState() != state); i++) {
            Thread.sleep(20);
        }
        assertEquals(state, screen.getState());
    }

    private void key(int code) throws InterruptedException {
        screen.keyPressed(code);
        // 250 ms gives the 80 ms loop a few passes to poll the key and act on it.
        Thread.sleep(250);
    }

    private void command(Command c) throws InterruptedException {
        // Calls commandAction directly, as the device would after the user picks the command.
        midlet.commandAction(c, screen);
        Thread.sleep(250);
    }

    // a tap on a menu row of the emulator's default screen
    private void tapRow(int row) throws InterruptedException {
        // Rows of the emulator's default screen start at y 56 and are 16 pixels apart, so row 3 is
        // tapped at y 104.
        screen.pointerPressed(88, 56 + 16 * row);
        screen.pointerReleased(88, 56 + 16 * row);
        Thread.sleep(250);
    }

    private void select(int row) throws Exception {
        ((MenuModel) field(screen, "menu")).setSelected(row);
        this.key(Canvas.KEY_NUM5);
    }

    private boolean shows(Command c) throws Exception {
        // getCommands is not public on the emulator's Displayable, so it is called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ((Vector) m.invoke(screen)).contains(c);
    }

    private boolean ended() {
        // The context is gone once the midlet has called notifyDestroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    @Test
    public void startShowsLogoAndMenu() throws Exception {
        assertNotNull(field(screen, "logo"));
        MenuModel menu = (MenuModel) field(screen, "menu");
        assertEquals(7, menu.getCount());
        assertEquals(0, menu.getSelected());
        assertTrue(this.shows(screen.selectCommand));
    }

    @Test
    public void menuMovesByKeysAndTapsAndActs() throws Exception {
        MenuModel menu = (MenuModel) field(screen, "menu");
        // 8 moves down and 2 up; two presses of 2 from row 1 wrap to row 6.
        this.key(Canvas.KEY_NUM8);
        assertEquals(1, menu.getSelected());
        this.key(Canvas.KEY_NUM2);
        this.key(Canvas.KEY_NUM2);
        assertEquals(6, menu.getSelected());

        // Tapping row 3 both selects it and acts, which leads to state 6; 5 and the select command
        // then reach it again.
        this.tapRow(3);
        assertEquals(3, menu.getSelected());
        this.waitFor(6);
        this.command(screen.backCommand);
        this.key(Canvas.KEY_NUM5);
        this.waitFor(6);
        this.command(screen.backCommand);
        this.command(screen.selectCommand);
        this.waitFor(6);
    }

    @Test
    public void matchPlaysByKeysAndTaps() throws Exception {
        this.select(0);
        assertTrue(this.shows(screen.startCommand));
        this.command(screen.startCommand);
        this.waitFor(2);
        PongGame game = (PongGame) field(screen, "state");

        // The asserts expect 8 to give move 2 (down one row), a second 8 move 4 (down two), and
        // then 5 move 3 (up two).
        this.key(Canvas.KEY_NUM8);
        assertEquals(2, game.getMove());
        this.key(Canvas.KEY_NUM8);
        assertEquals(4, game.getMove());
        this.key(Canvas.KEY_NUM5);
        assertEquals(3, game.getMove());

        screen.pointerDragged(20, 60);
        Thread.sleep(250);
        int top = game.getLeftY();
        // A drag lower on the screen moves the paddle down.
        screen.pointerDragged(20, 120);
        Thread.sleep(250);
        assertTrue(game.getLeftY() > top);
        screen.pointerReleased(20, 120);

        // A point gives the pause (12), then 13, where 5 resumes play.
        this.waitFor(12);
        assertEquals(1, game.getWins() + game.getLosses());
        this.waitFor(13);
        this.key(Canvas.KEY_NUM5);
        this.waitFor(2);

        // endGame gives state 4, where the loop enters the score and adds the select command; 5
        // then returns to the menu.
        screen.endGame();
        Thread.sleep(250);
        this.key(Canvas.KEY_NUM5);
        this.waitFor(1);
        assertTrue(this.shows(screen.selectCommand));
    }

    @Test
    public void soundRowSwitchesAndIsKept() throws Exception {
        MenuModel menu = (MenuModel) field(screen, "menu");
        String before = menu.getItem(4);
        this.select(4);
        String after = menu.getItem(4);
        // Row 4 switches between canvas texts 13 and 14, and the "options" store keeps "1" exactly
        // when it shows text 13.
        assertEquals(canvas.getText(13).equals(before) ? canvas.getText(14) : canvas.getText(13), after);
        String saved = new String(RecordStore.openRecordStore("options", false).getRecord(1));
        assertEquals(after.equals(canvas.getText(13)) ? "1" : "0", saved);

        // a menu move plays a sound only when it is on
        int players = ((java.util.List) field(MIDletBridge.class, "players")).size();
        this.key(Canvas.KEY_NUM8);
        int played = ((java.util.List) field(MIDletBridge.class, "players")).size() - players;
        assertEquals(saved.equals("1") ? 1 : 0, played);

        // A restart reads the stored option back.
        this.stop();
        this.start();
        assertEquals(after, ((MenuModel) field(screen, "menu")).getItem(4));

        // without storage the game still starts and the sound still switches
        this.stop();
        // A directory in place of the options file makes the store unusable; finally removes it so
        // later runs have storage again.
        File options = new File(System.getProperty("user.home"), ".microemulator/suite-null/options.rs");
        options.delete();
        options.mkdir();
        try {
            this.start();
            menu = (MenuModel) field(screen, "menu");
            before = menu.getItem(4);
            assertTrue(before.equals(canvas.getText(13)) || before.equals(canvas.getText(14)));
            this.select(4);
            assertFalse(before.equals(menu.getItem(4)));
        } finally {
            options.delete();
        }
    }

    @Test
    public void helpScrollsAndItsCommandsAct() throws Exception {
        this.select(5);
        this.waitFor(8);
        assertEquals(canvas.getText(8), field(screen, "title"));
        // Help has more than six lines, so 8 scrolls by one and 2 scrolls back.
        assertTrue((Integer) field(GameScreen.class, "lineCount") > 6);
        this.key(Canvas.KEY_NUM8);
        assertEquals(1, field(GameScreen.class, "scrollOffset"));
        this.key(Canvas.KEY_NUM2);
        assertEquals(0, field(GameScreen.class, "scrollOffset"));

        // Each command from help is tried in turn, coming back to help with row 5 between them.
        this.command(screen.mainMenuCommand);
        this.waitFor(1);
        this.select(5);
        this.command(screen.scoresCommand);
        this.waitFor(6);
        this.command(screen.backCommand);
        this.select(5);
        // Cleared so the assert sees only the request sent for this command.
        request = "";
        this.command(screen.adsCommand);
        this.waitFor(1);
        assertTrue(request.endsWith(screen.getConfigValue("url")));
        this.select(5);
        this.command(screen.helpCommand);
        this.waitFor(8);
        assertEquals(canvas.getText(10), field(screen, "title"));
        this.command(screen.exitCommand);
        // The exit command ends the midlet at once, as commandAction calls exit directly.
        assertTrue(this.ended());
    }

    @Test
    public void aboutShowsNameAndVersion() throws Exception {
        this.select(1);
        this.waitFor(8);
        String[] lines = (String[]) field(GameScreen.class, "lines");
        // The first two about lines show the game name and version from the config.
        assertEquals(screen.getConfigValue("game"), lines[0]);
        assertEquals("Version " + screen.getConfigValue("version"), lines[1]);
        this.command(screen.okCommand);
        this.waitFor(1);

        // a word longer than a line is cut, and no character is lost
        String message = "Scores are at http://developer.example/pong/scores today";
        screen.showMessage(message);
        String shown = "";
        for (int i = 0; i < (Integer) field(GameScreen.class, "lineCount"); i++) {
            // Wrapping leaves no line empty, and joining the lines without spaces gives the
            // message back character for character.
            assertFalse(lines[i].equals(""));
            shown += lines[i];
        }
        assertEquals(message.replace(" ", ""), shown.replace(" ", ""));
    }

    @Test
    public void websiteOpensLinkOrShowsMessage() throws Exception {
        // Row 2 is labelled with urltext.
        assertEquals(screen.getConfigValue("urltext"), ((MenuModel) field(screen, "menu")).getItem(2));
        request = "";
        this.select(2);
        this.waitFor(1);
        assertTrue(request.endsWith(screen.getConfigValue("url")));

        // With no link the same row shows a message titled by canvas text 12.
        screen.openLink("", "");
        this.select(2);
        this.waitFor(8);
        assertEquals(canvas.getText(12), field(screen, "title"));
        this.command(screen.okCommand);
        this.waitFor(1);
    }

    @Test
    public void exitRowEndsMidlet() throws Exception {
        // Row 6 leads to state 3, and the loop then calls exit.
        this.select(6);
        for (int i = 0; (i < 100) && !this.ended(); i++) {
            Thread.sleep(20);
        }
        assertTrue(this.ended());
    }

    @Test
    public void matchScoreEntersHighScoresAndIsKept() throws Exception {
        this.select(0);
        this.command(screen.startCommand);
        this.waitFor(2);
        PongGame game = (PongGame) field(screen, "state");
        // the player follows the ball; the computer returns it until the first hit, then stops
        for (int i = 0; (i < 3000) && (game.getTotalScore() == 0); i++) {
            game.setLeftY(game.getBallY() - 1);
            game.setDifficulty(game.getHits() > 0 ? 0 : 100);
            if (game.getLevel() == 13) {
                screen.keyPressed(Canvas.KEY_NUM5);
            }
            Thread.sleep(10);
        }
        int score = game.getTotalScore();
        assertTrue(score > 0);
        // The loop needs a pass at state 4 to enter and save the score before the midlet is
        // stopped.
        screen.endGame();
        Thread.sleep(250);

        this.stop();
        this.start();
        ListItem[] items = (ListItem[]) field(screen, "items");
        int place = 0;
        // Finds the first row not above the score, at most row 9.
        while ((place < 9) && (items[place].value > score)) {
            place++;
        }
        assertEquals(score, items[place].value);
        assertEquals("Player", items[place].name);

        this.select(3);
        this.waitFor(6);
        // The list can scroll, so 8 moves it by one.
        this.key(Canvas.KEY_NUM8);
        assertEquals(1, field(GameScreen.class, "scrollOffset"));
        this.command(screen.backCommand);
        this.waitFor(1);
    }

    @Test
    public void newGameFromListAsksToConfirm() throws Exception {
        this.select(3);
        this.command(screen.newGameCommand);
        // New game asks first (state 7); no returns to the list (6), and yes goes to the start
        // view, keeping only the start command.
        this.waitFor(7);
        this.command(screen.noCommand);
        this.waitFor(6);
        this.command(screen.newGameCommand);
        this.command(screen.yesCommand);
        this.waitFor(1);
        assertTrue(this.shows(screen.startCommand));
        assertFalse(this.shows(screen.yesCommand));
        this.command(screen.startCommand);
        this.waitFor(2);
    }

    @Test
    public void pausedMatchContinuesWithItsPoints() throws Exception {
        this.select(3);
        // Without a paused match, continue only leaves the list.
        this.command(screen.continueCommand);
        this.waitFor(1);

        this.select(0);
        this.command(screen.startCommand);
        this.waitFor(12);
        // pauseApp during the post-point pause shows the list; continue then gives state 5, and 5
        // twice leads back to play with the point kept.
        midlet.pauseApp();
        this.waitFor(6);
        this.command(screen.continueCommand);
        this.waitFor(5);
        this.key(Canvas.KEY_NUM5);
        this.waitFor(13);
        this.key(Canvas.KEY_NUM5);
        this.waitFor(2);
        PongGame game = (PongGame) field(screen, "state");
        assertEquals(1, game.getWins() + game.getLosses());
    }

    @Test
    public void listHelpAndExit() throws Exception {
        this.select(3);
        this.command(screen.helpCommand);
        this.waitFor(8);
        // Help from the list removes the continue command.
        assertFalse(this.shows(screen.continueCommand));
        this.command(screen.okCommand);
        this.select(3);
        this.command(screen.exitCommand);
        assertTrue(this.ended());
    }

    @Test
    public void scoreTakesItsPlaceOnlyAboveTheLowest() {
        ListItem[] table = new ListItem[10];
        for (int i = 0; i < 10; i++) {
            table[i] = new ListItem();
            // Values 100 down to 10 in steps of 10.
            table[i].set("row" + i, 100 - 10 * i);
        }
        // A value equal to the lowest row is rejected and changes nothing.
        assertFalse(PongMIDlet.addScore(table, "low", 10));
        assertEquals("row9", table[9].name);

        // 55 lands at row 5 between 60 and 50; row 9's 10 drops out and 20 moves down to row 9.
        assertTrue(PongMIDlet.addScore(table, "new", 55));
        assertEquals("row4", table[4].name);
        assertEquals("new", table[5].name);
        assertEquals(55, table[5].value);
        assertEquals("row5", table[6].name);
        assertEquals("row8", table[9].name);
    }
}

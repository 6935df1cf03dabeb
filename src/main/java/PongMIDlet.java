/*
 * Starts the Pong midlet: startApp builds a GameScreen, gives it fourteen commands, the link and
 * the high-score table, then runs run on a new thread. run polls keys and ticks the screen about
 * every 80 ms and reacts to the state it finds: 3 exits, 9 shows about, 10 a message, 20 opens the
 * configured url, and 4 enters the finished match's score once. commandAction answers the user's
 * commands on the event thread, sharing the screen, paused and the scores array with the loop.
 * High scores persist as one record of the "scores" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The start: creates the game screen, answers its commands and runs the game loop.
 */
public class PongMIDlet extends MIDlet implements CommandListener, Runnable {

    GameScreen screen;
    private Messages texts;
    /**
     * Kept sorted from highest to lowest by addScore; the screen is handed this same array through
     * setItems.
     */
    private ListItem[] scores = new ListItem[10];
    private boolean linkSet = false;
    // a match waits behind the list after pauseApp
    private boolean paused = false;
    // the score of the match that ended is in the table
    private boolean recorded = false;
    /**
     * Written by destroyApp and read by the loop thread, so volatile makes the stop visible to
     * run.
     */
    private volatile boolean running = false;

    protected void startApp() throws MIDletStateChangeException {
        // A later startApp, as after pauseApp, only shows the screen again, so commands, scores
        // and the loop thread are built once.
        if (screen != null) {
            screen.showScreen();
            return;
        }
        screen = new GameScreen(Display.getDisplay(this));
        String language = screen.getConfigValue("language");
        texts = new Messages("midlet", language);

        // Labels are midlet texts 0 to 13 in the configured language; a missing text gives an
        // empty label.
        screen.backCommand = this.command(0, Command.BACK, 1);
        screen.newGameCommand = this.command(1, Command.SCREEN, 1);
        screen.continueCommand = this.command(2, Command.SCREEN, 1);
        screen.noCommand = this.command(3, Command.CANCEL, 0);
        screen.mainMenuCommand = this.command(4, Command.SCREEN, 1);
        screen.yesCommand = this.command(5, Command.OK, 0);
        screen.selectCommand = this.command(6, Command.OK, 1);
        screen.startCommand = this.command(7, Command.OK, 1);
        screen.optionsCommand = this.command(8, Command.SCREEN, 1);
        screen.scoresCommand = this.command(9, Command.SCREEN, 1);
        screen.adsCommand = this.command(10, Command.SCREEN, 1);
        screen.okCommand = this.command(11, Command.OK, 1);
        screen.helpCommand = this.command(12, Command.HELP, 1);
        screen.exitCommand = this.command(13, Command.EXIT, 1);
        screen.setCommandListener(this);

        String url = screen.getConfigValue("url");
        String urlText = screen.getConfigValue("urltext");
        screen.openLink(url, urlText);
        // the same rule as openLink: both must be set
        linkSet = !url.equals("") && !urlText.equals("");

        // saved high scores
        String empty = new Messages("canvas", language).getText(2);
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new ListItem();
            scores[i].set(empty, 0);
        }
        this.loadScores();
        screen.setItems(scores);

        screen.showMainMenu();
        screen.showScreen();

        running = true;
        new Thread(this).start();
    }

    private Command command(int text, int type, int priority) {
        return new Command(texts.getText(text), type, priority);
    }

    protected void pauseApp() {
        int level = screen.getState();
        // These are PongGame's in-match levels; only then is paused set, so continueCommand can
        // take the match up again with state 5.
        if ((level == 2) || (level == 12) || (level == 13) || (level == 14) || (level == 15)) {
            paused = true;
            screen.showGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    private void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * the game loop
     */
    public void run() {
        while (running) {
            screen.pollKeys();
            screen.tick();

            // State is read after tick, so a state set by a key, a tap or commandAction is acted
            // on within one pass.
            switch (screen.getState()) {
                case 3:
                    this.exit();
                    break;

                case 9:
                    screen.showAbout();
                    break;

                case 10:
                    screen.hideMainMenu();
                    screen.showMessage(texts.getText(15));
                    screen.addCommand(screen.okCommand);
                    break;

                case 20:
                    try {
                        // The request runs on the loop thread; any exception is printed and the
                        // state still goes back to 1.
                        this.platformRequest(screen.getConfigValue("url"));
                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                    screen.setState(1);
                    break;

                case 4:
                    // State 4 is seen on every pass, so recorded lets the score go in once per
                    // match end; it clears as soon as the state leaves 4.
                    if (!recorded) {
                        recorded = true;
                        if (addScore(scores, texts.getText(14), screen.getTotalScore())) {
                            this.saveScores();
                            screen.setItems(scores);
                        }
                        screen.addCommand(screen.selectCommand);
                    }
                    break;
            }
            if (screen.getState() != 4) {
                recorded = false;
            }

            try {
                // About 12 passes a second; an interrupt only cuts one sleep short.
                Thread.sleep(80);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Puts a score in its place in the sorted table when it beats the lowest row; the rows below
     * move down one and the last drops out.
     */
    static boolean addScore(ListItem[] table, String name, int value) {
        // Needs a non-empty table of non-null rows sorted high to low. A value equal to the lowest
        // is rejected, and a tie with a higher row goes below it because the shift uses a strict
        // <. Example: rows 100, 90, ..., 10 and 55: rows 9 to 6 take 20, 30, 40, 50 from above,
        // the loop stops at i = 5 because 60 is not below 55, and row 5 becomes 55.
        int last = table.length - 1;
        if (value <= table[last].value) {
            return false;
        }
        int i = last;
        for (; (i > 0) && (table[i - 1].value < value); i--) {
            table[i].set(table[i - 1].name, table[i - 1].value);
        }
        table[i].set(name, value);
        return true;
    }

    private void loadScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                // Record 1 holds the ten name and value pairs in the order saveScores writes them;
                // a short record ends in a printed IOException, keeping the rows read so far.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < scores.length; i++) {
                    scores[i].set(in.readUTF(), in.readInt());
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    private void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < scores.length; i++) {
                out.writeUTF(scores[i].name);
                out.writeInt(scores[i].value);
            }
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore("scores", true);
            // The first save adds the record, which gets id 1 in an empty store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            System.out.println(ex.toString());
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == screen.selectCommand) {
            // Select acts exactly like pressing 5.
            screen.keyPressed(Canvas.KEY_NUM5);
        } else if (c == screen.startCommand) {
            screen.hideStart();
            screen.setState(2);
        } else if (c == screen.optionsCommand) {
            screen.hideStart();
            screen.showMainMenu();
        } else if (c == screen.mainMenuCommand) {
            screen.resetCommands();
        } else if (c == screen.scoresCommand) {
            screen.resetCommands();
            screen.showGame();
        } else if (c == screen.adsCommand) {
            screen.resetCommands();
            // With url and urltext both set the loop opens the link in state 20; otherwise state
            // 10 shows a message.
            screen.setState(linkSet ? 20 : 10);
        } else if (c == screen.helpCommand) {
            if ((screen.getState() == 6) || (screen.getState() == 7)) {
                screen.hideConfirm();
                screen.hideGame();
            }
            screen.showAbout();
        } else if (c == screen.okCommand) {
            screen.hideAbout();
        } else if (c == screen.exitCommand) {
            this.exit();
        } else if (c == screen.backCommand) {
            screen.hideGame();
        } else if (c == screen.continueCommand) {
            screen.hideGame();
            // Continue resumes a match only after pauseApp marked one; otherwise it only calls
            // hideGame.
            if (paused) {
                paused = false;
                screen.hideMainMenu();
                screen.setState(5);
            }
        } else if (c == screen.newGameCommand) {
            screen.showConfirm();
        } else if (c == screen.yesCommand) {
            // Yes drops a match left by pauseApp, so a later continue no longer resumes it.
            paused = false;
            screen.hideConfirm();
            screen.hideGame();
            screen.hideMainMenu();
            screen.showStart();
        } else if (c == screen.noCommand) {
            screen.hideConfirm();
            screen.setState(6);
        }
    }
}

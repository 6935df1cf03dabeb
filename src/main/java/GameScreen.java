/*
 * Draws and runs a small paddle-and-ball game and its menus on one GameCanvas, choosing every
 * behaviour from the integer level kept in the PongGame object. paint branches on that level:
 * level 1 draws the main menu, 6 and 7 a ten-entry score list (7 with a yes/no overlay), 8 wrapped
 * text, and any other level the board with paddles and ball. tick updates the game for some levels
 * and asks for a repaint, while key presses reach pollKeys, which compares key states with the
 * last ones seen and changes the level, menu selection or move code. Pointer handlers only store
 * coordinates; paint hit-tests them on the next frame and calls pollKeys with forcedPress set, so
 * a tap acts like fire. The show and hide methods add and remove each screen's commands, and the
 * sound setting lives as decimal text in record 1 of the "options" record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas {

    // screen properties
    private Display display;
    /**
     * Holds the current level, which serves as the screen number, along with all game values;
     * paint, tick and pollKeys all branch on its getLevel.
     */
    private PongGame state;

    // other properties

    private MenuModel menu;
    // Text manager
    private AppConfig config = new AppConfig();
    /**
     * Text lookups are by number, in the language named by the "language" config value.
     */
    private Messages texts = new Messages("canvas", config.getValue("language"));

    // images
    private Image logo = null;
    /**
     * Both arrow images are drawn on the list and text screens, only while scrolling in that
     * direction is possible.
     */
    private Image arrowUp = null;
    private Image arrowDown = null;
    /**
     * Reused by each image load in the constructor; a load that throws IOException leaves that
     * image field null.
     */
    private InputStream resourceStream = null;

    // advertising is shown only when this is false
    private boolean noAds = true;

    /**
     * The ten score rows drawn by drawItemList. The constructor fills them with placeholder
     * entries, and setItems copies new names and values into these same objects.
     */
    private ListItem[] items = new ListItem[10];
    // widest menu item drawn so far
    private static int maxItemWidth = 0;
    private static int spare = 0;
    /**
     * Character offset into a menu item too long for one line. It is shared by every long item,
     * moves forward by the length of the slice just shown, and returns to 0 once it passes the
     * item's end.
     */
    private static int textScrollOffset = 0;
    /**
     * Counts paints of long menu items; each time it passes 100, textScrollOffset moves on and the
     * count restarts.
     */
    private static int scrollTicks = 0;
    /**
     * Key-state bitmask seen by the previous poll. Every pollKeys branch compares against it to
     * ignore repeated identical states, and each branch shares this one value.
     */
    private static int lastKeyStates = -1;
    /**
     * Screen size is cached from the constructor and replaced by sizeChanged; all layout maths
     * uses these copies.
     */
    private static int screenHeight;
    private static int screenWidth;
    /**
     * How many "O" characters of the bold medium system font fit in the screen width minus 10
     * pixels. It stays 0 until the main menu is first painted; menu-item scrolling and wrapText
     * both depend on it.
     */
    private static int charsPerLine = 0;
    /**
     * Output of wrapText, capped at 50 lines, and drawn by drawTextScreen.
     */
    private static String[] lines;
    /**
     * Row count for the list and text screens: showGame sets 10, matching items, and wrapText sets
     * the number of wrapped lines.
     */
    private static int lineCount = 0;
    /**
     * Starts at 4, then is recomputed as (screen height − logo height) / (row height + 2) − 1.
     */
    private static int visibleRows = 4;
    /**
     * Index of the first list or text row shown. It is reset to 0 whenever new content is set, and
     * changed by UP/DOWN at levels 6 and 8.
     */
    private static int scrollOffset = 0;
    // dialog screen title
    private String title = texts.getText(1);
    // sound on/off
    private static int soundOn = 1;
    /**
     * True only after openLink received both a non-empty URL and a non-empty label; main-menu item
     * 2 then leads to level 20 instead of 10.
     */
    private static boolean linkSet = false;
    private static String url = "";
    private static String urlLabel = "";
    // display how many points the user would receive if ad was selected
    private int score = 100;
    /**
     * Key code from the last keyPressed, or −1. The next getKeyStates call consumes it and resets
     * it to −1.
     */
    private int pendingKey = -1;
    // menu sound
    private String menuSound = "menu.wav";
    /**
     * Last pointer position. pointerDown stays true while pressed or dragged; pointerClicked is
     * set on release and cleared by whichever hit test or tick handles it.
     */
    private int pointerX = 0;
    private int pointerY = 0;
    private boolean pointerDown = false;
    private boolean pointerClicked = false;

    // menu forced press
    private boolean forcedPress = false;

    /**
     * No command field is assigned in this class. The show and hide methods only add or remove
     * whichever Command objects these fields hold.
     */
    public Command backCommand;

    public Command newGameCommand;

    public Command continueCommand;

    public Command noCommand;

    public Command mainMenuCommand;

    public Command yesCommand;

    public Command selectCommand;

    public Command startCommand;

    public Command optionsCommand;

    public Command scoresCommand;

    public Command adsCommand;

    public Command okCommand;

    public Command helpCommand;

    public Command exitCommand;

    /**
     * Creates a new instance of GameScreen
     */
    public GameScreen(Display display) {
        // do not suppress key events - let us handle them ourself
        super(false);

        // Fixed at 50 entries; wrapText stops adding lines when this array is full.
        lines = new String[50];

        // Cached here because paint and the layout helpers read the static copies rather than
        // calling getWidth or getHeight.
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();

        this.display = display;

        // The canvas starts on level 1, the main menu, with difficulty 0.
        state = new PongGame();

        state.setLevel(1);
        state.setDifficulty(0);

        // initialize menu
        menu = new MenuModel();

        // load sound settings
        this.loadOptions();

        // load images
        try {
            // Each image load opens a stream, decodes it and closes it. An IOException is ignored,
            // so the image field keeps null.
            resourceStream = this.getClass().getResourceAsStream("/wapfrog.png");
            logo = Image.createImage(resourceStream);
            resourceStream.close();
        } catch (IOException ex) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/cursor.png");
            Image.createImage(resourceStream);
            resourceStream.close();
        } catch (IOException ex) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_up.png");
            arrowUp = Image.createImage(resourceStream);
            resourceStream.close();
        } catch (IOException ex) {
        }

        try {
            resourceStream = this.getClass().getResourceAsStream("/arrow_down.png");
            arrowDown = Image.createImage(resourceStream);
            resourceStream.close();
        } catch (IOException ex) {
        }

        // default high score entries
        for (int i = 0; i < 10; i++) {
            // Fills all ten rows with text 2 and value 0 so drawItemList has entries before any
            // setItems call.
            try {
                items[i] = new ListItem();
                items[i].set(texts.getText(2), 0);

            } catch (Exception ex) {
            }
        }

    }

    /**
     * Makes this canvas the visible screen and requests a repaint with the current level.
     */
    final void showScreen() {
        display.setCurrent(this);
        this.repaint();
    }

    /**
     * Recalculates the number of visible rows when the screen size changes.
     */
    protected final void sizeChanged(int w, int h) {
        // Updates the cached size and recomputes visibleRows with the same formula paint uses. For
        // example, height 320, a logo 80 high and a font 18 high give (240 / 20) − 1 = 11 rows.
        // The logo must already be loaded.
        screenHeight = h;
        screenWidth = w;

        Font f = this.getGraphics().getFont();
        int h2 = f.getHeight();

        visibleRows = ((screenHeight - logo.getHeight()) / (h2 + 2)) - 1;
    }

    public final void paint(Graphics gr) {
        int mainWidth = 0;
        int mainHeight = 0;
        int vZero = 0;
        int hZero = 0;

        // Resets the clip to the whole cached screen, since a clip left by an earlier draw would
        // hide part of the frame.
        gr.setClip(0, 0, screenWidth, screenHeight);

        switch (state.getLevel()) {

            // Level 1 draws the main menu. Hit tests run inside the same loop that draws each row,
            // because the row positions exist only there.
            case 1: {

                mainWidth = this.screenWidth;
                mainHeight = this.screenHeight;

                vZero = 0;

                // row height
                Font font = gr.getFont();
                int h2 = font.getHeight();

                // line
                String line = "";

                // calculate max characters per line
                if (charsPerLine == 0) {
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    font = gr.getFont();

                    for (int i = 1; i < 80; i++) {
                        line = line + "O";

                        if (font.stringWidth(line) > screenWidth - 10) {
                            charsPerLine = i - 1;
                            break;
                        }
                    }

                    visibleRows = ((screenHeight - logo.getHeight()) / (h2 + 2)) - 1;
                }

                int hStart = 0;

                gr.setColor(0x000000);
                gr.fillRect(0, 0, mainWidth, mainHeight);

                // draw logo
                gr.drawImage(logo, vZero + mainWidth / 2 - logo.getWidth() / 2, hStart, 0);

                // hStart goes back to 0, so the ad line is drawn one row below the top, over the
                // logo area.
                hStart = vZero;

                // draw ads string
                if (!this.noAds) {
                    // Only drawn when noAds is false. It shows text 19, the score and text 20,
                    // over a black strip as wide as the text.
                    String ad = texts.getText(19) + ", " + score + " " + texts.getText(20);

                    int width = font.stringWidth(ad);

                    // clear
                    gr.setColor(0x000000);
                    gr.fillRect(vZero + mainWidth / 2 - width / 2, hStart + h2, width, h2);

                    gr.setColor(0xffffff);
                    gr.drawString(ad, vZero + mainWidth / 2 - width / 2, hStart + h2, Graphics.TOP | Graphics.LEFT);
                }

                // First places the menu block so it ends at the bottom edge. It then moves the
                // block up twice by half the gap to the logo. For example, with height 320, 7 rows
                // of 20 and a logo 80 high, 180 becomes 130 and then 105.
                hStart = mainHeight - (h2 + 2) * menu.getCount();

                if (hStart > logo.getHeight()) {
                    int mainOffset = hStart - logo.getHeight();
                    hStart -= mainOffset / 2;

                }

                // adjust by one more if required
                if (hStart > logo.getHeight()) {
                    int mainOffset = hStart - logo.getHeight();
                    hStart -= mainOffset / 2;
                }


                for (int i = 0; i < menu.getCount(); i++) {
                    // make sure on one line
                    line = menu.getItem(i);
                    // A too-long item shows a charsPerLine window starting at textScrollOffset,
                    // cut back to its last space. For example, with charsPerLine 10, "Visit our
                    // site today" shows "Visit our" (9 characters); after the tick count passes
                    // 100, the offset moves by 9 and the next window, " site toda", is cut to "
                    // site".
                    if (line.length() > charsPerLine) {
                        if (textScrollOffset >= line.length()) {
                            textScrollOffset = 0;
                        }

                        try {
                            if (line.length() >= textScrollOffset + charsPerLine) {
                                line = line.substring(textScrollOffset, textScrollOffset + charsPerLine);
                                int loc = line.lastIndexOf(' ');

                                if (loc > 0) {
                                    line = line.substring(0, line.lastIndexOf(' '));
                                }
                            } else {
                                line = line.substring(textScrollOffset, line.length());
                            }
                        } catch (Exception ex) {
                            // A failed substring is only printed; line keeps whatever value it had
                            // before the failing call.
                            System.out.println("Exception (ad text length; " + textScrollOffset + ", " + (textScrollOffset + charsPerLine - 1) + ", " + line.length() + "); " + ex.toString());
                        }

                        // wait
                        // next scroll
                        scrollTicks += 1;

                        if (scrollTicks > 100) {
                            textScrollOffset += line.length();
                            scrollTicks = 0;
                        }
                    }
                    gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    int textWidth = gr.getFont().stringWidth(line);
                    // Static and only ever grows, so the highlight bar and hit box keep the width
                    // of the widest item painted so far, across frames.
                    maxItemWidth = maxItemWidth < textWidth ? textWidth : maxItemWidth;

                    // vZero is reused here as the x position that centres this item's text.
                    vZero = mainWidth / 2 - textWidth / 2;

                    // draw background cell
                    if (menu.getSelected() == i) {
                        gr.setColor(0x7aaf24);
                        gr.fillRect(mainWidth / 2 - maxItemWidth / 2 - 5, hStart + (h2 + 2) * i, maxItemWidth + 10, h2);

                        gr.setColor(0xffffff);
                    } else {
                        gr.setColor(0xdddddd);
                    }

                    // pointerDown
                    if (pointerDown) {
                        // The hit box equals the highlight bar: the widest item width plus 5
                        // pixels each side, one row high. Dragging across a row moves the
                        // selection there.
                        if ((pointerX >= mainWidth / 2 - maxItemWidth / 2 - 5) && (pointerX <= mainWidth / 2 - maxItemWidth / 2 - 5 + maxItemWidth + 10) && (pointerY >= hStart + (h2 + 2) * i) && (pointerY <= hStart + (h2 + 2) * i + h2)) {
                            // move selectcion
                            menu.setSelected(i);
                        }
                    }

                    // pointer released
                    if (pointerClicked) {

                        // On release inside a row, that row is selected. pointerClicked is then
                        // cleared so no later row reacts, and pollKeys runs with forcedPress so
                        // the level-1 branch treats the tap as fire even when key states are
                        // unchanged.
                        if ((pointerX >= mainWidth / 2 - maxItemWidth / 2 - 5) && (pointerX <= mainWidth / 2 - maxItemWidth / 2 - 5 + maxItemWidth + 10) && (pointerY >= hStart + (h2 + 2) * i) && (pointerY <= hStart + (h2 + 2) * i + h2)) {

                            // move selection
                            menu.setSelected(i);
                            this.forcedPress = true;
                            this.pointerClicked = false;
                            this.pollKeys();
                            this.forcedPress = false;
                        }
                    }

                    gr.drawString(line, vZero, hStart + (h2 + 2) * i, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 6:
                this.drawItemList(gr);
                break;

            case 7:
                this.drawItemList(gr);
                break;

            case 8:
                this.drawTextScreen(gr);
                break;

            // Every level without its own case (for example 2, 4, 5, 12 or 13) draws the game
            // board.
            default: {

                mainWidth = this.screenWidth;
                mainHeight = this.screenHeight;
                int playWidth = PongGame.getWidth();
                int playHeight = PongGame.getHeight();

                int boardUnit = 0;

                // row height
                Font font = gr.getFont();

                int h2 = font.getHeight();

                // draw level and score
                String scoreText = texts.getText(3) + " " + state.getTotalScore();

                // calculate max length while checking that it is displayed correctly
                boardUnit = mainWidth / PongGame.getWidth();

                if (mainHeight / PongGame.getHeight() < boardUnit) {
                    boardUnit = mainHeight / PongGame.getHeight();
                }


                // clear screen
                gr.setColor(0x000000);
                gr.fillRect(0, 0, mainWidth, mainHeight);

                // set graphics colour
                gr.setColor(0xffffff);
                // calculate the beginning game board location
                hZero = (mainHeight - playHeight * boardUnit) / 2 - h2;

                // calculate score to be added
                int hits = state.getHits();
                // Bonus for the current hit run: 3 hits give 3 × 4 = 12. It is shown only when
                // above 1, so 0 hits show nothing and 1 hit shows 2.
                int add = hits * (hits + 1);

                if (add > 1) {
                    scoreText = scoreText + " ( + " + add + " )";
                }
                // calculate cell size
                int cellSize;
                // cellSize uses the height left below hZero and one row, so it can differ from
                // boardUnit. With a 24×16 board on 240×320 and rows of 20, boardUnit is 10, hZero
                // is 60, and cellSize is min(10, 15) = 10. The frame and pointer mapping use
                // cellSize.
                if (mainWidth / playWidth > (mainHeight - hZero - h2) / playHeight) {
                    cellSize = ((mainHeight - hZero - h2) / playHeight);
                } else {
                    cellSize = (mainWidth / playWidth);
                }

                // left edge of the centred board
                vZero = (mainWidth - cellSize * playWidth) / 2;

                gr.setColor(0xffffff);

                gr.setFont(font);
                gr.drawString(scoreText, vZero, hZero, Graphics.TOP | Graphics.LEFT);
                // Text 15 goes one row below the bottom of the board.
                gr.drawString(texts.getText(15), vZero, hZero + cellSize * playHeight + h2, Graphics.TOP | Graphics.LEFT);

                String wl = "" + state.getWins();
                int wwidth = font.stringWidth(wl);
                // Wins are centred at a quarter of the width and losses at three quarters, both
                // two rows below hZero, offset by vZero.
                gr.drawString(wl, vZero + mainWidth / 4 - wwidth / 2, hZero + (h2 << 1), Graphics.TOP | Graphics.LEFT);

                wl = "" + state.getLosses();
                wwidth = font.stringWidth(wl);
                gr.drawString(wl, vZero + mainWidth * 3 / 4 - wwidth / 2, hZero + (h2 << 1), Graphics.TOP | Graphics.LEFT);

                // check drag
                if (pointerDown) {
                    // check area
                    if ((pointerX >= vZero) && ((pointerX <= vZero + cellSize * playWidth)) && (pointerY >= hZero + h2) && ((pointerY <= hZero + h2 + cellSize * playHeight))) {
                        // set the new left player paddle location
                        state.setLeftX((pointerX - vZero) / cellSize);
                        // Together with the x line above, this turns the pointer position into
                        // board cells. With vZero 0, hZero 60, row 20 and cellSize 10, a touch at
                        // (55, 130) sets column 5 and row (130 − 80) / 10 = 5.
                        state.setLeftY((pointerY - hZero - h2) / cellSize);
                    }
                }

                // check click
                if (pointerClicked) {
                    // check area
                    if ((pointerX >= vZero) && (pointerX <= vZero + cellSize * playWidth) && (pointerY >= hZero + h2) && (pointerY <= hZero + h2 + cellSize * playHeight)) {
                        // set the new left player paddle location
                        state.setLeftX((pointerX - vZero) / cellSize);
                        // A release on the board first moves the left paddle, then forces a
                        // pollKeys. At level 2 this flips the move code as fire does; at level 13
                        // it resets the round and returns to level 2.
                        state.setLeftY((pointerY - hZero - h2) / cellSize);

                        this.forcedPress = true;
                        this.pointerClicked = false;
                        this.pollKeys();
                        this.forcedPress = false;

                    }
                }

                // draw mesh
                gr.setColor(0x000000);
                gr.drawRect(vZero, hZero + h2, (playWidth) * cellSize, playHeight * cellSize);

                gr.setColor(0xffffff);
                // draw crop lines
                gr.drawLine(vZero, hZero + h2, vZero + playWidth * cellSize, hZero + h2);
                gr.drawLine(vZero, hZero + h2 + playHeight * cellSize, vZero + playWidth * cellSize, hZero + h2 + playHeight * cellSize);
                // The centre line is drawn at vZero plus half the screen width.
                gr.drawLine(vZero + mainWidth / 2, hZero + h2, vZero + mainWidth / 2, hZero + h2 + playHeight * cellSize);

                // user padle
                gr.fillRect(vZero + state.getLeftX() * boardUnit, hZero + h2 + state.getLeftY() * boardUnit, boardUnit, state.getPaddleSize() * boardUnit);

                // right paddle
                gr.fillRect(vZero + state.getRightX() * boardUnit, hZero + h2 + state.getRightY() * boardUnit, boardUnit, state.getPaddleSize() * boardUnit);

                // ball
                gr.fillRect(vZero + state.getBallX() * boardUnit, hZero + h2 + state.getBallY() * boardUnit, boardUnit, boardUnit);

                // At game over, text 16 is shown when wins equal the maximum score plus one, and
                // text 17 otherwise. Text 18 appears two rows lower.
                if (state.isGameOver()) {
                    if (state.getWins() == PongGame.getMaxScore() + 1) {
                        gr.drawString(texts.getText(16), (mainWidth - font.stringWidth(texts.getText(16))) / 2, (mainHeight - hZero - h2) / 2 + h2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gr.drawString(texts.getText(17), (mainWidth - font.stringWidth(texts.getText(17))) / 2, (mainHeight - hZero - h2) / 2 + h2, Graphics.TOP | Graphics.LEFT);
                    }

                    gr.drawString(texts.getText(18), (mainWidth - font.stringWidth(texts.getText(18))) / 2, (mainHeight - hZero - h2) / 2 + h2 * 3, Graphics.TOP | Graphics.LEFT);
                }
                }
        }
    }

    /**
     * Draws the score list for levels 6 and 7. It uses the same frame as drawTextScreen: logo, a
     * green panel of visibleRows + 2 rows, a black title strip and scroll arrows.
     */
    private void drawItemList(Graphics g) {
        int hZero = 0;
        int mainWidth = this.screenWidth;
        int mainHeight = this.screenHeight;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int h2 = font.getHeight();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, mainWidth, mainHeight);

        // draw logo
        g.drawImage(logo, mainWidth / 2 - logo.getWidth() / 2, 0, 0);

        // list area starts below the logo
        hZero += logo.getHeight();

        // clear and draw a background area
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0x7aaf24);
        g.fillRect(0, hZero, screenWidth, 1 + (visibleRows + 2) * h2);

        // if you can scroll up - show arrow up
        if (scrollOffset > 0) {
            g.drawImage(arrowUp, screenWidth - arrowUp.getWidth() - 2, hZero + h2 + 2, 0);
        }

        // if you can then draw arrow down to allow scrolling down
        if (scrollOffset <= lineCount - visibleRows - 2) {
            // Shown while scrollOffset ≤ lineCount − visibleRows − 2, the same limit pollKeys uses
            // for DOWN. With 10 rows and visibleRows 4, the offset can reach 5, where rows 5 to 9
            // fill the visibleRows + 1 slots.
            g.drawImage(arrowDown, screenWidth - arrowDown.getWidth() - 2, hZero + h2 * (visibleRows + 2) + 2 - arrowDown.getHeight(), 0);
        }

        // clear a line
        g.setColor(0x000000);
        g.fillRect(1, hZero + 1, this.screenWidth - 2, h2 + 2);

        // set color to white
        g.setColor(0xffffff);
        // draw top title
        g.drawString(texts.getText(5), 5, hZero + 2, Graphics.TOP | Graphics.LEFT);

        // draw list items

        for (int i = scrollOffset; (i < scrollOffset + visibleRows + 1) && (i < lineCount); i++) {
            // Rows are numbered from 1. Row i is drawn (i − scrollOffset + 1) rows below the panel
            // top, because slot 0 is the title. Indices stay below lineCount, which must not
            // exceed the 10 items.
            String label = "" + (i + 1) + ". ";
            String name = items[i].name;
            String value = " " + items[i].value;
            String itemString = name + "........." + value;
            g.setColor(0xffffff);

            int valueWidth = font.stringWidth(value);
            // Names start after the width of "10. ", so they line up for both one- and two-digit
            // labels.
            int nameX = font.stringWidth("10. ") + 5;
            // Values are right-aligned, leaving space for the arrow column at the right edge.
            int valueX = mainWidth - valueWidth - 5 - arrowUp.getWidth() - 2;

            g.drawString(label, 5, hZero + 1 + (i - scrollOffset + 1) * h2, Graphics.TOP | Graphics.LEFT);
            g.drawString(name, nameX, hZero + 1 + (i - scrollOffset + 1) * h2, Graphics.TOP | Graphics.LEFT);
            g.drawString(value, valueX, hZero + 1 + (i - scrollOffset + 1) * h2, Graphics.TOP | Graphics.LEFT);
        }

        // draw confirmation
        if (state.getLevel() == 7) {
            // Level 7 adds a confirmation box sized to the width of text 7, with text 6 on the
            // line above it.
            String label = texts.getText(7);
            // draw a background area
            int w = font.stringWidth(label);

            g.setColor(0x000000);
            g.fillRect(mainWidth / 2 - w / 2 - 5, mainHeight / 2 - h2 - 5, w + 10, (h2 << 1) + 10);
            g.setColor(0xffffff);
            g.drawString(label, mainWidth / 2 - w / 2, mainHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(texts.getText(6), mainWidth / 2 - w / 2, mainHeight / 2 - h2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the level-8 text screen: the same panel as the list, but showing title over the lines
     * produced by wrapText.
     */
    private void drawTextScreen(Graphics g) {
        int hZero = 0;
        int mainWidth = this.screenWidth;
        int mainHeight = this.screenHeight;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int h2 = font.getHeight();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        // clear screen
        g.setColor(0x000000);
        g.fillRect(0, 0, mainWidth, mainHeight);

        // draw logo
        g.drawImage(logo, mainWidth / 2 - logo.getWidth() / 2, 0, 0);

        // text area starts below the logo
        hZero += logo.getHeight();

        // clear and draw a background area
        g.setColor(0x7aaf24);
        g.fillRect(0, hZero, screenWidth, 1 + (visibleRows + 2) * h2);

        // if you can scroll up - show arrow up
        if (scrollOffset > 0) {
            g.drawImage(arrowUp, screenWidth - arrowUp.getWidth() - 2, hZero + h2 + 2, 0);
        }

        // if you can then draw arrow down to allow scrolling down
        if (scrollOffset <= lineCount - visibleRows - 2) {
            g.drawImage(arrowDown, screenWidth - arrowDown.getWidth() - 2, hZero + h2 * (visibleRows + 2) + 2 - arrowDown.getHeight(), 0);
        }

        // clear a line
        g.setColor(0x000000);
        g.fillRect(1, hZero + 1, this.screenWidth - 2, h2 + 2);

        // set color to white
        g.setColor(0xffffff);
        // draw top title
        g.drawString(title, 5, hZero + 2, Graphics.TOP | Graphics.LEFT);

        // draw text as much as you can

        for (int i = scrollOffset; (i < scrollOffset + visibleRows + 1) && (i < lineCount); i++) {
            g.drawString(lines[i], 5, hZero + 1 + (i - scrollOffset + 1) * h2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * called by the game thread to update the animation.
     */
    public final void tick () {
        // Levels 1, 2, 6, 12, 13, 14 and 15 advance the game with update before repainting, and 14
        // and 15 also play the menu sound on every tick. Level 4 turns a pending pointer release
        // into a forced pollKeys. Levels with no case are neither updated nor repainted.
        switch (state.getLevel()) {
            case 1:
                state.update();
                repaint();
                break;

            case 2:
                state.update();
                repaint();
                break;

            case 4:
                // poll and reset
                if (this.pointerClicked) {
                    this.pointerClicked = false;
                    this.forcedPress = true;
                    this.pollKeys();
                    this.forcedPress = false;
                }
                repaint();
                break;

            case 5:
                repaint();
                break;

            case 6:
                state.update();
                repaint();
                break;

            case 7:
                repaint();
                break;

            case 8:
                repaint();
                break;

            case 12:
                state.update();
                repaint();
                break;

            case 13:
                state.update();
                repaint();
                break;

            case 14:
                state.update();
                repaint();
                this.playSound(menuSound);
                break;

            case 15:
                state.update();
                repaint();
                this.playSound(menuSound);
                break;
        }

    }

    public final void pollKeys() {
        // Each level branch reads getKeyStates, which consumes any pending number key, so only the
        // first branch that reads sees it. An early return for unchanged states skips every later
        // branch.
        if (state.getLevel() == 2) {

            int states = getKeyStates();
            // check if a move has changes

            if (lastKeyStates == states && this.forcedPress != true) {
                lastKeyStates = states;
                return;
            }

            // remember this again
            lastKeyStates = states;

            // Move codes change as follows. UP turns 1 into 3, leaves 3 alone and sets 1
            // otherwise. DOWN turns 2 into 4, leaves 4 alone and sets 2 otherwise. Fire or a
            // forced press swaps 1 with 2 and 3 with 4.
            if ((states & UP_PRESSED) != 0) {

                // check opposite direction
                if (state.getMove() == 1) {
                    state.setMove(3);
                } else if (state.getMove() != 3) {
                    state.setMove(1);
                }
            }

            if ((states & DOWN_PRESSED) != 0) {
                if (state.getMove() == 2) {
                    state.setMove(4);
                } else if (state.getMove() != 4) {
                    state.setMove(2);
                }
            }

            if (((states & FIRE_PRESSED) != 0) || (this.forcedPress == true)) {
                if (state.getMove() == 1) {
                    state.setMove(2);
                } else if (state.getMove() == 2) {
                    state.setMove(1);
                } else if (state.getMove() == 3) {
                    state.setMove(4);
                } else if (state.getMove() == 4) {
                    state.setMove(3);
                }
            }
        }

        // Level 12 only records the key state, so the next poll compares against it.
        if (state.getLevel() == 12) {
            int states = getKeyStates();
            // check if a move has changes
            if (lastKeyStates == states && this.forcedPress != true) {
                lastKeyStates = states;
                return;
            }
            // remember this again
            lastKeyStates = states;
        }

        // At level 13, fire or a forced press starts a new round and switches to level 2.
        if (state.getLevel() == 13) {
            int states = getKeyStates();
            // check if a move has changes
            if (lastKeyStates == states && this.forcedPress != true) {
                lastKeyStates = states;
                return;
            }
            // remember this again
            lastKeyStates = states;

            if (((states & FIRE_PRESSED) != 0) || (this.forcedPress == true)) {
                state.resetRound();
                setState(2);
            }
        }

        // Main menu. UP and DOWN move the selection with a sound, and fire or a forced press acts
        // on the selected index: 0 prepares a start, 1 goes to level 9, 2 goes to the link or
        // level 10, 3 shows scores, 4 toggles sound, 5 shows help, and 6 goes to level 3.
        if (state.getLevel() == 1) {
            int states = getKeyStates();

            // check if a move has changes

            if (lastKeyStates == states && this.forcedPress != true) {
                lastKeyStates = states;
                return;
            }

            // remember this again
            lastKeyStates = states;
            if ((states & UP_PRESSED) != 0) {
                this.playSound(menuSound);
                menu.previous();
            }

            if ((states & DOWN_PRESSED) != 0) {
                this.playSound(menuSound);
                menu.next();
            }

            if ((((states & FIRE_PRESSED) != 0) || (this.forcedPress == true))) {
                this.playSound(menuSound);

                switch (menu.getSelected()) {
                    case 0:

                        this.hideMainMenu();

                        // this is play game
                        state.setDifficulty(50);
                        // showStart adds the start and options commands and resets the round. It
                        // does not change the level, which stays 1.
                        this.showStart();
                        break;

                    case 1:
                        this.setState(9);
                        break;

                    case 2:

                        // link
                        if (this.linkSet) {
                            this.setState(20);
                            break;
                        }
                        this.setState(10);
                        break;

                    case 3:
                        this.showGame();
                        break;

                    case 4:
                        // change sound
                        soundOn = 1 - soundOn;

                        {
                            String opt = "" + soundOn;
                            // The new value is saved as the text "0" or "1" in record 1, which is
                            // added if the store is empty. A RecordStoreException is ignored, so
                            // the toggle still applies for this session only.
                            byte[] bData = opt.getBytes();

                            RecordStore optStore;
                            try {
                                optStore = RecordStore.openRecordStore("options", true);

                                if (optStore.getNumRecords() == 0) {
                                    optStore.addRecord(bData, 0, bData.length);
                                } else {
                                    optStore.setRecord(1, bData, 0, bData.length);
                                }
                                optStore.closeRecordStore();
                            } catch (RecordStoreException ex) {
                            }
                        }

                        // update the menu
                        this.updateSoundMenu();
                        break;

                    case 5:
                        {
                            // view help
                            this.hideMainMenu();
                            // Help reuses the level-8 text screen: title text 8, body text 9
                            // wrapped to charsPerLine.
                            this.title = texts.getText(8);
                            this.wrapText(texts.getText(9));
                            this.setState(8);
                            this.addCommand(this.mainMenuCommand);
                            if (!this.noAds) {
                                this.addCommand(adsCommand);
                            }
                            this.addCommand(this.scoresCommand);
                            this.addCommand(this.helpCommand);
                            this.addCommand(this.exitCommand);
                        }
                        break;

                    case 6:
                        this.setState(3);
                        state.setDifficulty(0);
                        break;
                }

            }

        }

        // Level 4 does no unchanged-state check. Any poll that sees fire, or a forced press,
        // returns to the main menu with difficulty 50.
        if (state.getLevel() == 4) {

            lastKeyStates = getKeyStates();

            if (((lastKeyStates & FIRE_PRESSED) != 0) || (this.forcedPress == true)) {
                state.setLevel(1);
                state.setDifficulty(50);
            }
        }

        // Scrolling ignores forcedPress, so only a real change in key state moves the list or
        // text. UP stops at 0, and DOWN stops at lineCount − visibleRows − 1.
        if ((state.getLevel() == 8) || (state.getLevel() == 6)) {
            // scroll the list or text
            int states = getKeyStates();
            if (lastKeyStates == states) {
                lastKeyStates = states;
                return;
            }
            // remember
            lastKeyStates = states;
            // set the new location
            if ((states & UP_PRESSED) != 0) {
                scrollOffset -= scrollOffset > 0 ? 1 : 0;
            }

            if ((states & DOWN_PRESSED) != 0) {
                scrollOffset += (scrollOffset > (lineCount - visibleRows - 2)) ? 0 : 1;
            }
        }

        if (state.getLevel() == 13) {
            // ok to done
            int states = getKeyStates();
            if (lastKeyStates == states && this.forcedPress != true) {
                lastKeyStates = states;
                return;
            }
            // remember
            lastKeyStates = states;

            if ((((states & FIRE_PRESSED) != 0) || (this.forcedPress == true))) {
                this.setState(1);
            }
        }

        if (state.getLevel() == 5) {
            // ok to done
            int states = getKeyStates();
            if ((lastKeyStates == states) && (this.forcedPress != true)) {
                lastKeyStates = states;
                return;
            }
            // remember
            lastKeyStates = states;

            // At level 5, fire or a forced press moves on to level 13.
            if ((((states & FIRE_PRESSED) != 0) || (this.forcedPress == true))) {
                this.setState(13);
            }
        }

    }

    public final int getKeyStates() {
        // GameCanvas key states also report keys pressed since the previous call. A pending number
        // key replaces that whole value with a single game bit: 2 up, 4 left, 5 fire, 6 right and
        // 8 down. Other keys leave the hardware state as it is.
        int states = super.getKeyStates();
        // number keys act as game keys
        switch (pendingKey) {

            case KEY_NUM2:
                states = UP_PRESSED;
                break;
            case KEY_NUM5:
                states = FIRE_PRESSED;
                break;

            case KEY_NUM4:
                states = LEFT_PRESSED;
                break;

            case KEY_NUM6:
                states = RIGHT_PRESSED;
                break;

            case KEY_NUM8:
                states = DOWN_PRESSED;
                break;
        }
        // Cleared on every call, so a number key counts only once, even if the next read gets
        // nothing from it.
        pendingKey = -1;
        return states;
    }

    /**
     * called when a key is pressed.
     *
     * @param keyCode key code of the pressed key
     *
     */
    protected final void keyPressed (int keyCode) {
        // Stored for the next getKeyStates call. At levels 12, 13, 4 and 5, any key also acts at
        // once as a forced press, which those branches treat as fire.
        pendingKey = keyCode;

        if (state.getLevel() == 2) {
            getKeyName(keyCode).toUpperCase();
        }

        if (state.getLevel() == 12) {
            // Clears a stale pointer release first, so tick or paint does not repeat the same
            // action.
            this.pointerClicked = false;
            this.forcedPress = true;
            this.pollKeys();
            this.forcedPress = false;
        }

        if (state.getLevel() == 13) {
            this.pointerClicked = false;
            this.forcedPress = true;
            this.pollKeys();
            this.forcedPress = false;
        }


        if (state.getLevel() == 4) {
            this.pointerClicked = false;
            this.forcedPress = true;
            this.pollKeys();
            this.forcedPress = false;
        }

        if (state.getLevel() == 5) {
            this.pointerClicked = false;
            this.forcedPress = true;
            this.pollKeys();
            this.forcedPress = false;
        }
    }

    // Getter and setter methods

    public final int getDifficulty() {
        return state.getDifficulty();
    }

    public final boolean isGameOver() {
        return state.isGameOver();
    }

    public final int getTotalScore() {
        return state.getTotalScore();
    }

    public final int getState() {
        return state.getLevel();
    }

    public final void setState(int newstate) {
        state.setLevel(newstate);
    }

    public final void showMainMenu() {
        // go back to main menu
        this.setState(1);
        // The ads command is added only when ads are shown; hideMainMenu removes it under the same
        // test.
        this.addCommand(this.selectCommand);
        if (this.noAds != true) {
            this.addCommand(adsCommand);
        }
    }

    public final void hideMainMenu() {
        this.removeCommand(this.selectCommand);
        if (this.noAds != true) {
            this.removeCommand(adsCommand);
        }
    }

    public final void showGame() {
        this.hideMainMenu();
        // Level 6 is the score list: 10 rows to match items, scrolled to the top, with its own
        // commands.
        this.setState(6);

        lineCount = 10;
        scrollOffset = 0;
        this.addCommand(this.continueCommand);
        this.addCommand(this.newGameCommand);
        this.addCommand(this.backCommand);
        this.addCommand(this.helpCommand);
        this.addCommand(this.exitCommand);
    }

    public final void hideGame() {
        // showMainMenu runs first, so the menu commands are back before the list commands are
        // removed.
        this.showMainMenu();
        this.removeCommand(this.continueCommand);
        this.removeCommand(this.newGameCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.exitCommand);
    }

    public final void showConfirm() {
        this.hideMainMenu();
        // Level 7 draws the list with the confirmation overlay. hideConfirm removes only the
        // yes/no commands and leaves the level unchanged.
        this.setState(7);
        this.addCommand(this.yesCommand);
        this.addCommand(this.noCommand);
    }

    public final void hideConfirm() {
        this.removeCommand(this.yesCommand);
        this.removeCommand(this.noCommand);
    }

    public final void setItems(ListItem[] newItems) {
        // Copies name and value into the existing entries. newItems must hold at least ten
        // non-null entries.
        for (int i = 0; i < 10; i++) {
            this.items[i].name = newItems[i].name;
            this.items[i].value = newItems[i].value;
        }
    }

    public final void showStart() {
        this.addCommand(this.startCommand);
        this.addCommand(this.optionsCommand);

        // Difficulty 50 is set here as well as by the caller. The round is reset before restart.
        state.setDifficulty(50);
        state.resetRound();
        state.restart();
    }

    public final void hideStart() {
        this.removeCommand(this.startCommand);
        this.removeCommand(this.optionsCommand);
    }

    public final void resetCommands(){
        // Puts the main-menu commands back, then removes every dialog command. The select command
        // added by showMainMenu stays.
        this.showMainMenu();
        this.removeCommand(this.mainMenuCommand);
        if (this.noAds != true) {
            this.removeCommand(this.adsCommand);
        }

        this.removeCommand(this.adsCommand);
        this.removeCommand(this.scoresCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.exitCommand);
    }

    public final void showAbout() {
        // view about
        this.resetCommands();
        // hideMainMenu runs after resetCommands, so only OK, help and exit remain on the about
        // screen.
        this.hideMainMenu();
        this.title = texts.getText(10);

        // Built from the "game" and "version" config values; the embedded newlines make wrapText
        // start new lines there.
        String msg = config.getValue("game") + "\nVersion " + config.getValue(
                "version") + "\nDeveloped by developer.example";

        this.wrapText(msg);
        this.setState(8);
        this.addCommand(this.okCommand);
        this.addCommand(this.helpCommand);
        this.addCommand(this.exitCommand);
    }

    public final void hideAbout() {
        this.showMainMenu();
        this.removeCommand(this.okCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.exitCommand);
    }

    public final void showMessage (String message) {
        // Only the title, the text and the level change; the commands already present are kept.
        this.title = texts.getText(12);
        this.wrapText(message);
        this.setState(8);
    }

    // word wrap
    private static void wrapText (String msg) {
        // Splits msg into lines, each at most charsPerLine characters past its start, breaking at
        // the last space or newline. For example, with charsPerLine 10, "one two three four" fills
        // at index 11 with the last space at 7, giving "one two". Scanning restarts at 8 and the
        // end gives "three four", so lineCount is 2.
        int loc = 0;

        // position of the last word break
        int newWord = 0;

        // start of the current line
        int newline = 0;

        for (int i = 0; i < msg.length(); i++) {
            if (msg.substring(i, i + 1).equals(" ")) {
                newWord = i;
            }

            if (msg.substring(i, i + 1).equals("\n")) {
                newWord = i;
            }

            // wrap lines to charsPerLine characters, once the menu has measured them
            boolean full = (charsPerLine > 0) && (i - newline > charsPerLine);
            if (full || msg.substring(i, i + 1).equals(
                    "\n") || (i == msg.length() - 1)) {
                // go to the next character after newline
                if (msg.substring(i, i + 1).equals("\n")) {
                    i += 1;
                }

                // last character
                if (i == msg.length() - 1) {
                    newWord = i + 1;
                }

                // a word longer than a line is cut after charsPerLine characters, none skipped
                int next = newWord + 1;
                // When no break point was found since the line began, the cut falls exactly
                // charsPerLine characters in, and the next line starts there.
                if (full && (newWord <= newline)) {
                    newWord = newline + charsPerLine;
                    next = newWord;
                }

                lines[loc] = msg.substring(newline, newWord);
                newWord = next;
                newline = newWord;
                // Restarts the scan right after the break. The loop's i++ then skips one more
                // character, the first of the new line.
                i = newWord;

                loc += 1;
            }

            if (loc >= lines.length) {
                break;
            }
        }

        // With charsPerLine still 0 (menu never painted), lines break only at newlines.
        lineCount = loc;
        // New text always opens scrolled to the top.
        scrollOffset = 0;
    }


    /**
     * Each call creates a new Player, closed when its sound ends, and a missing resource shows up
     * as an exception that is printed. Nothing plays when soundOn is 0.
     */
    private void playSound(String snd) {
        if (soundOn == 0) {
            return;
        }
        try {
            // create a player
            InputStream inputStream = this.getClass().getResourceAsStream(snd);
            // Every sound is decoded as WAV, whatever its resource name. The listener closes the
            // player when playback ends.
            Player player = Manager.createPlayer(inputStream,"audio/x-wav");
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player p, String event, Object data) {
                    if (PlayerListener.END_OF_MEDIA.equals(event)) {
                        p.close();
                    }
                }
            });
            player.start();
        } catch (IOException ex) {
            System.out.println(ex.toString());
        } catch (MediaException ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * load sound settings
     */
    private void loadOptions() {
        try {
            // Reads record 1 of "options" as decimal text. If the store is missing, writes "1" and
            // calls itself again; if that fails too, the sound keeps its setting unsaved. Bad
            // text that fails parseInt is not caught here.
            RecordStore optStore = RecordStore.openRecordStore("options", false);
            byte[] b = optStore.getRecord(1);
            optStore.closeRecordStore();
            String sVal = new String(b);

            // set
            soundOn = Integer.parseInt(sVal);
            // Updates main-menu item 4 to match the loaded setting.
            this.updateSoundMenu();
        } catch (RecordStoreException rex) {
            // initiate
            String opt = "1";
            byte[] bData = opt.getBytes();

            RecordStore optStore;
            try {
                optStore = RecordStore.openRecordStore("options", true);

                if (optStore.getNumRecords() == 0) {
                    optStore.addRecord(bData, 0, bData.length);
                } else {
                    optStore.setRecord(1, bData, 0, bData.length);
                }
                optStore.closeRecordStore();
            } catch (RecordStoreException ex) {
                // When even creating the store fails, the label still reflects soundOn before the
                // method gives up.
                this.updateSoundMenu();
                return;
            }

            // try again
            this.loadOptions();
        }
    }

    /**
     * update sound menu item
     */
    private void updateSoundMenu() {
        // Item 4 shows text 13 when sound is on and text 14 when it is off. The menu must exist
        // before this runs, which the constructor ensures by creating it before loadOptions.
        menu.setItem(
                4, (soundOn == 1 ? texts.getText(13) : texts.getText(14)));
    }

    public final void endGame() {
        state.endGame();
    }

    public final void pointerPressed (int x, int y) {
        // Pointer handlers only record state. paint or tick acts on it on the next frame, using
        // the layout computed there.
        this.pointerX = x;
        this.pointerY = y;
        this.pointerDown = true;
    }

    public final void pointerDragged (int x, int y) {

        this.pointerX = x;
        this.pointerY = y;
        this.pointerDown = true;
    }

    public final void pointerReleased (int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.pointerDown = false;
        // Marks a tap for the next hit test and clears any leftover forced press.
        this.pointerClicked = true;
        this.forcedPress = false;
    }

    public final void setNoAds(boolean value) {
        this.noAds = true;
    }

    public final boolean getNoAds() {
        return this.noAds;
    }

    public final String getConfigValue(String key) {
        return config.getValue(key);
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void openLink(String myurl, final String myText) {
        // linkSet stays true only when both the URL and the label are non-empty. In that case
        // main-menu item 2 shows the label; otherwise the item is left unchanged.
        this.linkSet = true;

        url = myurl;
        urlLabel = myText;

        if (url.equals("") || urlLabel.equals("")) {
            this.linkSet = false;
        } else {
            menu.setItem(2, urlLabel);
        }
    }

    /**
     * Static, so it returns the label from the latest openLink on any instance.
     */
    public static String getUrlLabel() {
        return urlLabel;
    }
}

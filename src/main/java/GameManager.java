/*
 * Starts the program: a full-screen canvas whose thread loads the settings, the score table and
 * the game module, then has the event thread update and repaint, every 50 ms, the screen that
 * GraphicsUtil's mode selects: the game, the menu, the picture viewer, the score table or the
 * loading progress. Settings and scores are kept in the record store between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameManager extends MIDlet implements Runnable, CommandListener {
    /**
     * Shared helpers, created before the game module, which copies them in loadAssets.
     */
    public static ScoreTable scoreTable;
    public static SoundPlayer soundPlayer;
    public static Keys keys;
    public static GraphicsUtil graphicsUtil;
    public static TextBox textBox;
    /**
     * Menu background; the game loads it in renderFrame and drops it while a hand is played.
     */
    public static Image backgroundImage;
    /**
     * Banner at the bottom right of the game and the viewer, placed by layoutBanner.
     */
    public static Font bannerFont;
    public static String bannerText = "Video Poker";
    public static int bannerTextWidth;
    public static int bannerPadding = 8;
    public static int bannerHeight;
    public static int bannerX;
    public static int bannerY;
    /**
     * Settings written by saveSettings and read at the start: the money of the last game, the
     * winnings, the unlocked pictures (-1 none, else the highest index in bits 4-7 and the latest
     * in bits 0-3) and the picture the viewer shows.
     */
    public static int savedMoney;
    public static int currentMoney;
    public static int winnings;
    public static short shownPicture;
    public static short unlockedPictures = -1;
    /**
     * 1 while SoundPlayer plays a sound; the game stops it and sets 0.
     */
    public static short soundPlaying;
    /**
     * Screens chosen with GraphicsUtil.setMode; startGame sets GAME.
     */
    static final int GAME = 0;
    static final int MENU = 1;
    static final int PICTURES = 2;
    static final int SCORES = 3;
    static final int LOADING = 4;
    private static final String[] menuEntries = {"Continue", "New Game: 32 Cards", "New Game: 52 Cards", "Pictures",
            "High Scores", "Exit"};
    private Screen screen;
    /**
     * 1 from startApp until destroyApp; the loop ends when it is 0.
     */
    private short running;
    /**
     * 1 from the start of a game until endGame, so leaving it for the menu allows Continue.
     */
    private short gameStarted;
    private int menuIndex;
    private int loadingProgress;
    private String loadingText = "";
    /**
     * Screen for the name of a new high score, and the score waiting for it.
     */
    private TextField nameField;
    Command okCommand = new Command("OK", Command.OK, 1);
    private int pendingScore;

    protected void startApp() {
        if (screen == null) {
            GraphicsUtil.setMode(LOADING);
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
            running = 1;
            new Thread(this).start();
        }
    }

    /**
     * The phone hides the MIDlet: a game is paused and the menu shows Continue.
     */
    protected void pauseApp() {
        pauseToMenu();
    }

    protected void destroyApp(boolean unconditional) {
        running = 0;
    }

    /**
     * Loads everything, shows the menu and then hands an update to the event thread every 50 ms,
     * so the game's keys, updates and frames all run on that one thread.
     */
    public void run() {
        loadSettings();
        scoreTable = new ScoreTable();
        soundPlayer = new SoundPlayer();
        keys = new Keys();
        graphicsUtil = new GraphicsUtil();
        textBox = new TextBox();
        bannerFont = GraphicsUtil.getFont(0, 1, 8);
        bannerTextWidth = bannerFont.stringWidth(bannerText);
        bannerHeight = bannerFont.getHeight() + 4;
        layoutBanner(screen.getWidth(), screen.getHeight());
        new VideoPokerGame(this, screen.getWidth(), screen.getHeight());
        VideoPokerGame.loadAssets();
        if (scoreTable.names[0] == null) {
            VideoPokerGame.initHighScores();
        }
        showMenu();
        while (running == 1) {
            Display.getDisplay(this).callSerially(screen);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void layoutBanner(int width, int height) {
        bannerX = width - bannerTextWidth - bannerPadding;
        bannerY = height - bannerHeight;
    }

    /**
     * Shows the loading screen with the given percentage and text, and draws it at once.
     */
    public void setLoadingProgress(int percent, String text) {
        loadingProgress = percent;
        loadingText = text;
        GraphicsUtil.setMode(LOADING);
        screen.repaint();
        screen.serviceRepaints();
    }

    public void showMenu() {
        GraphicsUtil.setMode(MENU);
        menuIndex = firstEntry();
    }

    /**
     * Index of the first menu entry shown: Continue only while a game was left for the menu.
     */
    private int firstEntry() {
        return gameStarted == 1 ? 0 : 1;
    }

    /**
     * Called when a game ends: back to the menu, and a score above the lowest of the table asks
     * for the player's name first.
     */
    public void endGame(boolean finished, int score) {
        if (finished) {
            gameStarted = 0;
        }
        showMenu();
        if (score <= scoreTable.scores[scoreTable.scores.length - 1]) {
            return;
        }
        pendingScore = score;
        Form form = new Form("New High Score");
        nameField = new TextField("Your name", "", 10, TextField.ANY);
        form.append(nameField);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    /**
     * OK on the name screen enters the score and shows the table.
     */
    public void commandAction(Command c, Displayable d) {
        scoreTable.addScore(nameField.getString(), pendingScore);
        scoreTable.save();
        GraphicsUtil.setMode(SCORES);
        Display.getDisplay(this).setCurrent(screen);
    }

    private void pauseToMenu() {
        if (GraphicsUtil.mode == GAME) {
            VideoPokerGame.pauseGame();
            showMenu();
        }
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(savedMoney);
            out.writeInt(winnings);
            out.writeShort(unlockedPictures);
            out.writeShort(shownPicture);
            writeRecord("settings", bytes.toByteArray());
        } catch (Exception ignored) {
        }
    }

    private static void loadSettings() {
        byte[] data = readRecord("settings");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                savedMoney = in.readInt();
                winnings = in.readInt();
                unlockedPictures = in.readShort();
                shownPicture = in.readShort();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Each record store holds one record, which this replaces.
     */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * @return the one record of the store, or null when nothing is stored
     */
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The canvas: paints the screen of the mode and routes the keys to it.
     */
    final class Screen extends Canvas implements Runnable {
        Screen() {
            setFullScreenMode(true);
        }

        /**
         * One tick on the event thread: the game's update, then a new frame.
         */
        public void run() {
            if (GraphicsUtil.mode == GAME) {
                VideoPokerGame.update();
            }
            repaint();
        }

        protected void paint(Graphics g) {
            switch (GraphicsUtil.mode) {
                case GAME:
                    VideoPokerGame.paintFrame(g, false);
                    break;
                case PICTURES:
                    VideoPokerGame.paint(g);
                    break;
                case LOADING:
                    paintLoading(g);
                    break;
                default:
                    paintMenu(g);
                    break;
            }
        }

        /**
         * The soft keys leave a game for the menu; up and down move through the menu, and fire
         * chooses its entry or leaves the score table.
         */
        protected void keyPressed(int key) {
            switch (GraphicsUtil.mode) {
                case GAME:
                    if (Keys.isExit(key)) {
                        pauseToMenu();
                    } else {
                        VideoPokerGame.onKeyPressed(key);
                    }
                    break;
                case PICTURES:
                    VideoPokerGame.handleKey(key);
                    break;
                case SCORES:
                    if (Keys.isFire(key) || Keys.isExit(key)) {
                        showMenu();
                    }
                    break;
                case MENU:
                    int first = firstEntry();
                    if (Keys.isUp(key) && --menuIndex < first) {
                        menuIndex = menuEntries.length - 1;
                    } else if (Keys.isDown(key) && ++menuIndex > menuEntries.length - 1) {
                        menuIndex = first;
                    } else if (Keys.isFire(key)) {
                        chooseMenuEntry();
                    }
                    break;
                default:
                    break;
            }
        }

        protected void hideNotify() {
            pauseToMenu();
        }

        protected void sizeChanged(int w, int h) {
            VideoPokerGame.setScreenSize(w, h);
            layoutBanner(w, h);
        }

        private void chooseMenuEntry() {
            switch (menuIndex) {
                case 0:
                    GraphicsUtil.setMode(GAME);
                    VideoPokerGame.resumeGame();
                    break;
                case 1:
                case 2:
                    gameStarted = 1;
                    VideoPokerGame.startGame(menuIndex - 1);
                    break;
                case 3:
                    VideoPokerGame.pictureTimer = System.currentTimeMillis();
                    GraphicsUtil.setMode(PICTURES);
                    break;
                case 4:
                    GraphicsUtil.setMode(SCORES);
                    break;
                default:
                    destroyApp(true);
                    notifyDestroyed();
                    break;
            }
        }

        /**
         * A bar filled to the progress, with the loading text above it.
         */
        private void paintLoading(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            GraphicsUtil.setColor(g, 0x000000);
            g.fillRect(0, 0, w, h);
            GraphicsUtil.setColor(g, 0xffffff);
            GraphicsUtil.drawString(g, loadingText, 10, h / 2 - 20, 0);
            g.drawRect(10, h / 2, w - 21, 10);
            g.fillRect(10, h / 2, (w - 20) * loadingProgress / 100, 10);
        }

        /**
         * The menu entries, or the title and rows of the score table, one per line in the
         * striped band that renderFrame draws over the background; the chosen entry is yellow.
         */
        private void paintMenu(Graphics g) {
            int lineHeight = bannerFont.getHeight() + 2;
            int first = GraphicsUtil.mode == SCORES ? 0 : firstEntry();
            int count = GraphicsUtil.mode == SCORES ? scoreTable.names.length + 1 : menuEntries.length - first;
            int y = getHeight() - count * lineHeight - 4;
            VideoPokerGame.renderFrame(g, true, y);
            GraphicsUtil.setFont(g, bannerFont);
            for (int i = 0; i < count; i++) {
                String s;
                if (GraphicsUtil.mode == SCORES) {
                    s = i == 0 ? "High Scores" : i + ". " + scoreTable.names[i - 1] + "  " + scoreTable.scores[i - 1];
                } else {
                    s = menuEntries[first + i];
                }
                GraphicsUtil.setColor(g, GraphicsUtil.mode == MENU && first + i == menuIndex ? 0xffff00 : 0xffffff);
                GraphicsUtil.drawString(g, s, (getWidth() - bannerFont.stringWidth(s)) / 2, y + i * lineHeight, 0);
            }
        }
    }
}

/*
 * Drives the game's startup, menus, pause handling, saves and level changes, and draws the
 * animated title art behind the menus. On startup, onEvent(1) loads the language, save and core
 * resources, then waits on loadLock until handleMenuAction has run the sound choice and splash
 * fades; only then does it show the title menu. Menu actions reach handleMenuAction, which swaps
 * screens through EventBus, loads and releases Resources groups, and starts levels via enterLevel
 * then startGame. The static startPhase, loadPhase and loadStep fields are shared between these
 * threads, and the GameLevel statics carry play state that the shop and dialog code edits
 * directly.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameController {
    public static final short[] MAP_RESOURCE_IDS = {
        27, 28, 29, 30, 31, 32, 32, 32, 33, 33
    };

    public static final short[] OBJECT_RESOURCE_IDS = {
        34, 35, 36, 37, 38, 39, 40, 41, 42, 43
    };

    /**
     * Stored language index, or -1 when no "lang" record could be read; -1 also switches
     * buildLanguageMenu to its first-run form.
     */
    private static int langIndex = -1;
    /**
     * Progress of onEvent(1): set to 4 once the language step is posted, and to 5 once music is
     * loaded and it waits for the splash to finish.
     */
    private static int startPhase = 1;
    /**
     * Progress of the sound-choice and splash side: 4 after the language is applied, 5 once sound
     * is chosen, 6 while splash fades run, 7 when they are done. onEvent(1) waits on loadLock
     * until this passes 4 and then reaches 7.
     */
    private static int loadPhase = 1;
    private static Object loadLock = new Object();
    /**
     * Index of the current splash fade, from -1 or 0 up to 2, advanced by each action 8 in
     * handleMenuAction.
     */
    private static int loadStep = -1;
    /**
     * Set when a pause arrives mid-transition (gameState 1), so the next resume does nothing and
     * startGame posts event 11 instead of starting play.
     */
    private boolean resumePending = false;
    private boolean inForeground = true;
    /**
     * Title track deferred by showTitleMenu while in the background; -1 when nothing is waiting.
     */
    private int pendingTrack = -1;
    /**
     * Screen captured on pause so showTitleMenu can put it back on resume; cleared once restored.
     */
    private BaseCanvas savedScreen = null;
    /**
     * 1 while a transition is running, 2 while a menu is up, 3 during gameplay; onEvent uses it to
     * decide how to pause and resume.
     */
    public int gameState = 1;
    public boolean inProgress = false;
    public static GameLevel gameplayScreen = null;
    public static GameController instance;
    /**
     * Persisted progress bytes written by saveGame after activeLevel and savedScore. Index 0 holds
     * the level reached and index 14 the accepted-offer flag.
     */
    public static byte[] saveData = new byte[15];
    public static short savedScore;
    private static Renderer introLabel;
    private boolean suppressAdvance;
    private boolean creditsPending;
    private static boolean dialogOpen;
    private int animFrame;   // current animation frame counter
    private long lastFrameTime;
    /**
     * Three title particles, each {x, y, sprite id, direction (0 right, 1 left), time of last move
     * truncated to int}.
     */
    private int[][] particles;
    /**
     * Top of the particles' vertical band; animateSprite keeps y between baseY and 2 * baseY.
     */
    private int baseY;
    private int leftX;
    /**
     * Width of the particles' horizontal band starting at leftX.
     */
    private int rangeX;
    /**
     * Red level of the blinking dot on the title art, cycling from 35 up to 255 and back down.
     */
    private int pulse;
    private int pulseStep;
    private boolean pulsing;
    public Random random = new Random();

    public GameController() {
        instance = this;
    }

    /**
     * Builds the language picker. With selected = -1 (first run) it has a fixed "Language" title
     * and an "OK" item, and it preselects the first entry whose locale prefix matches the device
     * locale. Otherwise it uses localized text, adds a back item, and preselects the stored index.
     * Item action 4 applies the choice.
     */
    private Menu buildLanguageMenu(int selected) {
        Menu menu;
        (menu = new Menu(selected == -1 ? "Language" : Resources.text(9), -1)).addItem(0, selected == -1 ? "OK" : Resources.text(0), 4, -1);
        if (selected >= 0) {
            menu.addItem(1, Resources.text(2), 1, 3);
        }

        String[] languages = Resources.languages();
        String locale;
        // Only the first two characters of the platform locale are compared, so "de-DE" becomes
        // "de".
        if ((locale = System.getProperty("microedition.locale")) != null) {
            locale = locale.substring(0, 2);
        }

        for(int index = 0; index < languages.length; ++index) {
            // entries are "name;localePrefix"
            int separator = languages[index].indexOf(';');
            // An entry without ';' is shown whole and can never match the locale.
            if (separator == -1) {
                separator = languages[index].length();
            }

            menu.addItem(new Renderer(languages[index].substring(0, separator), menu.width, 3), -1);
            // Once an entry is chosen, selected stops being -1, so later entries cannot match
            // again and at most one is preselected. For example, with locale "fr", the entry
            // "X;fr" is selected and the loop stops considering the locale.
            if (index == selected || separator < languages[index].length() && selected == -1 && locale != null && languages[index].substring(separator + 1).startsWith(locale)) {
                menu.select(index);
                selected = index;
            }
        }

        return menu;
    }

    /**
     * Lifecycle entry point: 1 is startup, 2 is pause, 3 is resume and 4 is shutdown (save, then
     * stop music).
     */
    public final void onEvent(int event) {
        switch(event) {
            case 1:
                // Sound starts off until the player chooses; action 6 or 7 in handleMenuAction
                // sets it.
                MusicPlayer.setSoundOn(false);

                try {
                    // A missing or empty record throws, which leaves langIndex at -1 and posts
                    // event 3 instead of 5.
                    langIndex = EventBus.loadRecord("lang")[0];
                } catch (Exception e) {
                    langIndex = -1;
                }

                EventBus.post(langIndex == -1 ? 3 : 5, this);
                Resources.enableGroup(0);
                // If the sound choice already finished (loadPhase 5) before this point, event 8 is
                // posted here so the splash sequence still starts.
                synchronized(loadLock) {
                    startPhase = 4;
                    if (loadPhase == 5) {
                        EventBus.post(8, this);
                    }
                }

                Resources.enableGroup(3);
                Menu.setController(this);
                // Action ids used by the Menu class for confirm and back.
                Menu.confirmId = 132;
                Menu.backId = 133;
                this.loadSave();
                this.loadCoreResources();
                this.pulse = 35;
                this.pulseStep = 1;
                // (w << 2) / 100 is 4% of Resources.spriteInfo(134, 2). With w = 150 that adds 6.
                this.leftX = (BaseCanvas.screenWidth >> 1) - Resources.spriteInfo(134, 4) + (Resources.spriteInfo(134, 2) << 2) / 100;
                // baseY is 28% of sprite 134's info value 3 and rangeX is 26% of its value 2; both
                // must be at least 1 or the modulo below throws. For example, value 2 = 150 gives
                // rangeX 39.
                this.baseY = 28 * Resources.spriteInfo(134, 3) / 100;
                this.rangeX = 26 * Resources.spriteInfo(134, 2) / 100;
                this.particles = new int[3][5];

                for(int index = 0; index < this.particles.length; ++index) {
                    // Each particle starts at a random x in [leftX, leftX + rangeX) and a random y
                    // in [baseY, 2 * baseY), resting on sprite 139 with a random direction.
                    this.particles[index][0] = this.leftX + Math.abs(this.random.nextInt() % this.rangeX);
                    this.particles[index][1] = this.baseY + Math.abs(this.random.nextInt() % this.baseY);
                    this.particles[index][2] = 139;
                    this.particles[index][3] = Math.abs(this.random.nextInt() % 2);
                    this.particles[index][4] = (int)System.currentTimeMillis();
                }

                // Blocks until handleMenuAction has applied the language and taken the sound
                // choice (loadPhase 5 or more). Music can only be loaded once the sound choice is
                // known.
                synchronized(loadLock) {
                    while(loadPhase <= 4) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                if (MusicPlayer.isSoundOn()) {
                    this.loadMusic();
                }

                // startPhase 5 tells the action-8 code to notify this thread when the splash ends.
                // The wait then holds until loadPhase 7 before the title menu is shown.
                synchronized(loadLock) {
                    startPhase = 5;

                    while(loadPhase < 7) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    this.showTitleMenu();

                    // Polls until EventBus makes the menu current; only then is startup group 0
                    // released, so the outgoing screen no longer draws from it.
                    while(!(EventBus.current() instanceof Menu)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }

                    Resources.releaseGroup(0);
                    return;
                }
            case 2:
                this.inForeground = false;
                // A pause during a transition (gameState 1) only marks resumePending and leaves
                // the screen in place.
                if (this.gameState == 1) {
                    this.resumePending = true;
                    return;
                }

                this.resumePending = false;
                // In gameplay, the level is recorded and levelState set to 1, and no screen is
                // kept, so resume goes through event 11. From a menu, the current screen is kept
                // so showTitleMenu can put it back.
                if (this.gameState == 3) {
                    this.activeLevel = GameLevel.currentLevel;
                    GameLevel.levelState = 1;
                    this.savedScreen = null;
                } else {
                    this.savedScreen = EventBus.current();
                }

                EventBus.show(null);
                MusicPlayer.stopForPause();
                return;
            case 3:
                this.inForeground = true;
                // Replays the music track that showTitleMenu deferred while the MIDlet was paused.
                if (this.pendingTrack != -1) {
                    MusicPlayer.play(this.pendingTrack, -1);
                }

                if (this.resumePending) {
                    this.resumePending = false;
                    return;
                }

                // Resuming from gameplay posts event 11; anything else goes back through
                // showTitleMenu, which restores savedScreen if set.
                if (this.gameState == 3) {
                    EventBus.post(11, this);
                    return;
                }

                this.showTitleMenu();
                return;
            case 4:
                // Shutdown saves progress, then stops music, and falls into the default return.
                this.saveGame();
                MusicPlayer.stop();
            default:
                return;
        }
    }

    /**
     * Central handler for menu and fade actions. Most cases swap screens and return. Actions 4 and
     * 5 leave the labeled block to apply the language at the end. Actions 6, 7 and 8 fall out of
     * the switch into the splash sequence. Purchase action 21 falls into 22 to resume gameplay.
     */
    public final void handleMenuAction(int action, Object source) {
        Menu menu = null;
        if (source instanceof Menu) {
            menu = (Menu)source;
        }

        selectLanguage: {
            switch(action) {
                case 2:
                    // Item value 1 turns the sound on. Then the music loads and
                    // MusicPlayer.play(21) runs behind a blank fade before the menu is shown again.
                    MusicPlayer.setSoundOn(menu.itemValue(menu.cursor) == 1);
                    if (MusicPlayer.isSoundOn()) {
                        EventBus.show(FadeScreen.blank(-1));
                        this.loadMusic();
                        MusicPlayer.play(21, -1);
                        EventBus.show(menu);
                    }

                    return;
                case 3:
                    EventBus.show(this.buildLanguageMenu(langIndex));
                    return;
                case 4:
                    // The menu cursor is used directly as the language index, matching the order
                    // buildLanguageMenu added entries. A failed save is ignored and the choice
                    // still applies for this run.
                    langIndex = menu.cursor;

                    try {
                        EventBus.saveRecord(new byte[]{(byte)langIndex}, "lang");
                        break selectLanguage;
                    } catch (Exception e) {
                        break selectLanguage;
                    }
                case 5:
                    break selectLanguage;
                case 6:
                case 7:
                    // Action 6 means sound on and 7 sound off. Setting loadPhase 5 wakes
                    // onEvent(1). loadStep starts at 0 only if onEvent(1) already reached phase 4;
                    // otherwise -1 adds one extra blank fade step.
                    synchronized(loadLock) {
                        MusicPlayer.setSoundOn(action == 6);
                        loadPhase = 5;
                        loadLock.notify();
                        loadStep = startPhase == 4 ? 0 : -1;
                        break;
                    }
                case 8:
                    break;
                case 9:
                    // Returns to menu screen 6 behind a blank fade; onMenuOpen sets gameState to 2
                    // when that screen opens.
                    this.gameState = 1;
                    EventBus.show(FadeScreen.blank(-1));
                    EventBus.show(Menu.createScreen(6));
                    return;
                case 10:
                    EventBus.exit();
                    return;
                case 11:
                    this.gameState = 1;
                    EventBus.show(FadeScreen.blank(-1));
                    MusicPlayer.stop();

                    // Waits until the blank fade is actually current before releasing level and
                    // ending groups, so no visible screen still uses them. Then core resources are
                    // reloaded for the title.
                    while(!(EventBus.current() instanceof FadeScreen)) {
                        try {
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                    }

                    Resources.releaseGroup(20);
                    Resources.releaseGroup(18);
                    Resources.releaseGroup(19);
                    this.unloadLevelAssets();
                    this.loadCoreResources();
                    this.showTitleMenu();
                    return;
                case 12:
                case 13:
                    this.gameState = 1;
                    // Action 12 with a saved level above 0 shows screen 4. Action 13, or 12 with
                    // nothing saved, wipes the save and starts over; suppressAdvance tells
                    // onMenuOpen not to move the title cursor next time.
                    if (action == 12 && this.activeLevel > 0) {
                        EventBus.show(Menu.createScreen(4));
                        return;
                    }

                    this.suppressAdvance = true;
                    this.resetSave();
                    EventBus.show(FadeScreen.blank(-1));
                    EventBus.post(16, this);
                    return;
                case 14:
                    this.gameState = 1;
                    EventBus.show(FadeScreen.blank(-1));
                    // Action 14 always starts level 0; action 15 resumes at activeLevel.
                    this.enterLevel((byte)0);
                    this.startGame((byte)0);
                    return;
                case 15:
                    this.gameState = 1;
                    EventBus.show(FadeScreen.blank(-1));
                    this.enterLevel(this.activeLevel);
                    this.startGame(this.activeLevel);
                    return;
                case 16:
                    EventBus.show(Menu.createScreen(1));
                    return;
                case 17:
                    // Leaves gameplay for menu screen 2: waits for the fade, frees level assets,
                    // then enables group 17 for that screen.
                    this.gameState = 1;
                    this.inProgress = false;
                    EventBus.show(FadeScreen.blank(-1));

                    while(!(EventBus.current() instanceof FadeScreen)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    this.unloadLevelAssets();
                    Resources.enableGroup(17);
                    EventBus.show(Menu.createScreen(2));
                    this.gameState = 2;
                    return;
                case 18:
                    this.gameState = 1;
                    this.inProgress = false;
                    EventBus.show(FadeScreen.blank(-1));
                    // Restarts the current level. The save is written first when past level 0,
                    // then level assets are fully reloaded through enterLevel before startGame.
                    if (this.activeLevel > 0) {
                        this.saveGame();
                    }

                    MusicPlayer.stop();

                    // Either a fade or a menu counts as ready here, since saving and stopping
                    // music may let a menu come up first.
                    while(!(EventBus.current() instanceof FadeScreen) && !(EventBus.current() instanceof Menu)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    this.unloadLevelAssets();
                    Resources.releaseGroup(18);
                    Resources.releaseGroup(19);
                    this.enterLevel(this.activeLevel);
                    this.startGame(this.activeLevel);
                    return;
                case 19:
                    // Clears the level and arms creditsPending so screen 7 gets its extra back
                    // item once.
                    this.activeLevel = 0;
                    this.creditsPending = true;
                    EventBus.show(Menu.createScreen(7));
                    return;
                case 20:
                    // Sets level 8 both live and in saveData[0], and clears offerAccepted before
                    // posting event 18.
                    GameLevel.offerAccepted = false;
                    this.activeLevel = 8;
                    saveData[0] = 8;
                    EventBus.post(18, this);
                    return;
                // Shop purchase keyed by GameLevel.offerId. Each item checks the score against its
                // price and deducts it on success; otherwise it sets insufficient. On success it
                // falls through to case 22 to resume play.
                case 21:
                    // purchase: deduct the price from the score if affordable
                    boolean insufficient = false;
                    switch(GameLevel.offerId) {
                        case 26:
                            // Offer 26 costs 100 and sets weaponType to 1.
                            if (GameLevel.score >= 100) {
                                GameLevel.weaponType = 1;
                                GameLevel.score -= 100;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 27:
                            // Each step raises maxEnergy by 10 and refills energy, at a price that
                            // doubles: 5 at 50, 10 at 60, 20 at 70, 40 at 80, 80 at 90. For
                            // example, at 70 with score 25 the cap becomes 80 and the score 5. At
                            // 100 no branch matches, so nothing is charged and play resumes.
                            if (GameLevel.maxEnergy == 50) {
                                if (GameLevel.score >= 5) {
                                    GameLevel.maxEnergy += 10;
                                    GameLevel.energy = GameLevel.maxEnergy;
                                    GameLevel.score -= 5;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxEnergy == 60) {
                                if (GameLevel.score >= 10) {
                                    GameLevel.maxEnergy += 10;
                                    GameLevel.energy = GameLevel.maxEnergy;
                                    GameLevel.score -= 10;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxEnergy == 70) {
                                if (GameLevel.score >= 20) {
                                    GameLevel.maxEnergy += 10;
                                    GameLevel.energy = GameLevel.maxEnergy;
                                    GameLevel.score -= 20;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxEnergy == 80) {
                                if (GameLevel.score >= 40) {
                                    GameLevel.maxEnergy += 10;
                                    GameLevel.energy = GameLevel.maxEnergy;
                                    GameLevel.score -= 40;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxEnergy == 90) {
                                if (GameLevel.score >= 80) {
                                    GameLevel.maxEnergy += 10;
                                    GameLevel.energy = GameLevel.maxEnergy;
                                    GameLevel.score -= 80;
                                    break;
                                }

                                insufficient = true;
                            }

                            break;
                        case 28:
                            // Same price ladder as maxEnergy; bombCount is refilled to the new
                            // maxBombs.
                            if (GameLevel.maxBombs == 50) {
                                if (GameLevel.score >= 5) {
                                    GameLevel.maxBombs += 10;
                                    GameLevel.bombCount = GameLevel.maxBombs;
                                    GameLevel.score -= 5;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxBombs == 60) {
                                if (GameLevel.score >= 10) {
                                    GameLevel.maxBombs += 10;
                                    GameLevel.bombCount = GameLevel.maxBombs;
                                    GameLevel.score -= 10;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxBombs == 70) {
                                if (GameLevel.score >= 20) {
                                    GameLevel.maxBombs += 10;
                                    GameLevel.bombCount = GameLevel.maxBombs;
                                    GameLevel.score -= 20;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxBombs == 80) {
                                if (GameLevel.score >= 40) {
                                    GameLevel.maxBombs += 10;
                                    GameLevel.bombCount = GameLevel.maxBombs;
                                    GameLevel.score -= 40;
                                    break;
                                }

                                insufficient = true;
                                break;
                            }

                            if (GameLevel.maxBombs == 90) {
                                if (GameLevel.score >= 80) {
                                    GameLevel.maxBombs += 10;
                                    GameLevel.bombCount = GameLevel.maxBombs;
                                    GameLevel.score -= 80;
                                    break;
                                }

                                insufficient = true;
                            }

                            break;
                        case 29:
                            // Offers 29 and 30 only take 3 and 5 points here; nothing else is
                            // changed in this method.
                            if (GameLevel.score >= 3) {
                                GameLevel.score -= 3;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 30:
                            if (GameLevel.score >= 5) {
                                GameLevel.score -= 5;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 31:
                            if (GameLevel.score >= 100) {
                                // Offers 31 to 35 each fill one inventory slot with its own index
                                // (slot 3 gets 3, slot 4 gets 4, and so on), for 100, 100, 70, 100
                                // and 30 points.
                                GameLevel.inventory[3] = 3;
                                GameLevel.score -= 100;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 32:
                            if (GameLevel.score >= 100) {
                                GameLevel.inventory[4] = 4;
                                GameLevel.score -= 100;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 33:
                            if (GameLevel.score >= 70) {
                                GameLevel.inventory[5] = 5;
                                GameLevel.score -= 70;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 34:
                            if (GameLevel.score >= 100) {
                                GameLevel.inventory[6] = 6;
                                GameLevel.score -= 100;
                                break;
                            }

                            insufficient = true;
                            break;
                        case 35:
                            if (GameLevel.score >= 30) {
                                GameLevel.inventory[7] = 7;
                                GameLevel.score -= 30;
                                break;
                            }

                            insufficient = true;
                            break;
                        // Falls through to case 22 with action 21, so the reset there is skipped
                        // and offerAccepted and saveData[14] = 1 stay set.
                        case 98:
                            GameLevel.offerAccepted = true;
                            saveData[14] = 1;
                            GameLevel.setMode(4);
                    }

                    // A failed purchase shows the not-enough message, returning to the shop menu
                    // given as source, and the offer stays open.
                    if (insufficient) {
                        Renderer[] lines;
                        (lines = new Renderer[1])[0] = new Renderer(Resources.text(37), BaseCanvas.screenWidth * 80 / 100, 2);
                        EventBus.show(new MessageBox(lines, lines[0].width, (Menu)source, Resources.text(3)));
                        return;
                    }
                case 22:
                    // Shared resume path for purchases (21) and declines (22). Only an explicit
                    // decline of offer 98 reverses the offer: it clears the flag and saveData[14],
                    // switches GameLevel to mode 6, disarms, and sets weaponType 99.
                    this.gameState = 1;
                    if (GameLevel.offerId == 98 && action == 22) {
                        GameLevel.offerAccepted = false;
                        saveData[14] = 0;
                        GameLevel.setMode(6);
                        GameLevel.armed = false;
                        GameLevel.weaponType = 99;
                        GameLevel.hudDirty = true;
                    }

                    // The offer is cleared and gameplay made current; gameState becomes 3 before
                    // the wait so a pause now counts as gameplay.
                    GameLevel.offerId = -1;
                    EventBus.show(gameplayScreen);
                    this.gameState = 3;

                    // dialogOpen keeps paintScreen from drawing the title art. It is
                    // cleared only once the gameplay screen is current.
                    while(!(EventBus.current() instanceof GameLevel)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    dialogOpen = false;
                    return;
                case 23:
                    return;
                case 24:
                    // Ends a run: waits for the fade, forgets the level, frees level assets and
                    // group 20, then shows ending screen 9 with group 19 if the offer was
                    // accepted, or screen 8 with group 18 if not.
                    this.inProgress = false;
                    this.gameState = 1;
                    EventBus.show(FadeScreen.blank(-1));
                    MusicPlayer.stop();

                    while(!(EventBus.current() instanceof FadeScreen)) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    this.activeLevel = 0;
                    this.unloadLevelAssets();
                    Resources.releaseGroup(20);
                    if (GameLevel.offerAccepted) {
                        Resources.enableGroup(19);
                        EventBus.show(Menu.createScreen(9));
                    } else {
                        Resources.enableGroup(18);
                        EventBus.show(Menu.createScreen(8));
                    }

                    this.gameState = 2;
                    return;
                case 25:
                    // Shows screen 10 with group 20. It waits until no screen is current instead
                    // of waiting for a fade, because this path shows null rather than a blank
                    // fade.
                    this.inProgress = false;
                    this.gameState = 1;
                    EventBus.show(null);
                    MusicPlayer.stop();

                    while(EventBus.current() != null) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                    }

                    this.unloadLevelAssets();
                    Resources.enableGroup(20);
                    EventBus.show(Menu.createScreen(10));
                    this.gameState = 2;
                default:
                    return;
            }

            // splash sequence: show the next fade screen until all steps are done
            if (loadStep < 2) {
                loadPhase = 6;
                ++loadStep;
                int[] sprites = new int[]{-1, 143, 142};
                int[] colors = new int[]{16777215, 16777215, 0};
                int[] delays = new int[]{0, 2000, 3000};
                FadeScreen fade;
                if (loadStep == 1) {
                    fade = FadeScreen.fadeIn(sprites[loadStep], colors[loadStep]);
                } else {
                    fade = FadeScreen.fadeOut(sprites[loadStep], colors[loadStep]);
                }

                if (loadStep > 0) {
                    fade.doneAction = 8;
                    fade.holdVisible = true;
                    fade.setDelay(delays[loadStep]);
                }

                EventBus.show(fade);
                return;
            }

            // After the last step, the current fade's done action is cleared so it raises no
            // further action 8.
            if (EventBus.current() instanceof FadeScreen) {
                ((FadeScreen)EventBus.current()).doneAction = -1;
            }

            // loadPhase 7 releases the title art in paintScreen. onEvent(1) is notified only if it
            // is already waiting in phase 5; otherwise it sees 7 when it checks.
            synchronized(loadLock) {
                loadPhase = 7;
                if (startPhase == 5) {
                    loadLock.notify();
                }

                return;
            }
        }

        // Language apply path for actions 4 and 5. Group 0 is released and enabled again so its
        // text reloads in the new language.
        EventBus.show(FadeScreen.blank(-1));
        Resources.setLanguage(langIndex);
        Resources.releaseGroup(0);
        Resources.enableGroup(0);
        // After startup (startPhase 5) the language change returns to menu screen 3. During
        // startup it marks loadPhase 4 and shows menu screen 5, which the sound choice follows.
        if (startPhase == 5) {
            EventBus.show(Menu.createScreen(3));
        } else {
            synchronized(loadLock) {
                loadPhase = 3;
                loadPhase = 4;
                EventBus.show(Menu.createScreen(5));
            }
        }
    }

    /**
     * Shows a one-button message over gameplay, with text formatted from args when given. Texts 40
     * and 49 get a second line holding a sprite, and the box width is the sum of both lines. Input
     * state is cleared so the key that opened it does not also dismiss it.
     */
    public static final void showMessage(int textId, String[] args) {
        String text = args == null ? Resources.text(textId) : Resources.format(textId, args);
        Renderer[] lines;
        if (textId != 40 && textId != 49) {
            lines = new Renderer[1];
        } else {
            lines = new Renderer[2];
        }

        // A positive first portraitQueue entry adds that sprite to the text line.
        if (GameLevel.portraitQueue[0] > 0) {
            lines[0] = new Renderer(text, BaseCanvas.screenWidth * 80 / 100, 2, GameLevel.portraitQueue[0]);
        } else {
            lines[0] = new Renderer(text, BaseCanvas.screenWidth * 80 / 100, 2);
        }

        MessageBox box;
        if (textId == 40) {
            lines[1] = new Renderer("", BaseCanvas.screenWidth * 80 / 100, 2, 635);
            box = new MessageBox(lines, lines[0].width + lines[1].width, gameplayScreen, Resources.text(3));
        } else if (textId == 49) {
            lines[1] = new Renderer("", BaseCanvas.screenWidth * 80 / 100, 2, 637);
            box = new MessageBox(lines, lines[0].width + lines[1].width, gameplayScreen, Resources.text(3));
        } else {
            box = new MessageBox(lines, lines[0].width, gameplayScreen, Resources.text(3));
        }

        // The box is recorded as GameLevel's current screen, and the message returns to
        // gameplayScreen when closed.
        GameLevel.currentScreen = box;
        EventBus.show(box);
        GameLevel.keyMask = 0;
        GameLevel.enterPressed = false;
        GameLevel.clearPending = true;
        GameLevel.hudDirty = true;
    }

    /**
     * Builds the yes/no offer dialog: action 21 buys and action 22 declines. Offer 98 gets its own
     * title and no score line. Offers 31 to 35 show their item sprite. dialogOpen stays set until
     * case 22 restores gameplay, which keeps paintScreen from drawing the title art.
     */
    public final void showDialog(int textId, String[] args) {
        this.gameState = 1;
        String text = args == null ? Resources.text(textId) : Resources.format(textId, args);
        Menu menu;
        if (textId == 98) {
            menu = new Menu(Resources.text(108), -1);
        } else {
            menu = new Menu(Resources.text(36), -1);
        }

        if (GameLevel.portraitQueue[0] > 0) {
            menu.addItem(new Renderer("", menu.width, 2, GameLevel.portraitQueue[0]));
        }

        menu.addItem(new Renderer(text, menu.width, 2));
        switch(textId) {
            case 31:
                menu.addItem(new Renderer("", menu.width, 2, 638));
                break;
            case 32:
                menu.addItem(new Renderer("", menu.width, 2, 639));
                break;
            case 33:
                menu.addItem(new Renderer("", menu.width, 2, 640));
                break;
            case 34:
                menu.addItem(new Renderer("", menu.width, 2, 641));
                break;
            case 35:
                menu.addItem(new Renderer("", menu.width, 2, 642));
        }

        if (textId != 98) {
            menu.addItem(new Renderer(String.valueOf(GameLevel.score), menu.width, 2, 157));
        }

        menu.addItem(0, Resources.text(4), 21, -1);
        menu.addItem(1, Resources.text(5), 22, 3);
        GameLevel.currentScreen = menu;
        EventBus.show(menu);
        dialogOpen = true;
        GameLevel.keyMask = 0;
        GameLevel.enterPressed = false;
        GameLevel.clearPending = true;
        GameLevel.hudDirty = true;
        this.gameState = 2;
    }

    /**
     * Adjusts each menu as it opens: title and scroll reset, cursor placement on screen 0, sound
     * option on screen 3, credits on screen 7, and extra rows on screens 1 and 2.
     */
    public final void onMenuOpen(Menu menu, int screen) {
        menu.setTitle("", -1);
        menu.scroll = 0;
        if (screen == 0) {
            // On the title menu with no game running and level 0, the selection moves one past the
            // cursor unless suppressAdvance was just set by a new game, which consumes the flag.
            // In other cases, a cursor on item 1 is moved to 0.
            if (!this.inProgress && this.activeLevel == 0) {
                if (this.suppressAdvance) {
                    this.suppressAdvance = false;
                } else {
                    menu.select(menu.cursor + 1);
                }

                menu.setCursor(0);
            } else if (menu.cursor == 1) {
                menu.select(0);
            }

            // Restarts the title animation at its first frame, 136.
            this.animFrame = 136;
        }

        // Screen 3's option value mirrors MusicPlayer.isSoundOn(); action 2 reads it back.
        if (screen == 3) {
            menu.addItem(new Renderer(Resources.text(9), menu.width, 3), 3);
            menu.setItemValue(0, MusicPlayer.isSoundOn() ? 1 : 0);
        }

        if (screen == 6) {
            this.gameState = 2;
        }

        if (screen == 7) {
            // The back item that returns to the title is added only for the credits opened by
            // action 19, and only once, since the flag is cleared here.
            if (this.creditsPending) {
                menu.addItem(0, Resources.text(3), 11, -1);
                menu.addOption(Resources.text(3), 0);
                menu.setDefault(1);
                this.creditsPending = false;
            }

            menu.setItemText(0, Resources.format(18, new String[]{"v1.14"}));
        }

        if (screen == 1) {
            // Kept in the static introLabel as well as added to screen 1.
            introLabel = new Renderer(Resources.text(38), menu.width, 2);
            menu.addItem(introLabel);
        }

        if (screen == 2) {
            menu.addItem(new Renderer("", menu.width, 2, 636));
        }

        if (screen == 10 || screen == 9 || screen == 8) {
            menu.scroll = 0;
        }
    }

    /**
     * Draws the background for menu screens. Screens 8, 9 and 10 each draw one ending sprite. Any
     * other screen draws the title art, but only when no offer dialog is open and startup has
     * reached loadPhase 7 or startPhase 5.
     */
    public final void paintScreen(Graphics graphics, int screen) {
        if (screen == 8) {
            Resources.drawSprite(BaseCanvas.screenWidth >> 1, Resources.spriteInfo(658, 5), 658, graphics);
        } else if (screen == 9) {
            Resources.drawSprite(BaseCanvas.screenWidth >> 1, Resources.spriteInfo(659, 5), 659, graphics);
        } else if (screen == 10) {
            Resources.drawSprite(BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - Resources.spriteInfo(660, 5), 660, graphics);
        } else if (!dialogOpen && (loadPhase >= 7 || startPhase >= 5)) {
            Resources.drawSprite(BaseCanvas.screenWidth >> 1, Resources.spriteInfo(134, 5), 134, graphics);
            Resources.drawSprite(BaseCanvas.screenWidth >> 1, Resources.spriteInfo(135, 5), 135, graphics);

            int index;
            for(index = 0; index < this.particles.length; ++index) {
                this.animateSprite(index);
            }

            // About once per hundred frames, a blink starts.
            if (!this.pulsing && Math.abs(this.random.nextInt()) % 100 == 0) {
                this.pulsing = true;
            }

            // The dot's red level climbs by 1 to 255, then falls back to 35, where the blink
            // stops. Green and blue follow at 58% and 12%, so at 255 the color is (255, 147, 30).
            if (this.pulsing) {
                this.pulse += this.pulseStep;
                if (this.pulse >= 255) {
                    this.pulseStep = -1;
                } else if (this.pulse <= 35) {
                    this.pulsing = false;
                    this.pulseStep = 1;
                }

                graphics.setColor(this.pulse, 58 * this.pulse / 100, 12 * this.pulse / 100);
                graphics.drawRect((BaseCanvas.screenWidth >> 1) - Resources.spriteInfo(134, 4) + Resources.spriteInfo(134, 2) * 87 / 100, 70 * Resources.spriteInfo(134, 3) / 100, 1, 1);
            }

            // The animation frame steps through 136, 137 and 138 at most once per 300 ms; abs()
            // covers a clock that moves backwards.
            if (Math.abs((int)(System.currentTimeMillis() - this.lastFrameTime)) > 300) {
                ++this.animFrame;
                if (this.animFrame > 138) {
                    this.animFrame = 136;
                }

                this.lastFrameTime = System.currentTimeMillis();
            }

            Resources.drawSprite(BaseCanvas.screenWidth >> 1, Resources.spriteInfo(134, 5), this.animFrame, graphics);

            // Particles are drawn after the title sprites so they appear on top.
            for(index = 0; index < this.particles.length; ++index) {
                Resources.drawSprite(this.particles[index][0], this.particles[index][1], this.particles[index][2], graphics);
            }
        }

    }

    /**
     * Moves one particle at most once per 200 ms. x drifts by 1 and reverses at the edges of
     * [leftX, leftX + rangeX]. About 3 times in 10, y also moves by nextRandom() % 4, which lies
     * in -3..3, and the sprite is 140 for a negative offset or 141 otherwise. Without that move
     * the particle shows sprite 139.
     */
    public final void animateSprite(int index) {
        if ((int)(System.currentTimeMillis() - this.particles[index][4]) < 200) {
            return;
        } else {
            this.particles[index][4] = (int)System.currentTimeMillis();
            if (this.particles[index][0] > this.leftX + this.rangeX) {
                this.particles[index][3] = 1;
            } else if (this.particles[index][0] < this.leftX) {
                this.particles[index][3] = 0;
            }

            if (this.particles[index][3] == 0) {
                this.particles[index][0]++;
            } else {
                this.particles[index][0]--;
            }

            if (Math.abs(this.random.nextInt() % 10) > 6) {
                int offset;
                if ((offset = this.nextRandom() % 4) < 0) {
                    this.particles[index][2] = 140;
                } else {
                    this.particles[index][2] = 141;
                }

                this.particles[index][1] += offset;
                // A move that leaves the band is undone. For example, at y = baseY with offset -2,
                // y goes to baseY - 2 and is then raised by 2 back to baseY.
                if (this.particles[index][1] < this.baseY) {
                    this.particles[index][1] = this.particles[index][1] + Math.abs(offset);
                } else if (this.particles[index][1] > this.baseY << 1) {
                    this.particles[index][1] = this.particles[index][1] - Math.abs(offset);
                }

            } else {
                this.particles[index][2] = 139;
            }
        }
    }

    public final int nextRandom() {
        return this.random.nextInt();
    }

    /**
     * Registers every sound in group 2 with MusicPlayer once per run; the group is released
     * afterwards, as the bytes have been handed over.
     */
    private void loadMusic() {
        if (!musicLoaded) {
            musicLoaded = true;
            Resources.enableGroup(2);
            short[] sounds = Resources.sounds(2);

            for(int index = 0; index < sounds.length; ++index) {
                MusicPlayer.register(Resources.loadBytes(sounds[index]), sounds[index]);
            }

            Resources.releaseGroup(2);
        }
    }

    private void loadSave() {
        try {
            byte[] data = EventBus.loadRecord("game");
            // Record layout, 18 bytes: activeLevel, then savedScore high byte first in bytes 1
            // and 2, then saveData[0..14]. For example, bytes 1 and 44 give 300. A missing or
            // short record throws and takes the defaults.
            this.activeLevel = data[0];
            savedScore = (short)(((data[1] & 255) << 8) + (data[2] & 255));

            for(byte index = 0; index < saveData.length; ++index) {
                saveData[index] = data[3 + index];
            }

        } catch (Exception e) {
            // Defaults when no save exists: slots 1 to 4 become 50, slots 6 and 8 to 12 become 99,
            // slot 5 becomes 0, and slot 7 is set to 2 after the loop wrote 99 there.
            saveData[1] = 50;
            saveData[2] = 50;
            saveData[3] = 50;
            saveData[4] = 50;

            // Starting at index 1 makes the loop fill slots 6 to 12.
            for(byte index = 1; index < 8; ++index) {
                saveData[5 + index] = 99;
            }

            saveData[5] = 0;
            saveData[7] = 2;
        }
    }

    public final void saveGame() {
        // Writes the same 18-byte layout that loadSave reads. The score is split high byte first,
        // so 300 is stored as 1, 44. A failed write is ignored.
        byte[] data = new byte[]{this.activeLevel, (byte)(savedScore >> 8), (byte)savedScore, saveData[0], saveData[1], saveData[2], saveData[3], saveData[4], saveData[5], saveData[6], saveData[7], saveData[8], saveData[9], saveData[10], saveData[11], saveData[12], saveData[13], saveData[14]};

        try {
            EventBus.saveRecord(data, "game");
        } catch (Exception e) {
        }

    }

    /**
     * Starts a fresh save: score, level and every slot zeroed, then the same defaults as a missing
     * save, written straight to storage. GameLevel's level is reset only if the gameplay screen
     * exists.
     */
    private void resetSave() {
        savedScore = 0;
        this.activeLevel = 0;
        if (gameplayScreen != null) {
            GameLevel.currentLevel = 0;
        }

        for(byte index = 0; index < saveData.length; ++index) {
            saveData[index] = 0;
        }

        saveData[1] = 50;
        saveData[2] = 50;
        saveData[3] = 50;
        saveData[4] = 50;

        for(byte index = 1; index < 8; ++index) {
            saveData[5 + index] = 99;
        }

        saveData[5] = 0;
        saveData[7] = 2;
        saveData[14] = 0;
        this.inProgress = false;
        this.saveGame();
    }

    private void showTitleMenu() {
        // Music follows the screen being restored. No saved screen plays title track 21. A saved
        // in-game menu (menuId -1) plays 22 on level 1 and 25 on level 8. Ending menus 8, 9 and 10
        // stop the music. Other menus play 21.
        if (this.inForeground) {
            if (this.savedScreen == null) {
                MusicPlayer.play(21, -1);
            } else if (this.savedScreen instanceof Menu) {
                if (((Menu)this.savedScreen).menuId == -1) {
                    if (this.activeLevel == 1) {
                        MusicPlayer.play(22, -1);
                    } else if (this.activeLevel == 8) {
                        MusicPlayer.play(25, -1);
                    }
                } else if (((Menu)this.savedScreen).menuId == 9 || ((Menu)this.savedScreen).menuId == 8 || ((Menu)this.savedScreen).menuId == 10) {
                    MusicPlayer.stop();
                } else {
                    MusicPlayer.play(21, -1);
                }
            }

            this.pendingTrack = -1;
        } else {
            // Paused: defer the title track for onEvent(3) to replay.
            this.pendingTrack = 21;
        }

        // Either the title menu (screen 0) or the screen saved at pause is shown; the saved one is
        // used only once.
        if (this.savedScreen == null) {
            EventBus.show(Menu.createScreen(0));
        } else {
            EventBus.show(this.savedScreen);
            this.savedScreen = null;
        }

        this.gameState = 2;
        this.resumePending = false;
    }

    /**
     * Shows gameplay for level. A new run saves first when past level 0, then starts the stage. A
     * run already in progress only re-initializes the stage and resets levelState and wipeWidth.
     * If a pause happened mid-transition, event 11 is posted instead.
     */
    private void startGame(byte level) {

        if (this.resumePending) {
            EventBus.post(11, this);
        } else {

            if (!this.inProgress) {
                if (level > 0) {
                    this.saveGame();
                }

                GameLevel.startStage(level);
                GameLevel.initStage();
                this.inProgress = true;
            } else {
                GameLevel.initStage();
                GameLevel.levelState = 0;
                GameLevel.wipeWidth = 0;
            }


            GameLevel.forceFinish = false;
            GameLevel.keyMask = 0;
            // Input flags are cleared both before and after the screen swap and music start,
            // dropping any keys pressed during loading.
            EventBus.show(GameLevel.currentScreen);
            GameLevel.clearPending = true;
            this.playLevelMusic(level);
            GameLevel.keyMask = 0;
            GameLevel.enterPressed = false;
            GameLevel.hudDirty = true;
            this.gameState = 3;
        }
    }

    private void loadCoreResources() {
        Resources.enableGroup(1);
    }

    private void releaseCoreResources() {
        Resources.releaseGroup(1);
    }

    /**
     * Loads level data only when no run is in progress, so restarting a level keeps the current
     * run's state.
     */
    private void applyLevel(int level) {
        if (!this.inProgress) {
            GameLevel.loadLevel(level);
            GameLevel.startLevel(level);
        }

    }

    /**
     * Enables the shared gameplay groups, then one scenery set: group 14 for levels 0, 3 and 4,
     * groups 15 and 13 for level 1 (case 1 falls into case 2), group 13 for level 2, and group 12
     * for any other level.
     */
    private void loadLevelAssets(int level) {
        Resources.enableGroup(1);
        Resources.enableGroup(9);
        Resources.enableGroup(10);
        Resources.enableGroup(17);
        Resources.enableGroup(2);
        Resources.enableGroup(11);
        Resources.enableGroup(16);
        // With exitPending and messagesPending set, the selected index replaces the level, as in
        // playLevelMusic.
        if (GameLevel.exitPending && GameLevel.messagesPending) {
            level = GameLevel.previousLevel;
        }

        switch(level) {
            case 0:
            case 3:
            case 4:
                Resources.enableGroup(14);
                return;
            case 1:
                Resources.enableGroup(15);
            case 2:
                Resources.enableGroup(13);
                return;
            default:
                Resources.enableGroup(12);
        }
    }

    /**
     * Releases everything loadLevelAssets can enable, including all four scenery groups, whichever
     * level was loaded.
     */
    private void unloadLevelAssets() {
        GameLevel.releaseResources();
        Resources.releaseGroup(1);
        Resources.releaseGroup(9);
        Resources.releaseGroup(10);
        Resources.releaseGroup(17);
        Resources.releaseGroup(2);
        Resources.releaseGroup(11);
        Resources.releaseGroup(16);
        Resources.releaseGroup(13);
        Resources.releaseGroup(12);
        Resources.releaseGroup(15);
        Resources.releaseGroup(14);
    }

    /**
     * Order matters: music stops and the title and core groups are freed before level assets load.
     * The gameplay screen is created once and reused. Level data is applied last.
     */
    private void enterLevel(byte level) {
        MusicPlayer.stop();
        Resources.releaseGroup(20);
        this.releaseCoreResources();
        this.loadLevelAssets(level);
        if (gameplayScreen == null) {
            gameplayScreen = new GameLevel();
        }

        this.applyLevel(level);
    }

    public final void playLevelMusic(byte level) {
        // Ignored while paused; unlike showTitleMenu, nothing is deferred.
        if (this.inForeground) {
            MusicPlayer.stop();
            if (GameLevel.exitPending && GameLevel.messagesPending) {
                level = GameLevel.previousLevel;
            }

            // Track 22 or 23 for level 1, 23 for level 2, 25 for levels 5 to 8, and 24 for any
            // other level, including 0, 3 and 4.
            switch(level) {
                case 1:
                    // Level 1 goes to 23 once saveData[0] is 1 or offerAccepted is set, otherwise to 22.
                    if (saveData[0] == 1 || GameLevel.offerAccepted) {
                        MusicPlayer.play(23, -1);
                        return;
                    }

                    MusicPlayer.play(22, -1);
                    return;
                case 2:
                    MusicPlayer.play(23, -1);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                    MusicPlayer.play(25, -1);
                    return;
                default:
                    MusicPlayer.play(24, -1);
            }
        }
    }



    /**
     * Set by loadMusic so the sound bytes are registered only once, even when both startup and the
     * sound menu ask for them.
     */
    private boolean musicLoaded = false;
    /**
     * Current level, persisted as the first save byte; 0 means no level has been reached.
     */
    public byte activeLevel = 0;


}

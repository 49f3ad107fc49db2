/*
 * Runs the game's main canvas. A thread started by the constructor paces each frame to at least
 * 100 ms (300 ms while a flash is active). Each frame it reads keys, advances the current screen
 * and repaints, until running is cleared or an exception escapes, and then the app is destroyed.
 * The static screenState chooses which screen gets input, updates and paint, and battleStage
 * chooses the sub-view inside the game screen. Screen changes pass through phase: a striped
 * fade-out, then a loading screen on which updateTransition builds the next screen one step per
 * frame, then a fade-in or direct entry. The class also gives shared helpers for drawing with
 * flips, wrapping text, reading packed binary resources, building palette-patched images and
 * keeping save slots and settings in two record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas
  extends Canvas
  implements Runnable, GameData
{
  SaveData saveData;
  SaveStorage primaryStore;
  SaveStorage secondaryStore;
  Font smallFont;
  boolean running;
  /**
   * Sub-view of the game screen, going by what drawBattle calls: 0 town, 1 battle map, 2 system
   * menu, 3 inventory. Only handleInput sets it here, to 3, when the inventory is opened from
   * battle.
   */
  byte battleStage;
  /**
   * Active screen, as dispatched by paint: 0 splash logo, 1 menu, 2 game, 3 paused, 4 music
   * prompt. It is static, so any class can read it without a canvas reference.
   */
  static byte screenState;
  static byte prevScreenState;
  static byte nextScreen;
  /**
   * Screen to return to when the paused screen (3) is left; run stores it just before switching to
   * 3.
   */
  static byte savedScreen;
  short titleOffset;
  short canvasHeight;
  QSHMIDlet midlet;
  GameConfig gameConfig;
  BattleScene battleScene;
  MenuScreen menuScreen;
  SplashScreen splashScreen;
  MidiPlayer midiPlayer;
  /**
   * Frame count that wraps to 0 after passing 10000. Drawing code uses frameCounter % 2 to bob
   * arrows by one pixel on alternate frames.
   */
  static int frameCounter;
  DirectGraphics directGraphics;
  /**
   * Set only inside paint, so every drawing helper that uses graphics or directGraphics works only
   * during a paint call.
   */
  Graphics graphics;
  Thread gameThread;
  boolean flashing;
  /**
   * Extra sleep added to the 100 ms frame budget. It is 200 while flashing, which slows the flash
   * to about 300 ms per colour.
   */
  short frameDelayExtra;
  byte flashCount;
  long frameStartTime;
  long frameElapsed;
  byte menuSelection;
  boolean transitioning;
  final byte maxSlots;
  final byte sectionCount;
  /**
   * Transition state: 0 fade-out, 1 fade-in, 2 loading screen, 3 no transition. tick and paint
   * both test it, and input to screens is only taken in phase 3.
   */
  byte phase;
  /**
   * Fade step from 0 to 9. Each updateFade call moves it on by one, and the fade ends when it
   * wraps back to 0.
   */
  byte tickIndex;
  /**
   * One closing level per vertical 24-pixel stripe (10 stripes cover the 240-pixel width). 12
   * means half a stripe, and 0 means the stripe is fully open or fully closed, depending on phase.
   */
  byte[] fadeLevels;
  byte spareByte;
  /**
   * Loading progress. updateTransition jumps it between fixed values, and drawLoadingScreen turns
   * it into the bar width (capped at 10).
   */
  byte stepCounter;
  String[] messageLines;
  Image[] loadingImages;
  /**
   * Set by hideNotify and acted on in run only once phase reaches 3, so the pause never cuts into
   * a running fade or loading sequence.
   */
  boolean pendingHide;
  /**
   * 8x8 table of the transform that applies two transforms together, read by combineTransforms
   * with two indices from 0 to 7.
   */
  final byte[][] transformTable;
  /**
   * Shared output buffer for computeRect. A caller must read it before the next call, since it is
   * overwritten each time.
   */
  int[] rectResult;
  /**
   * Shared output buffer for computeOffset, reused in the same way as rectResult.
   */
  int[] offsetResult;
  /**
   * Running hit count shown during battle, capped at 9999 by addCombo.
   */
  short comboCount;
  /**
   * Frames left before the combo count resets. addCombo refreshes it to 15, and updateCombo counts
   * it down.
   */
  byte comboTimer;
  int musicId;
  Image[] pageImages;
  Image arrowImage;
  Image[] spareImages;
  /**
   * Rows read by drawPageBackground as {sprite index into pageImages, transform index, x, y}, each
   * drawn with a top-left anchor. Negative y values place a sprite partly above the screen.
   */
  final short[][] layoutTable;
  String[][] textPages;
  byte pageIndex;
  byte scrollOffset;
  byte pageLineCount;
  boolean hardMode;
  
  public MainCanvas(QSHMIDlet qshMidlet) {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    titleOffset = 30;
    canvasHeight = 320;

    maxSlots = 12;
    sectionCount = 2;

    fadeLevels = new byte[10];

    transformTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4, 3, 1, 2, 0 } };

    rectResult = new int[4];
    offsetResult = new int[2];

    layoutTable = new short[][] { { 4, 0, 1, -13 }, { 4, 0, 51, -13 }, { 4, 0, 101, -13 }, { 4, 0, 151, -13 }, { 0, 0, 0, 0 }, { 1, 0, 26, 0 }, { 1, 0, 48, 0 }, { 4, 1, 0, 290 }, { 4, 1, 50, 290 }, { 4, 1, 200, 290 }, { 4, 1, 100, 290 }, { 4, 1, 150, 290 }, { 1, 0, 70, 0 }, { 1, 0, 92, 0 }, { 1, 0, 114, 0 }, { 1, 0, 136, 0 }, { 1, 1, 26, 314 }, { 3, 2, 230, 33 }, { 3, 0, 0, 33 }, { 3, 0, 0, 71 }, { 3, 0, 0, 109 }, { 3, 0, 0, 147 }, { 3, 0, 0, 261 }, { 0, 1, 0, 287 }, { 1, 1, 48, 314 }, { 1, 1, 70, 314 }, { 1, 1, 92, 314 }, { 1, 1, 114, 314 }, { 1, 1, 136, 314 }, { 3, 2, 230, 71 }, { 4, 0, 201, -13 }, { 3, 2, 230, 109 }, { 1, 0, 202, 0 }, { 3, 2, 230, 146 }, { 1, 1, 201, 314 }, { 3, 2, 230, 259 }, { 0, 2, 214, 0 }, { 0, 3, 214, 287 }, { 1, 0, 158, 0 }, { 1, 0, 180, 0 }, { 1, 1, 158, 314 }, { 1, 1, 179, 314 }, { 3, 2, 230, 184 }, { 3, 2, 230, 222 }, { 3, 0, 0, 185 }, { 3, 0, 0, 223 } };

    // The canvas is treated as a fixed 240x320 surface throughout. All fills and clips use those
    // constants rather than getWidth/getHeight.
    setFullScreenMode(true);
    
    midlet = qshMidlet;
    
    // The order here matters: midiPlayer and saveData must exist before settings are loaded, and
    // changeScreen(0) must build the splash screen before the thread starts, because the first
    // tick calls splashScreen.update().
    midiPlayer = new MidiPlayer();
    
    loadLoadingImages();

    loadPageImages();

    resetFade();
    
    saveData = new SaveData(this);

    primaryStore = new SaveStorage("qsh0");
    secondaryStore = new SaveStorage("qsh1");

    // On first run the settings store is empty, so the current defaults in saveData are written;
    // otherwise the stored bytes overwrite them.
    if (secondaryStore.getRecordCount() != 0) {
      loadSettingsData();
    } else
      saveSettings();
    changeScreen((byte)0);
    
    startThread();
  }
  
  /**
   * Game loop body. Input comes first, then state updates, then a pause check, then a synchronous
   * repaint, then a sleep for the rest of the frame budget.
   */
  public void run()
  {
    try
    {
      while (running) {
        frameStartTime = System.currentTimeMillis();
        
        handleInput();
        
        tick();
        
        // A hide from the platform is turned into the paused screen here. The screen in use is
        // remembered in savedScreen so resumeFromPause can restore it, and the music is closed.
        if ((pendingHide) && (phase == 3)) {
          pendingHide = false;
          savedScreen = screenState;
          screenState = 3;
          midiPlayer.close();
        }
        
        // Pre-increment and then wrap, so frameCounter runs from 0 to 10000 and restarts at 0 on
        // the frame after it passes 10000.
        frameCounter = (++frameCounter > 10000 ? 0 : frameCounter);
        
        repaint();
        
        // serviceRepaints blocks until paint has run, so the time measured below includes drawing.
        serviceRepaints();
        
        frameDelayExtra = 0;
        if (flashing) {
          frameDelayExtra = 200;
        }
        
        // Sleeps only for what is left of the budget. For example, a 30 ms frame sleeps 70 ms, or
        // 270 ms while flashing; a frame over budget does not sleep at all.
        frameElapsed = (System.currentTimeMillis() - frameStartTime);
        if (frameElapsed < 100 + frameDelayExtra)
        {
          Thread.sleep(100 + frameDelayExtra - frameElapsed);
        }
      }
    } catch (Exception e) {
      // Any exception, including an interrupted sleep, ends the loop and falls through to exitApp.
      e.printStackTrace();
    }
    
    exitApp();
  }
  
  void startThread()
  {
    running = true;
    
    gameThread = new Thread(this);
    gameThread.start();
  }
  
  /**
   * Starts a move to another screen. Screens 0 and 4 switch at once. Screen 2, and screen 1 when
   * coming from the game, first fade out. Screen 1 from elsewhere skips the fade and builds the
   * menu within this call.
   */
  void changeScreen(byte screen)
  {
    transitioning = true;
    prevScreenState = screenState;
    nextScreen = screen;
    
    switch (nextScreen) {
    case 0: 
      splashScreen = new SplashScreen(this);
      screenState = nextScreen;
      break;
    
    case 1: 
      // Leaving the game needs the fade and a loading step so the game objects can be released.
      // Other sources jump straight to loading with the bar full (stepCounter 10), and
      // updateTransition then finishes in this same call.
      if (prevScreenState == 2)
      {
        startFadeOut();
      }
      else
      {
        phase = 2;
        stepCounter = 10;
        updateTransition();
      }
      break;
    
    case 2: 
      startFadeOut();
      break;
    
    case 4: 
      screenState = nextScreen;
    }
  }
  
  // Builds the next screen step by step while the loading bar is shown
  private void updateTransition()
  {
    // Runs only in phase 2, once per tick, and does one step per call. Each step ends in
    // gcAndYield, so memory freed in one step is reclaimed before the next allocation. Going to
    // the game takes four ticks: stepCounter goes 0 to 1 (keep the selection, drop the menu, jump
    // to 3), 3 to 4 (BattleScene, jump to 6), 6 to 7 (player, jump to 10) and 10 to 11
    // (GameConfig, fade in, music).
    if ((transitioning) && (phase == 2)) {
      screenState = nextScreen;
      switch (nextScreen)
      {

      case 1: 
        if (prevScreenState == 2)
        {
          // Coming from the game, stepCounter starts at 0 after the fade-out. Step 1 drops the
          // game objects and jumps to 10, so the next tick reaches 11 and builds the menu.
          switch (++stepCounter)
          {
          case 1: 
            gameConfig = null;
            battleScene = null;
            stepCounter = 10;
            break;
          
          case 11: 
            menuScreen = new MenuScreen(this);
            transitioning = false;
            playMusic(6);
            phase = 3;
            // This path ends in phase 3 without a fade-in, so input is re-enabled here, whereas
            // startFadeOut had disabled it.
            KeyInput.enabled = true;
            
            break;
          }
          gcAndYield();
          break;
        }
        
        // Direct path, used when changeScreen set phase 2 itself. The menu is built in one go and
        // no fade-in follows.
        splashScreen = null;
        menuScreen = new MenuScreen(this);
        playMusic(6);
        phase = 3;
        transitioning = false;
        gcAndYield();
        break;
      
      case 2: 
        switch (++stepCounter)
        {
        case 1: 
          // The menu selection is kept in menuSelection before the menu is released.
          menuSelection = menuScreen.selection;
          menuScreen = null;
          stepCounter = 3;
          break;
        
        case 4: 
          battleScene = new BattleScene(this);
          stepCounter = 6;
          break;
        
        case 7: 
          battleScene.createPlayer();
          stepCounter = 10;
          break;
        
        case 11: 
          gameConfig = new GameConfig(this);
          // The fade-in that follows re-enables input when it ends, in updateFade.
          startFadeIn();
          playMusic(5);
          midiPlayer.playLoop();
          transitioning = false;
          
          break;
        }
        
        gcAndYield();
        break;
      }
      
    }
  }
  
  private void tick()
  {
    // During fade-out (phase 0) nothing else updates, and the early return also covers the tick
    // where updateFade switches to phase 2. During fade-in (phase 1) the game keeps running
    // beneath the opening stripes.
    if (phase < 2) {
      updateFade();
      if (phase != 1) {
        return;
      }
    }
    
    updateTransition();
    
    if (gameConfig != null) {
      gameConfig.tick();
    }
    switch (screenState) {
    case 0: 
      splashScreen.update();
      break;
    
    case 2: 
      updateGame();
    }
  }
  
  /**
   * Puts every stripe at level 12 and sets phase 3. startFadeOut and startFadeIn then set the real
   * phase.
   */
  private void resetFade() {
    phase = 3;
    tickIndex = 0;
    for (int i = 0; i < fadeLevels.length; i++) {
      fadeLevels[i] = 12;
    }
  }
  
  /**
   * Input is cleared and disabled for the whole fade and load. It comes back when the fade-in ends
   * or when the menu is built.
   */
  void startFadeOut() {
    resetFade();
    phase = 0;
    
    KeyInput.reset();
    KeyInput.enabled = false;
  }
  
  void startFadeIn() {
    resetFade();
    phase = 1;
  }
  
  private void updateFade() {
    // The pre-increment puts the first call at 1, and the tenth call wraps to 0, which ends the
    // fade.
    tickIndex = (++tickIndex > fadeLevels.length - 1 ? 0 : tickIndex);
    switch (phase)
    {
    case 0: 
      // The end test comes before the loop, so the final call, with tickIndex 0, changes no level
      // and moves to loading, picking an optional tip message for the loading screen.
      if (tickIndex == 0) {
        phase = 2;
        stepCounter = 0;
        pickMessage();
      }
      // Stripe i shrinks on every call where tickIndex > i, so stripes close in a staggered sweep.
      // Stripe 0 is lowered 9 times (12 to 0, clamped), while stripe 8 is lowered once, to 10.
      for (int i = 0; i < tickIndex; i++) {
        fadeLevels[i] -= 2;
        fadeLevels[i] = (fadeLevels[i] < 0 ? 0 : fadeLevels[i]);
      }
      
      break;
    
    case 1: 
      // At the end of the fade-in the loading message is discarded and input is restored.
      if (tickIndex == 0) {
        messageLines = null;
        phase = 3;
        KeyInput.enabled = true;
      }
      for (int i = 0; i < tickIndex; i++) {
        fadeLevels[i] -= 2;
        fadeLevels[i] = (fadeLevels[i] < 0 ? 0 : fadeLevels[i]);
      }
      break;
    }
    
  }
  
  private void drawTransition()
  {
    graphics.setColor(0);
    switch (phase)
    {
    case 0: 
      for (int i = 0; i < fadeLevels.length; i++) {
        // Fade-out draws black of width (12 - level) * 2, centred in each stripe. For stripe 0 at
        // level 10 that is 4 pixels wide starting at x 10, and at level 0 it covers all 24 pixels.
        graphics.fillRect(i * 24 + 12 - (12 - fadeLevels[i]), 0, (12 - fadeLevels[i]) * 2, 320);
      }
      
      break;
    
    case 1: 
      for (int i = 0; i < fadeLevels.length; i++) {
        // Fade-in draws black of width level * 2, so a stripe at 12 is fully black and shrinks
        // towards its centre as its level drops.
        graphics.fillRect(i * 24 + 12 - fadeLevels[i], 0, fadeLevels[i] * 2, 320);
      }
      break;
    
    case 2: 
      // During loading the whole screen is black beneath the message and the bar.
      graphics.fillRect(0, 0, 240, 320);
      drawLoadingScreen();
    }
    
  }
  
  void pickMessage()
  {
    if ((gameConfig != null) && (gameConfig.tipMode == 1)) {
      // A tip is chosen only when a GameConfig exists and its tipMode is 1. Otherwise messageLines
      // keeps its current value.
      messageLines = wrapText(tips[gameConfig.randomInt(tips.length)], 200);
    }
  }
  
  void drawMessage() {
    if (messageLines == null) {
      return;
    }
    graphics.setColor(16777215);
    for (int i = 0; i < messageLines.length; i++) {
      // Lines are 22 pixels apart, starting at y 50, with a top-left anchor.
      graphics.drawString(messageLines[i], 20, 50 + i * 22, 20);
    }
  }
  
  void loadLoadingImages()
  {
    // Each row is {sheet index, x, y, width, height} for createSprite: the frame of the bar and
    // the bar fill, both cut from one sheet.
    short[][] arrayOfShort = { { 0, 0, 0, 56, 25 }, { 0, 0, 25, 56, 10 } };
    
    loadingImages = new Image[arrayOfShort.length];
    Image[] arrayOfImage = { loadImage("/UI/loading.thumb") };
    
    for (int i = 0; i < arrayOfShort.length; i++) {
      loadingImages[i] = createSprite(arrayOfImage, arrayOfShort[i]);
    }
  }
  
  private void drawLoadingScreen()
  {
    drawMessage();
    
    // The frame is drawn twice around x 120, once anchored top-right unflipped and once top-left
    // with transform 2, so a half image mirrored gives the full frame.
    int i = 120;
    drawImage(loadingImages[0], i, 240, 24, 0);
    drawImage(loadingImages[0], i, 240, 20, 2);
    
    int j = i - 28;
    
    // The clip width grows with the loading progress
    graphics.setClip(j - 2, 248, 6 * (stepCounter > 10 ? 10 : stepCounter), 10);

    drawImage(loadingImages[1], j, 248, 20, 2);
    
    // Resets the clip so later drawing in this frame is not cut to the bar.
    graphics.setClip(0, 0, 240, 320);
  }
  
  protected void paint(Graphics paramGraphics)
  {
    // Clears to black first and then draws nothing more while the loop is stopped. The transition
    // overlay is drawn last so it covers whatever screen is shown.
    if (paramGraphics == null) {
      return;
    }
    graphics = paramGraphics;
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.setFont(smallFont);
    
    paramGraphics.setColor(0);
    
    paramGraphics.setClip(0, 0, 240, 320);
    paramGraphics.fillRect(0, 0, 240, 320);
    
    if (!running) {
      return;
    }
    switch (screenState)
    {
    case 0: 
      splashScreen.drawLogo();
      break;
    
    case 1: 
      if (menuScreen != null)
        menuScreen.render();
      break;
    
    case 2: 
      drawBattle();
      break;
    
    case 3: 
      drawPaused();
      break;
    
    case 4: 
      drawMusicPrompt();
    }
    
    // Phase 3 means no transition, so every other phase draws its overlay on top.
    if (phase < 3) {
      drawTransition();
    }
  }
  
  void drawBattle()
  {
    // While loading, the game objects may not exist yet (GameConfig comes last), and
    // drawTransition fills the screen anyway.
    if (phase == 2) {
      return;
    }
    
    switch (battleStage) {
    case 0: 
      gameConfig.drawTown();
      break;
    
    case 1: 
      if (GameConfig.backgroundMode == 1) {
        graphics.setColor(10526880);
        graphics.fillRect(0, 0, 240, 320);
      }
      
      // The map and scene are drawn in world coordinates by shifting the origin by the camera. The
      // origin is restored before the combo, status bar and shortcuts, which use screen
      // coordinates.
      graphics.translate(-GameConfig.cameraX, -GameConfig.cameraY);
      
      if (flashing) {
        drawFlash();
      }
      else {
        gameConfig.drawBattleMap();
      }
      
      battleScene.refreshScene();
      
      graphics.translate(GameConfig.cameraX, GameConfig.cameraY);
      
      // The combo timer counts down here, once per painted battle frame, not in the update pass.
      updateCombo();
      
      gameConfig.drawBattleEffects();
      
      gameConfig.drawStatusBar();
      
      gameConfig.drawShortcuts();
      
      drawBottomLabels(16773120);
      break;
    
    case 2: 
      gameConfig.drawSystemMenu();
      break;
    
    case 3: 
      gameConfig.drawInventory();
      
      gameConfig.drawStatusBar();
    }
    
    // Popups and the overlay are drawn after every stage, so they stay on top.
    if (gameConfig != null) {
      if (GameConfig.popupShown)
        gameConfig.drawPopup();
      gameConfig.drawOverlay();
    }
  }
  
  /**
   * Reads keys while input is enabled and discards them otherwise. A popup or an invalid game
   * state takes the whole frame's input before any screen does.
   */
  private void handleInput()
  {
    if (KeyInput.enabled) {
      KeyInput.poll();
    }
    else {
      KeyInput.flush();
    }
    
    if (gameConfig != null) {
      // While a popup is up and any key in this mask is pressed, the keys are cleared and the
      // popup closes, and nothing else gets the press.
      if ((screenState != 3) && (GameConfig.popupShown) && (KeyInput.isPressed(458784))) {
        KeyInput.reset();
        
        gameConfig.closePopup();
        return;
      }
      
      // Outside the town and the pause screen, an invalid state shows an error popup and skips
      // screen input for this frame.
      if ((screenState != 3) && (battleStage != 0) && (!gameConfig.isStateValid())) {
        KeyInput.reset();
        
        gameConfig.showPopup("操作错误！", 10, 100, 30, 120);
        return;
      }
    }
    
    switch (screenState) {
    case 1: 
      if (phase == 3) {
        menuScreen.handleInput();
      }
      
      break;
    case 2: 
      // Game input waits for phase 3 and no popup, so keys pressed during the fade-in go nowhere.
      if ((phase == 3) && (!GameConfig.popupShown)) {
        switch (battleStage) {
        case 0: 
          gameConfig.handleTownInput();
          break;
        
        case 1: 
          // Two keys leave the battle view: one opens a panel and the other switches to the
          // inventory stage. Any other input goes to the player unless the tutorial is running.
          if (KeyInput.isPressed(131072)) {
            gameConfig.openPanel((byte)2, (byte)14);
          }
          else if (KeyInput.isPressed(1)) {
            battleStage = 3;
            gameConfig.openInventory();
          }
          else if (!battleScene.tutorialActive) {
            battleScene.player.handleInput();
          }
          break;
        
        case 2: 
          gameConfig.handleSystemMenuInput();
          break;
        
        case 3: 
          gameConfig.handleInventoryInput();
        }
        
      }
      break;
    
    // The paused screen ignores the enabled flag's usual gating and only listens for its resume
    // key.
    case 3: 
      resumeFromPause();
      break;
    
    case 4: 
      handleMusicPrompt();
    }
    
  }
  
  private void updateGame()
  {
    if (gameConfig == null) {
      return;
    }
    
    // The per-frame movement deltas start at zero each frame, before any stage updates them.
    gameConfig.frameDx = 0;
    gameConfig.frameDy = 0;
    switch (battleStage) {
    case 0: 
      gameConfig.updateCommon();
      gameConfig.updateTown();
      break;
    
    case 1: 
      // The battle scene freezes while GameConfig pauses battle or while loading. Its shared
      // update steps still run, and the tutorial advances only in phase 3.
      if ((!GameConfig.battlePaused) && (phase != 2)) {
        if ((battleScene.tutorialActive) && (phase == 3)) {
          battleScene.runTutorialStep();
        }
        
        battleScene.updateFrame();
      }
      
      gameConfig.updateCommon();
      gameConfig.updateBattle();
      gameConfig.updateBattleObjects();
      break;
    
    case 2: 
    case 3: 
      gameConfig.updateCommon();
    }
    
  }
  
  protected void keyPressed(int paramInt)
  {
    KeyInput.press(paramInt);
  }
  
  protected void keyReleased(int paramInt)
  {
    KeyInput.release(paramInt);
  }
  
  /**
   * Clears held keys so none stay pressed on return, and asks run to pause. This is skipped when
   * already paused or when saveData.status is 2.
   */
  protected void hideNotify()
  {
    KeyInput.reset();
    
    if ((screenState != 3) && (saveData.status != 2)) {
      pendingHide = true;
    }
  }
  
  public void drawImage(Image image, int x, int y, int anchor, int transform)
  {
    // Transform 0 uses the plain MIDP draw, and any other index goes through the Nokia
    // DirectGraphics obtained in paint.
    if (transform == 0) {
      graphics.drawImage(image, x, y, anchor);
    }
    else {
      directGraphics.drawImage(image, x, y, anchor, toTransform(transform));
    }
  }
  
  // Maps a transform index to the Nokia DirectGraphics flip/rotate flags
  public static int toTransform(int paramInt)
  {
    // Index 3 is a 180-degree turn, and 5 and 6 are 270 and 90 degrees. Index 4 and 7 add the
    // vertical-flip flag (8192) to 270 and 90. Any index outside 0 to 7 draws unchanged.
    switch (paramInt)
    {
    case 0: 
      return 0;
    
    case 1: 
      return 16384;
    
    case 2: 
      return 8192;
    
    case 3: 
      return 180;
    
    case 4: 
      return 8462;
    
    case 5: 
      return 270;
    
    case 6: 
      return 90;
    
    case 7: 
      return 8282;
    }
    
    return 0;
  }
  
  void drawShadowedText(String text, int x, int y, int anchor)
  {
    // Shadow colour first, one pixel lower, then black text at the given point.
    graphics.setColor(13799758);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(0);
    graphics.drawString(text, x, y, anchor);
  }
  
  void drawColoredShadowText(String text, int x, int y, int anchor, int color)
  {
    graphics.setColor(13799758);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }
  
  void drawOutlinedText(String text, int x, int y, int anchor, int color, int outlineColor)
  {
    // The outline is the text drawn at the four one-pixel offsets in the outline colour, with the
    // main colour drawn over them.
    graphics.setColor(outlineColor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }
  
  void drawTextLines(String[] lines, int x, int y, int anchor, int first, int count)
  {
    // The count is checked against the array length but the index is first+i, so callers must
    // keep first+count within the array. Lines are 22 pixels apart.
    for (int i = 0; (i < count) && (i < lines.length); i++)
    {
      drawColoredShadowText(lines[(first + i)], x, y + i * 22, anchor, 0);
    }
  }
  
  public Image createSprite(Image[] paramArrayOfImage, short[] paramArrayOfShort)
  {
    // Row layout is {source image index, x, y, width, height}. A shorter row gives null instead of
    // a sprite.
    if (paramArrayOfShort.length < 5) {
      return null;
    }
    return Image.createImage(paramArrayOfImage[paramArrayOfShort[0]], paramArrayOfShort[1], paramArrayOfShort[2], paramArrayOfShort[3], paramArrayOfShort[4], 0);
  }
  
  Image loadImage(String paramString)
  {
    Image localImage = null;
    try {
      localImage = Image.createImage(paramString);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      System.out.println(paramString);
    }
    return localImage;
  }
  
  public byte combineTransforms(byte[] paramArrayOfByte)
  {
    // Both entries must be 0 to 7. Only the first two bytes of the array are read.
    return transformTable[paramArrayOfByte[0]][paramArrayOfByte[1]];
  }
  
  /**
   * Returns x, y, width and height of a box after the transform. For 4 to 7, width and
   * height swap and the origin moves back by the swapped size. For example, case 7 at (100,50)
   * with w 20 and h 10 gives (90,30,10,20). Every call reuses the same array.
   */
  public int[] computeRect(int transform, int x, int y, int width, int height)
  {
    rectResult[0] = x;
    rectResult[1] = y;
    rectResult[2] = width;
    rectResult[3] = height;

    switch (transform)
    {
    case 4: 
      rectResult[2] = height;
      rectResult[3] = width;
      break;
    
    case 5: 
      rectResult[0] = (x - height);
      rectResult[2] = height;
      rectResult[3] = width;
      break;
    
    case 6: 
      rectResult[1] = (y - width);
      rectResult[2] = height;
      rectResult[3] = width;
      break;
    
    case 7: 
      rectResult[0] = (x - height);
      rectResult[1] = (y - width);
      rectResult[2] = height;
      rectResult[3] = width;
      
      break;
    }
    return rectResult;
  }
  
  public int[] computeOffset(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    // Non-zero cases mirror or swap the coordinates. For example, case 3 with (5, 7), a 10 by 4
    // size and a last value of 6 gives (-15, -17). Cases 4 to 7 swap the roles of the coordinates
    // and shift both by half of the last value, using integer division, so 5 shifts by 2. Index 0
    // and unknown indices return the two coordinates unchanged.
    offsetResult[0] = paramInt2;
    offsetResult[1] = paramInt3;
    switch (paramInt1) {
    case 1: 
      offsetResult[0] = (0 + paramInt2);
      offsetResult[1] = (0 - paramInt3 - paramInt5 - paramInt7);
      break;
    
    case 2: 
      offsetResult[0] = (0 - paramInt2 - paramInt4);
      offsetResult[1] = paramInt3;
      break;
    
    case 3: 
      offsetResult[0] = (0 - paramInt2 - paramInt4);
      offsetResult[1] = (0 - paramInt3 - paramInt5 - paramInt7);
      break;
    
    case 4: 
      offsetResult[0] = (0 + paramInt3 + paramInt7 / 2);
      offsetResult[1] = (0 + paramInt2 - paramInt7 / 2);
      break;
    
    case 5: 
      offsetResult[0] = (0 - paramInt3 - paramInt5 - paramInt7 / 2);
      offsetResult[1] = (0 + paramInt2 - paramInt7 / 2);
      break;
    
    case 6: 
      offsetResult[0] = (0 + paramInt3 + paramInt7 / 2);
      offsetResult[1] = (0 - paramInt2 - paramInt4 - paramInt7 / 2);
      break;
    
    case 7: 
      offsetResult[0] = (0 - paramInt3 - paramInt5 - paramInt7 / 2);
      offsetResult[1] = (0 - paramInt2 - paramInt4 - paramInt7 / 2);
    }
    
    return offsetResult;
  }
  
  Object[] growArray(Object[] paramArrayOfObject, int paramInt)
  {
    // Copies references only into a longer array, and the added tail slots stay null.
    Object[] arrayOfObject = new Object[paramArrayOfObject.length + paramInt];
    for (int i = 0; i < paramArrayOfObject.length; i++)
      arrayOfObject[i] = paramArrayOfObject[i];
    return arrayOfObject;
  }
  
  // Splits text into lines no wider than maxWidth pixels; '|' forces a line break
  // and runs of Latin letters are kept together as words
  public String[] wrapText(String str, int maxWidth)
  {
    // State: j is the start of the current line, k the scan position, m a look-ahead end while
    // inside a Latin word, i the line width so far and i1 the width of the pending word. For
    // example, "ab|cd" yields {"ab","cd"}, and an empty string yields null because the loop never
    // runs.
    String[] arrayOfString = null;
    int i = 0;
    int j = 0;
    int k = -1;
    int m = k;
    
    int i1 = 0;
    
    while (j < str.length()) {
      int i2;
      
      // When not looking ahead, step to the next character. Running past the end flushes the rest
      // of the text as the last line.
      if (k == m) {
        k++;i2 = k;m = k;
        
        if (k > str.length() - 1) {
          arrayOfString = appendString(arrayOfString, str.substring(j));
          break;
        }
      }
      else
      {
        // Inside a word the character just past the look-ahead end is examined.
        i2 = m;
      }
      
      if (((str.charAt(i2) < 'A') || (str.charAt(i2) > 'Z')) && ((str.charAt(i2) < 'a') || (str.charAt(i2) > 'z')))
      {
        // A bar ends the line without being included, and the scan restarts just after it with
        // both widths reset.
        if (str.charAt(i2) == '|') {
          arrayOfString = appendString(arrayOfString, str.substring(j, i2));
          k = i2;
          j = ++k;
          m = --k;
          i = 0;
          i1 = 0;
        }
        else {
          // A word just ended: its whole width is charged at once, and m steps back to its last
          // letter so the word is never split.
          if (m > k) {
            i += i1;
            m--;
          }
          else {
            i += smallFont.charWidth(str.charAt(i2));
          }
          
          // Overflow emits text up to k, meaning the character or word that did not fit moves to
          // the next line, and rewinds one place so it is measured again there.
          if (i > maxWidth) {
            arrayOfString = appendString(arrayOfString, str.substring(j, k));
            j = k;
            i = 0;
            m = --k;
          }
          else {
            // Accepted: after a word, k jumps to its last letter, and the next pass resumes with
            // the character after it.
            k = m;
            i1 = 0;
          }
        }
      }
      else {
        // Letters widen the pending word without committing it. Only a non-letter or the end of
        // the text decides where it goes.
        m++;
        i1 += smallFont.charWidth(str.charAt(i2));
        
        if (m <= str.length() - 1)
          continue;
        // At the end of the text, a final word that does not fit is placed on its own last line.
        if (i + i1 > maxWidth) {
          arrayOfString = appendString(arrayOfString, str.substring(j, k));
          arrayOfString = appendString(arrayOfString, str.substring(k));
        } else {
          arrayOfString = appendString(arrayOfString, str.substring(j));
        }
        break;
      }
    }
    return arrayOfString;
  }
  
  /**
   * Builds a new array one longer for every append, so a text of n lines copies the array n times.
   */
  private String[] appendString(String[] paramArrayOfString, String paramString) {
    if (paramArrayOfString == null) {
      String[] arrayOfString = { paramString };
      return arrayOfString;
    }
    String[] arrayOfString = new String[paramArrayOfString.length + 1];
    System.arraycopy(paramArrayOfString, 0, arrayOfString, 0, paramArrayOfString.length);
    arrayOfString[(arrayOfString.length - 1)] = paramString;
    return arrayOfString;
  }
  
  public short[][][][] readShort4Data(String paramString)
  {
    short[][][][] arrayOfShort = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      
      // Format: a big-endian short count at each level, then the short values at the innermost
      // level. On any failure the error is printed, and whatever was built so far is returned,
      // possibly null or part-filled.
      arrayOfShort = new short[localDataInputStream.readShort()][][][];
      
      for (int i = 0; i < arrayOfShort.length; i++)
      {
        arrayOfShort[i] = new short[localDataInputStream.readShort()][][];
        for (int j = 0; j < arrayOfShort[i].length; j++)
        {
          arrayOfShort[i][j] = new short[localDataInputStream.readShort()][];
          for (int k = 0; k < arrayOfShort[i][j].length; k++)
          {
            arrayOfShort[i][j][k] = new short[localDataInputStream.readShort()];
            for (int m = 0; m < arrayOfShort[i][j][k].length; m++)
            {
              arrayOfShort[i][j][k][m] = localDataInputStream.readShort();
            }
          }
        }
      }
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("readShortData4 error " + paramString);
    }
    return arrayOfShort;
  }
  
  short[][] readShort2Data(String paramString, short paramShort)
  {
    short[][] arrayOfShort = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      
      // The second argument is a byte offset into the resource, used to jump to one table in a
      // shared file before its counts are read.
      localDataInputStream.skip(paramShort);
      
      arrayOfShort = new short[localDataInputStream.readShort()][];
      
      for (int i = 0; i < arrayOfShort.length; i++)
      {
        arrayOfShort[i] = new short[localDataInputStream.readShort()];
        for (int j = 0; j < arrayOfShort[i].length; j++)
        {
          arrayOfShort[i][j] = localDataInputStream.readShort();
        }
      }
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("read 2维 intdata error filename = " + paramString);
    }
    
    return arrayOfShort;
  }
  
  public short[][][] readShort3Data(String paramString, int paramInt)
  {
    short[][][] arrayOfShort = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      
      localDataInputStream.skip(paramInt);
      
      arrayOfShort = new short[localDataInputStream.readShort()][][];
      
      for (int i = 0; i < arrayOfShort.length; i++)
      {
        arrayOfShort[i] = new short[localDataInputStream.readShort()][];
        for (int j = 0; j < arrayOfShort[i].length; j++)
        {
          arrayOfShort[i][j] = new short[localDataInputStream.readShort()];
          for (int k = 0; k < arrayOfShort[i][j].length; k++)
          {
            arrayOfShort[i][j][k] = localDataInputStream.readShort();
          }
        }
      }
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("readShortData4_3 error " + paramString);
    }
    return arrayOfShort;
  }
  
  public byte[][][][] readByte4Data(String paramString, int paramInt1, int paramInt2)
  {
    // The outer count comes from the caller, not the file, and the result array always has that
    // length even if reading fails.
    byte[][][][] arrayOfByte = new byte[paramInt2][][][];
    byte[][][] arrayOfByte1 = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      
      localDataInputStream.skip(paramInt1);
      
      for (int i = 0; i < arrayOfByte.length; i++)
      {
        // Inner counts are single signed bytes, so each level here holds at most 127 entries.
        arrayOfByte1 = new byte[localDataInputStream.readByte()][][];
        
        for (int j = 0; j < arrayOfByte1.length; j++)
        {
          arrayOfByte1[j] = new byte[localDataInputStream.readByte()][];
          
          for (int k = 0; k < arrayOfByte1[j].length; k++)
          {
            arrayOfByte1[j][k] = new byte[localDataInputStream.readByte()];
            
            for (int m = 0; m < arrayOfByte1[j][k].length; m++)
            {
              arrayOfByte1[j][k][m] = localDataInputStream.readByte();
            }
          }
        }
        
        arrayOfByte[i] = arrayOfByte1;
      }
      
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("readByteData4_3 error filename =" + paramString);
    }
    
    return arrayOfByte;
  }
  
  public String[][][] readStringData(String paramString, int paramInt1, int paramInt2)
  {
    String[][][] arrayOfString = new String[paramInt2][][];
    String[][] arrayOfString1 = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);

      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      localDataInputStream.skip(paramInt1);

      for (int i = 0; i < paramInt2; i++)
      {
        arrayOfString1 = new String[localDataInputStream.readByte()][];

        for (int j = 0; j < arrayOfString1.length; j++)
        {
          arrayOfString1[j] = new String[localDataInputStream.readByte()];

          for (int k = 0; k < arrayOfString1[j].length; k++)
          {
            // Each string is a short byte length followed by that many bytes.
            byte[] arrayOfByte = new byte[localDataInputStream.readShort()];
            for (int m = 0; m < arrayOfByte.length; m++)
            {
              arrayOfByte[m] = localDataInputStream.readByte();
            }
            // Decoded with the platform default encoding, since no charset is given.
            arrayOfString1[j][k] = new String(arrayOfByte);
          }
        }
        arrayOfString[i] = arrayOfString1;
      }
      
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("readStringData4_3 error " + paramString);
    }
    
    return arrayOfString;
  }
  
  // Replaces the PNG palette (from byte 94 on) with the bytes of a color file
  public Image loadImageWithPatch(String paramString1, String paramString2, int paramInt)
  {
    // The first paramInt bytes of the file are taken as the image data, and the patch bytes
    // overwrite it from offset 94 for the patch's own length.
    byte[] arrayOfByte1 = readPngBytes(paramString1, paramInt);
    
    byte[] arrayOfByte2 = readColorPatch(paramString2);
    
    for (int i = 0; i < arrayOfByte2.length; i++)
    {
      arrayOfByte1[(94 + i)] = arrayOfByte2[i];
    }
    
    return Image.createImage(arrayOfByte1, 0, arrayOfByte1.length);
  }
  
  // The file starts with its big-endian total length, including these 4 bytes
  private byte[] readColorPatch(String paramString)
  {
    byte[] arrayOfByte = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);

      byte[] arrayOfByte2 = new byte[4];
      for (int i = 0; i < arrayOfByte2.length; i++)
      {
        arrayOfByte2[i] = localDataInputStream.readByte();
      }
      
      // For example, a header of 00 00 01 04 is 260, so 256 data bytes are read.
      arrayOfByte = new byte[((arrayOfByte2[0] & 0xFF) << 24 | (arrayOfByte2[1] & 0xFF) << 16 | (arrayOfByte2[2] & 0xFF) << 8 | arrayOfByte2[3] & 0xFF) - 4];
      
      localDataInputStream.readFully(arrayOfByte);
      
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("getColorData err!");
      return null;
    }
    return arrayOfByte;
  }
  
  public byte[] readPngBytes(String paramString, int paramInt)
  {
    byte[] arrayOfByte = null;
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(paramString);
      
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      
      // Reads exactly paramInt bytes. A shorter resource makes readFully throw, and null is
      // returned.
      arrayOfByte = new byte[paramInt];
      localDataInputStream.readFully(arrayOfByte);
      
      localDataInputStream.close();
    } catch (Exception localException) {
      localException.printStackTrace();
      System.out.println("getPngStream err!");
      return null;
    }
    return arrayOfByte;
  }
  
  public void startFlash()
  {
    flashing = true;
    flashCount = 0;
  }
  
  private void drawFlash() {
    // The count goes up once per painted battle frame. Odd counts are red and even counts white,
    // and the tenth frame clears flashing, so a flash lasts 10 frames.
    if (++flashCount == 10) {
      flashing = false;
    }
    if (flashCount % 2 == 1) {
      graphics.setColor(16711680);
    } else {
      graphics.setColor(255, 255, 255);
    }
    // The origin is shifted by the camera at this point, so drawing at the camera position covers
    // exactly the visible screen.
    graphics.fillRect(GameConfig.cameraX, GameConfig.cameraY, 240, 320);
  }
  
  public void addCombo(byte paramByte)
  {
    comboCount = (short)(comboCount + paramByte);
    // Adding to the count also restarts the 15-frame timer, so steady hits keep the combo on
    // screen.
    comboCount = (comboCount > 9999 ? 9999 : comboCount);
    comboTimer = 15;
  }
  
  public void updateCombo()
  {
    if (comboCount > 0) {
      // A lone hit is counted but not shown, and the timer still runs down and clears the count.
      if (comboCount > 1) {
        battleScene.drawCombo(comboCount, comboTimer);
      }
      comboTimer = (byte)(comboTimer - 1);
      if (comboTimer == 0) {
        comboCount = 0;
      }
    }
  }
  
  void playMusic(int id)
  {
    // Reloads only when the track changes or nothing is loaded. For example, id 6 loads
    // "/data/6.mid".
    if ((id != musicId) || (midiPlayer.mediaPath == null))
    {
      musicId = id;
      midiPlayer.load("/data/" + id + ".mid");
    }
  }
  
  public void loadPageImages()
  {
    // Rows are {sheet index, x, y, width, height}, all cut from the one sheet loaded below, and
    // other code picks them by position in this list.
    short[][] arrayOfShort = {
      { 0, 0, 1, 26, 33 }, { 0, 27, 1, 22, 6 }, { 0, 27, 9, 22, 19 }, { 0, 39, 29, 10, 38 }, { 0, 0, 83, 50, 43 }, { 0, 51, 1, 38, 20 }, { 0, 51, 24, 38, 20 }, { 0, 51, 47, 38, 20 }, { 0, 51, 70, 38, 20 }, { 0, 52, 93, 10, 12 }, 
      { 0, 64, 93, 13, 12 }, { 0, 60, 112, 34, 34 }, { 0, 88, 106, 4, 5 }, { 0, 84, 106, 4, 5 }, { 0, 80, 106, 4, 5 }, { 0, 76, 106, 4, 5 }, { 0, 72, 106, 4, 5 }, { 0, 68, 106, 4, 5 }, { 0, 64, 106, 4, 5 }, { 0, 60, 106, 4, 5 }, 
      { 0, 56, 106, 4, 5 }, { 0, 52, 106, 4, 5 }, { 0, 4, 147, 67, 22 }, { 0, 2, 171, 42, 22 }, { 0, 45, 172, 44, 21 }, { 0, 38, 68, 12, 13 }, { 0, 0, 35, 33, 22 }, { 0, 0, 58, 36, 22 }, { 0, 1, 127, 38, 20 }, { 0, 1, 194, 38, 20 }, 
      { 0, 39, 193, 20, 21 }, { 0, 60, 193, 20, 21 } };
    
    pageImages = new Image[arrayOfShort.length];
    Image[] arrayOfImage = { loadImage("/UI/jiemian.thumb") };
    
    for (int i = 0; i < arrayOfShort.length; i++) {
      pageImages[i] = createSprite(arrayOfImage, arrayOfShort[i]);
    }
    
    arrowImage = loadImage("/UI/jiantou.thumb");
  }
  
  public void drawPageBackground(int paramInt)
  {
    graphics.setColor(paramInt);
    graphics.fillRect(0, 0, 240, 320);
    
    // Draws every layoutTable entry over the background fill, then the coloured side bars and the
    // bottom rule.
    for (int i = 0; i < layoutTable.length; i++) {
      drawImage(pageImages[layoutTable[i][0]], layoutTable[i][2], layoutTable[i][3], 20, layoutTable[i][1]);
    }
    
    graphics.setColor(13799758);
    graphics.fillRect(10, 30, 5, 260);
    graphics.setColor(16773052);
    graphics.fillRect(225, 30, 5, 260);
    graphics.fillRect(19, 291, 202, 1);
    
    graphics.setColor(15316326);
    graphics.fillRect(10, 30, 3, 260);
    graphics.fillRect(225, 30, 3, 260);
  }
  
  public void drawMenuPage(String[] paramArrayOfString)
  {
    drawPageBackground(16703425);
    drawTextLines(paramArrayOfString, 120, 120, 33, 0, paramArrayOfString.length);
    drawLeftButton(5);
    drawRightButton(6);
  }
  
  public void drawSettingsMenu()
  {
    drawPageBackground(16703425);
    drawShadowedText("游戏设置", 120, 100, 17);
    
    drawShadowedText("音量", 80, 150, 24);
    // Four bars, lit up to the current volume. For example, volume 2 lights bars 0 and 1, and
    // volume 4 lights all four.
    for (int i = 0; i < 4; i++) {
      if (i > midiPlayer.volume - 1) {
        graphics.setColor(5855577);
      }
      else {
        graphics.setColor(10707203);
      }
      graphics.fillRect(110 + i * 15, 151, 10, 20);
    }
    // Arrows either side of the bars move one pixel on alternate frames, in opposite directions.
    drawImage(pageImages[9], 120 - frameCounter % 2 - 25, 155, 20, 2);
    
    drawImage(pageImages[9], 180 + frameCounter % 2, 155, 24, 0);
    drawRightButton(6);
  }
  
  public void adjustVolume()
  {
    // Volume moves one step per key between 0 and 4. The track is reloaded if needed, the new
    // volume applied and looping restarted on every press, even at a limit.
    if (KeyInput.isPressed(16400)) {
      if (midiPlayer.volume > 0) {
        midiPlayer.volume -= 1;
      }
      playMusic(musicId);
      midiPlayer.applyVolume();
      midiPlayer.playLoop();
    }
    else if (KeyInput.isPressed(32832)) {
      if (midiPlayer.volume < 4) {
        midiPlayer.volume += 1;
      }
      playMusic(musicId);
      midiPlayer.applyVolume();
      midiPlayer.playLoop();
    }
  }
  
  void loadDescriptionPages()
  {
    String[] arrayOfString = { "故事介绍：|这是一个少年的成长故事。主角无双从小便对梁山好汉行侠仗义、自由自在的行为感到景仰。于是，他以成为梁山好汉为目标而努力，慢慢的他将从一个菜鸟成长为一个顶天立地的大英雄。而最后他得的是……这其中的酸甜苦辣请各位玩家亲自体验。", "地点功能：|自家：可以查看任务历史、装备武器以及将身上多余道具进行存放。|酒馆：可以接受任务和完成任务领取奖励。|铁匠铺：如果你有足够的材料，就去锻造更好的武器吧。|杂货铺：可以买卖各种道具和材料。|赌场：可以进行赌博游戏，切莫上瘾。", "属性介绍：|生命：主角承受攻击的次数，生命到０则任务失败。|内力：主角可以使用必杀技的次数。|攻击：主角对敌人的攻击力。|防御：主角承受敌人攻击所抵消的伤害。|敏捷：决定主角攻击的爆击几率。", "状态介绍：|中毒：１０秒内生命慢慢减少２０％。|眩晕：３秒内主角无法行动。|减速：１０秒内主角移动速度减慢。|慌乱：１０秒内主角操作与实际移动相反。|封技：１０秒内主角不能使用技能。|热血：一定时间内攻击大幅度提升。|灵敏：一定时间内敏捷大幅度提升。", "战斗操作：|２４６８键：主角移动。|５键：普通攻击|１、３键：发动必杀技（需提前装备）。|７键：快捷使用回复体力道具（需提前装备）。|９键：快捷使用回复内力道具（需提前装备）。|左软键：进入人物属性面板。|右软键：进入系统菜单。|快捷键装备：|人物属性面板中选择技能，然后可以对技能进行装备。|人物属性面板中选择道具，可以对道具进行操作。|选择装备道具，就可以选择道具装备到对应的快捷键上。|选择查看道具，就可以使用道具合成道具和丢弃道具。|选择合成道具，再另选一样道具可以进行合成，合成结果请购买合成书做参考。" };
    
    textPages = new String[arrayOfString.length][];
    for (int i = 0; i < arrayOfString.length; i++) {
      textPages[i] = wrapText(arrayOfString[i], 200);
    }
    pageIndex = 0;
    scrollOffset = 0;
    pageLineCount = 10;
    // Visible lines are capped at 10, or at the page's line count if it has fewer.
    pageLineCount = (pageLineCount > textPages[pageIndex].length ? (byte)textPages[pageIndex].length : pageLineCount);
  }
  
  public void drawDescription()
  {
    drawPageBackground(16703425);
    drawTextLines(textPages[pageIndex], 20, 45, 20, scrollOffset, pageLineCount);
    drawShadowedText((pageIndex + 1) + "/" + textPages.length, 120, 290, 33);
    
    drawImage(pageImages[9], 80 - frameCounter % 2, 280, 6, 2);
    drawImage(pageImages[9], 160 + frameCounter % 2, 280, 10, 0);
    
    // The up arrow shows only when scrolled down, and the down arrow only until the last line is
    // visible.
    if (scrollOffset != 0)
      drawImage(pageImages[9], 120, 15 - frameCounter % 2, 17, 6);
    if (scrollOffset != textPages[pageIndex].length - pageLineCount)
      drawImage(pageImages[9], 120, 305 + frameCounter % 2, 33, 5);
    drawRightButton(6);
  }
  
  public void scrollDescription()
  {
    if (KeyInput.isPressed(4100)) {
      // Up and down scroll by one line within 0 to (lines - visible). For example, 14 lines with
      // 10 shown allow offsets 0 to 4.
      scrollOffset = (--scrollOffset < 0 ? 0 : scrollOffset);
    }
    else if (KeyInput.isPressed(8448)) {
      scrollOffset = (++scrollOffset > textPages[pageIndex].length - pageLineCount ? (byte)(textPages[pageIndex].length - pageLineCount) : scrollOffset);
    }
    else if (KeyInput.isPressed(16400))
    {
      // Left and right change page with wrap-around: from page 0, left goes to the last page. Each
      // change goes back to the top and recomputes the visible line count.
      pageIndex = (--pageIndex < 0 ? (byte)(textPages.length - 1) : pageIndex);
      scrollOffset = 0;
      pageLineCount = 10;
      pageLineCount = (pageLineCount > textPages[pageIndex].length ? (byte)textPages[pageIndex].length : pageLineCount);
    }
    else if (KeyInput.isPressed(32832))
    {
      pageIndex = (++pageIndex > textPages.length - 1 ? 0 : pageIndex);
      scrollOffset = 0;
      pageLineCount = 10;
      pageLineCount = (pageLineCount > textPages[pageIndex].length ? (byte)textPages[pageIndex].length : pageLineCount);
    }
  }
  
  public void clearDescription()
  {
    textPages = null;
  }
  
  public void drawLeftButton(int paramInt)
  {
    drawImage(pageImages[paramInt], 36, 293, 20, 0);
  }
  
  public void drawRightButton(int paramInt)
  {
    drawImage(pageImages[paramInt], 204, 293, 24, 0);
  }
  
  public void stopThread() {
    running = false;
  }
  
  private void exitApp() {
    midiPlayer.close();
    midlet.destroyApp(true);
  }
  
  public void saveSlot(int paramInt, byte[] paramArrayOfByte)
  {
    // A slot number past the current record count is appended as a new record; otherwise the
    // record with that number is overwritten.
    if (paramInt > primaryStore.getRecordCount()) {
      primaryStore.addRecord(paramArrayOfByte);
    }
    else {
      primaryStore.setRecord(paramInt, paramArrayOfByte);
    }
  }
  
  public byte[] loadSlot(int paramInt) { return primaryStore.getRecord(paramInt); }
  
  void drawPaused() {
    drawPageBackground(16703425);
    drawShadowedText("游戏暂停", 120, 120, 17);
    drawRightButton(6);
  }
  
  void resumeFromPause() {
    // Only one key resumes. It restores the saved screen and restarts the music that run closed.
    if (KeyInput.isPressed(131072)) {
      screenState = savedScreen;
      playMusic(musicId);
      midiPlayer.applyVolume();
      midiPlayer.playLoop();
    }
  }
  
  void gcAndYield() { System.gc();
    Thread.yield();
  }
  
  void drawMusicPrompt() {
    graphics.setColor(16777215);
    drawOutlinedText("是否开启音乐？", 120, 160, 33, 16775648, 13657856);
    
    drawOutlinedText("是", 10, 310, 36, 16775648, 13657856);
    
    drawOutlinedText("否", 230, 310, 40, 16775648, 13657856);
  }
  
  void handleMusicPrompt()
  {
    // Both answers lead to the menu; they differ only in the starting volume, 2 or 0.
    if (KeyInput.isPressed(65536)) {
      midiPlayer.volume = 2;
      changeScreen((byte)1);
    }
    else if (KeyInput.isPressed(131072)) {
      midiPlayer.volume = 0;
      changeScreen((byte)1);
    }
  }
  
  Image loadRawImage(String paramString)
  {
    byte[] arrayOfByte = readRawBytes(paramString);
    
    return Image.createImage(arrayOfByte, 0, arrayOfByte.length);
  }
  
  // The file starts with the little-endian length of the data that follows
  private byte[] readRawBytes(String paramString)
  {
    // On failure only a message is printed and null is returned.
    byte[] arrayOfByte = null;
    try
    {
      DataInputStream localDataInputStream = new DataInputStream(getClass().getResourceAsStream(paramString));
      
      byte[] arrayOfByte2 = new byte[4];
      for (int i = 0; i < arrayOfByte2.length; i++)
      {
        arrayOfByte2[i] = localDataInputStream.readByte();
      }
      
      arrayOfByte = new byte[((arrayOfByte2[3] & 0xFF) << 24 | (arrayOfByte2[2] & 0xFF) << 16 | (arrayOfByte2[1] & 0xFF) << 8 | arrayOfByte2[0] & 0xFF)];
      
      localDataInputStream.readFully(arrayOfByte);
      
      localDataInputStream.close();
    } catch (Exception localException) {
      System.out.println("getStream err!");
    }
    return arrayOfByte;
  }
  
  public Image loadImagePatched(String paramString1, String paramString2)
  {
    // Same patching as loadImageWithPatch, except the data length comes from the file's own header
    // instead of the caller.
    byte[] arrayOfByte1 = readRawBytes(paramString1);
    
    byte[] arrayOfByte2 = readColorPatch(paramString2);
    
    for (int i = 0; i < arrayOfByte2.length; i++)
    {
      arrayOfByte1[(94 + i)] = arrayOfByte2[i];
    }
    
    return Image.createImage(arrayOfByte1, 0, arrayOfByte1.length);
  }
  
  void initSupportInfo()
  {
    String[] arrayOfString = { " 客服电话：", " 4000000000", " 010-00000000" };
    
    // Reuses the description page fields, so drawSupportInfo and the same scrolling apply to this
    // single page.
    textPages = new String[1][];
    textPages[0] = arrayOfString;
    
    pageIndex = 0;
    scrollOffset = 0;
    pageLineCount = 10;
    pageLineCount = (pageLineCount > textPages[pageIndex].length ? (byte)textPages[pageIndex].length : pageLineCount);
  }
  
  public void drawSupportInfo()
  {
    drawPageBackground(16703425);
    
    drawTextLines(textPages[pageIndex], 20, 45, 20, scrollOffset, pageLineCount);
    
    if (scrollOffset != 0)
      drawImage(pageImages[9], 120, 15 - frameCounter % 2, 17, 6);
    if (scrollOffset != textPages[pageIndex].length - pageLineCount)
      drawImage(pageImages[9], 120, 305 + frameCounter % 2, 33, 5);
    drawRightButton(6);
  }
  
  boolean isSaveValid()
  {
    // A save counts as valid when the first byte of slot 1 is 1.
    return loadSlot(1)[0] == 1;
  }
  
  void drawDifficultyMenu(byte difficulty)
  {
    drawPageBackground(16703425);
    drawHeaderBar(200);
    
    String[] arrayOfString1 = { "普通难度", "超强难度" };
    
    String[] arrayOfString2 = wrapText(getDifficultyText(difficulty), 190);
    
    // The highlight sits at 225 + difficulty * 22, matching the 22-pixel line spacing of the
    // option list below. Two sprites anchored either side of x 120 frame the chosen line.
    drawImage(pageImages[26], 120, 225 + difficulty * 22, 24, 0);
    drawImage(pageImages[27], 120, 225 + difficulty * 22, 20, 0);
    
    drawTextLines(arrayOfString1, 120, 225, 17, 0, arrayOfString1.length);
    drawTextLines(arrayOfString2, 120, 40, 17, 0, arrayOfString2.length);
    
    drawLeftButton(5);
    drawRightButton(6);
  }
  
  String getDifficultyText(byte difficulty) {
    String[] arrayOfString = { "普通难度的敌人对您来说已经是小菜一碟了。赶快进入此难度继续和敌人爽快的战斗吧！", "超强难度敌人更加厉害，也有更大几率掉落稀有材料。赶快进入此难度用更高的技巧和敌人战斗吧！" };
    
    // difficulty must be 0 or 1.
    return arrayOfString[difficulty];
  }
  
  void drawHeaderBar(int paramInt)
  {
    graphics.setColor(13799758);
    // Three overlapping fills, 14, 12 and 1 pixels high, make a shaded bar starting at y paramInt.
    graphics.fillRect(13, paramInt, 214, 14);
    graphics.setColor(15316326);
    graphics.fillRect(13, paramInt, 214, 12);
    graphics.setColor(16773052);
    graphics.fillRect(13, paramInt + 1, 214, 1);
  }
  
  // Settings record: the values array followed by two trailing bytes
  void saveSettings()
  {
    // For example, 8 values give a 10-byte record with extraFirst at index 8 and extraSecond at
    // index 9. loadSettingsData reads the two extras back from the end.
    byte[] arrayOfByte = new byte[saveData.values.length + 2];
    for (int i = 0; i < saveData.values.length; i++)
    {
      arrayOfByte[i] = saveData.values[i];
    }
    
    arrayOfByte[(arrayOfByte.length - 2)] = saveData.extraFirst;
    arrayOfByte[(arrayOfByte.length - 1)] = saveData.extraSecond;
    
    // Settings always live in record 1 of the secondary store: added on first save and overwritten
    // afterwards.
    if (secondaryStore.getRecordCount() == 0) {
      secondaryStore.addRecord(arrayOfByte);
    }
    else {
      secondaryStore.setRecord(1, arrayOfByte);
    }
  }
  
  void loadSettingsData()
  {
    // Copies as many bytes as saveData.values holds, then takes the two extras from the record's
    // last two bytes.
    byte[] arrayOfByte = secondaryStore.getRecord(1);
    for (int i = 0; i < saveData.values.length; i++)
    {
      saveData.values[i] = arrayOfByte[i];
    }
    
    saveData.extraFirst = arrayOfByte[(arrayOfByte.length - 2)];
    saveData.extraSecond = arrayOfByte[(arrayOfByte.length - 1)];
  }
  
  public void openUrl(String paramString)
  {
    try
    {
      // The app exits only if the platform request returns normally. Any exception is swallowed
      // and the game keeps running.
      midlet.platformRequest(paramString);
      exitApp();
    } catch (Exception localException) {}
  }
  
  void drawBottomLabels(int paramInt)
  {
    graphics.setColor(paramInt);
    // Labels are anchored bottom-left and bottom-right at the bottom corners of the screen.
    graphics.drawString("背包", 2, 318, 36);
    graphics.drawString("系统", 238, 318, 40);
  }
}

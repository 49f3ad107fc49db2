/*
 * Runs the title sequence and main menu as a state machine held in the state field: render draws
 * the current state each tick, and handleInput moves between states on key presses. State 0 plays
 * a timed intro keyed on frame, which only that state advances. At frame 79, or on any key, it
 * starts the looping music and moves to the blinking prompt (1), then to the menu (2). From the
 * menu, confirm opens a dialog or submenu (3–8) that MainCanvas methods draw and scroll, back
 * returns to 2, and confirming a new game calls changeScreen(2).
 */
import javax.microedition.lcdui.Image;

public class MenuScreen implements GameData {

    // ==================== Fields ====================

    MainCanvas game;
    /**
     * Cut from /UI/m0.thumb in the constructor; the indices come from the bgFrames rows and are
     * used directly by render, drawScene and frameTable.
     */
    Image[] bgSprites;
    Image[] uiSprites;
    /**
     * Intro clock, counted only in state 0; it stops at 79, so drawScene in states 1 and 2 always
     * draws the final layout.
     */
    short frame;
    short tick;
    short state;
    byte maxSelection;
    /**
     * Index into uiSprites for the highlighted entry, kept in 0..maxSelection by the wrap in
     * handleInput; it also picks the action in the confirm switch.
     */
    byte selection;
    /**
     * Horizontal offset of the scrolling strips, stepping by 30 and reset to 0 on reaching 240, so
     * it cycles 0, 30, ..., 210.
     */
    int scrollX;
    /**
     * Two layouts for drawLayer; each row is {bgSprites index, last drawImage argument, x offset
     * from 240, y}. Layer 0 is drawn before frame 55 and layer 1 from then on.
     */
    short[][][] frameTable = {
        {
            { 13, 0, -90, -19 },
            { 12, 0, -140, 83 }
        },
        {
            { 15, 0, -102, 0 },
            { 14, 0, -103, 117 },
            { 13, 0, -193, 119 },
            { 12, 0, -244, 221 }
        }
    };
    boolean hasSave;
    /**
     * Choice in the state-8 dialog, preset to 1 on entry and flipped by up/down.
     */
    byte option;

    // ==================== Constructor ====================

    public MenuScreen(MainCanvas c) {
        game = c;
        // Each entry is a region of /UI/m0.thumb
        short[][] bgFrames = {
            { 0, 0, 335, 240, 151 },
            { 0, 240, 335, 240, 151 },
            { 0, 0, 0, 216, 159 },
            { 0, 0, 158, 214, 163 },
            { 0, 333, 205, 141, 89 },
            { 0, 333, 294, 97, 37 },
            { 0, 217, 219, 117, 116 },
            { 0, 437, 311, 23, 24 },
            { 0, 455, 294, 15, 16 },
            { 0, 437, 298, 8, 8 },
            { 0, 468, 325, 6, 6 },
            { 0, 468, 312, 5, 4 },
            { 0, 308, 117, 159, 88 },
            { 0, 217, 117, 90, 102 },
            { 0, 333, 4, 103, 101 },
            { 0, 217, 0, 102, 117 }
        };
        // Each row is handed unchanged to createSprite together with the one-image source array,
        // giving one sprite per row.
        bgSprites = new Image[bgFrames.length];
        Image[] srcArr = new Image[1];
        srcArr[0] = game.loadImage("/UI/m0.thumb");
        for (int k = 0; k < bgFrames.length; k++) {
            bgSprites[k] = game.createSprite(srcArr, bgFrames[k]);
        }

        // Menu entries 0-5, then the blinking prompt (6), from /UI/m1.thumb
        short[][] uiFrames = {
            { 0, 0, 0, 100, 25 },
            { 0, 0, 77, 100, 24 },
            { 0, 0, 51, 102, 26 },
            { 0, 0, 25, 102, 26 },
            { 0, 0, 126, 102, 25 },
            { 0, 0, 101, 102, 25 },
            { 0, 0, 151, 125, 30 }
        };
        uiSprites = new Image[uiFrames.length];
        // Overwriting srcArr's only slot comes after the loop above, so all bgSprites entries are
        // cut from the first sheet.
        srcArr[0] = game.loadImage("/UI/m1.thumb");
        for (int k = 0; k < uiFrames.length; k++) {
            uiSprites[k] = game.createSprite(srcArr, uiFrames[k]);
        }

        state = 0;
        // Seven sprites minus the prompt at index 6 gives 5 as the last selectable index, so
        // entries 0 to 5 cycle.
        maxSelection = (byte)(uiSprites.length - 2);
        // With no records the cursor starts on entry 1, which leads to the state-3 dialog, and
        // hasSave is false; otherwise selection keeps its default 0 and hasSave comes from
        // isSaveValid.
        if (game.primaryStore.getRecordCount() == 0) {
            selection = 1;
            hasSave = false;
        } else {
            hasSave = game.isSaveValid();
        }
    }

    // ==================== Rendering ====================

    void render() {
        switch (state) {
            case 0:
                // Intro animation state
                scrollX += 30;
                // Wrapping at 240, with two copies drawn at -scrollX and 240 - scrollX, keeps the
                // 240-wide screen covered: at scrollX 90 they sit at -90 and 150.
                scrollX = (scrollX >= 240) ? 0 : scrollX;
                // Early scrolling background layer
                if (frame < 20) {
                    game.drawImage(bgSprites[0], -scrollX, 85, 20, 0);
                    game.drawImage(bgSprites[0], 240 - scrollX, 85, 20, 0);
                    if (frame > 2) {
                        // Clipping to the band y 85..234 keeps the figure inside the strip; the
                        // reset below restores the full 240x320 screen for later drawing.
                        game.graphics.setClip(0, 85, 240, 150);
                        if (frame < 4) {
                            // Only frame 3 uses x -180, and frames 4–19 use -80. The y term bobs
                            // by 4 pixels every two frames: frame 3 gives 81 + 1*4 = 85, and
                            // frames 4 and 5 give 81.
                            game.drawImage(bgSprites[2], -180, 81 + ((frame / 2) % 2) * 4, 20, 0);
                        } else {
                            game.drawImage(bgSprites[2], -80, 81 + ((frame / 2) % 2) * 4, 20, 0);
                        }
                        game.graphics.setClip(0, 0, 240, 320);
                    }

                // Second scrolling background layer
                } else if (frame < 40) {
                    game.drawImage(bgSprites[1], -scrollX, 85, 20, 0);
                    game.drawImage(bgSprites[1], 240 - scrollX, 85, 20, 0);
                    if (frame > 22) {
                        game.graphics.setClip(0, 85, 240, 150);
                        if (frame < 24) {
                            // Only frame 23 uses x 420, and frames 24–39 use 320; anchor 24
                            // matches MIDP TOP|RIGHT, so the figure's right edge sits at that x.
                            game.drawImage(bgSprites[3], 420, 81 + ((frame / 2) % 2) * 4, 24, 0);
                        } else {
                            game.drawImage(bgSprites[3], 320, 81 + ((frame / 2) % 2) * 4, 24, 0);
                        }
                        game.graphics.setClip(0, 0, 240, 320);
                    }

                // Figures sliding out over the scrolling layers
                } else if (frame < 45) {
                    if (frame < 44) {
                        game.drawImage(bgSprites[0], -scrollX, 85, 20, 0);
                        game.drawImage(bgSprites[0], 240 - scrollX, 85, 20, 0);
                        if (frame < 43) {
                            game.graphics.setClip(0, 85, 240, 150);
                            // Frames 40, 41 and 42 put the figure at x -80, 20 and 120; frame 43
                            // shows only the strip, and frame 44 draws nothing in this branch.
                            game.drawImage(bgSprites[2], -80 + (frame - 40) * 100, 81, 20, 0);
                            game.graphics.setClip(0, 0, 240, 320);
                        }
                    }
                } else if (frame < 50) {
                    if (frame < 49) {
                        game.drawImage(bgSprites[1], -scrollX, 85, 20, 0);
                        game.drawImage(bgSprites[1], 240 - scrollX, 85, 20, 0);
                        if (frame < 48) {
                            game.graphics.setClip(0, 85, 240, 150);
                            // Mirrors the previous slide with the right-anchored figure: x 320,
                            // 220 and 120 for frames 45 to 47.
                            game.drawImage(bgSprites[3], 320 - (frame - 45) * 100, 81, 24, 0);
                            game.graphics.setClip(0, 0, 240, 320);
                        }
                    }

                // Two characters fly in from opposite sides, white flash
                } else if (frame < 53) {
                    if (frame < 52) {
                        // Anchor 24 and then anchor 20, both at x 120, put the right edge of one
                        // strip and the left edge of the other at the screen centre.
                        game.drawImage(bgSprites[0], 120, 85, 24, 0);
                        game.drawImage(bgSprites[1], 120, 85, 20, 0);
                        game.graphics.setClip(0, 85, 240, 150);
                        // Frames 50 and 51 move the figures 100 pixels per frame toward each
                        // other: -180 then -80 on the left, 420 then 320 on the right.
                        game.drawImage(bgSprites[2], -180 + (frame - 50) * 100, 81, 20, 0);
                        game.drawImage(bgSprites[3], 420 - (frame - 50) * 100, 81, 24, 0);
                        game.graphics.setClip(0, 0, 240, 320);
                    } else {
                        // Full white screen flash
                        game.graphics.setColor(0xffffff);
                        game.graphics.fillRect(0, 0, 240, 320);
                    }

                // Main menu layout with title text and UI elements
                } else {
                    // Frames 53 to 78 build the menu layout through the frame-based steps in
                    // drawScene.
                    drawScene();
                }

                // Advance animation frame
                frame++;
                // Checked after the increment, so the last intro frame drawn is 78; frame then
                // stays at 79 because no other state advances it.
                if (frame == 79) {
                    state = 1;
                    game.midiPlayer.playLoop();
                }
                break;
            case 1:
                // Blinking prompt until a key is pressed
                drawScene();
                // frameCounter / 5 changes parity every 5 ticks, so the prompt shows for 5 ticks
                // and hides for 5.
                if (((MainCanvas.frameCounter / 5) % 2) == 0) {
                    game.drawImage(uiSprites[6], 120, 250, 3, 0);
                }
                break;
            case 2:
                // Main menu with selection highlight
                drawScene();
                game.drawImage(uiSprites[selection], 120, 250, 3, 0);
                // The two pageImages[9] markers flank the entry and each moves one pixel outward
                // on odd frameCounter values.
                game.drawImage(game.pageImages[9], 65 - MainCanvas.frameCounter % 2, 250, 10, 2);
                game.drawImage(game.pageImages[9], 175 + MainCanvas.frameCounter % 2, 250, 6, 0);
                break;
            case 3:
                // "Start new game" confirmation dialog
                String[] confirmMsg = game.wrapText("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5c06\u4f1a\u6e05\u9664\u65e7\u5b58\u6863\uff0c\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\u5417\uff1f", 200);
                game.drawMenuPage(confirmMsg);
                break;
            case 4:
                // Settings submenu
                game.drawSettingsMenu();
                break;
            case 5:
                // Description submenu
                game.drawDescription();
                break;
            case 6:
                // Support/info submenu
                game.drawSupportInfo();
                break;
            case 7:
                // Exit confirmation dialog
                String[] exitMsg = game.wrapText("\u8bf7\u968f\u65f6\u5173\u6ce8\u6c34\u6d52\u65e0\u53cc\u7cfb\u5217\uff0c\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u5c06\u5728\u300a\u6c34\u6d52\u65e0\u53cc\u82cd\u9f99\u300b\u7ee7\u7eed\u5448\u73b0\u3002|\u73b0\u5728\u662f\u5426\u9000\u51fa\uff1f", 200);
                game.drawMenuPage(exitMsg);
                break;
            case 8:
                // Two-choice dialog shown before starting from a save
                game.drawDifficultyMenu(option);
                break;
        }
    }

    // ==================== Input Handling ====================

    void handleInput() {
        // State 0 (intro) -> skip to state 1 on any key
        if (state == 0 && KeyInput.justPressed != 0) {
            // Setting frame to 79 and starting the music matches the natural end of the intro, so
            // drawScene shows the finished layout; the return keeps this key from reaching the
            // menu logic below.
            frame = 79;
            state = 1;
            game.midiPlayer.playLoop();
            return;
        }

        // State 1 (press any key) -> state 2 (main menu)
        if (state == 1 && KeyInput.justPressed != 0) {
            // Returning here stops the same press from also confirming the entry under the cursor
            // in state 2.
            state = 2;
            return;
        }

        // Confirm keys
        if (KeyInput.isPressed(0x40020 | 0x10000)) {
            switch (state) {
                case 2:
                    switch (selection) {
                        case 0:
                            // With a valid save, starting goes through the state-8 choice first;
                            // without one it changes screen at once.
                            if (hasSave) {
                                state = 8;
                                option = 1;
                            } else {
                                game.changeScreen((byte)2);
                            }
                            break;
                        case 1:
                            state = 3;
                            break;
                        case 2:
                            state = 4;
                            break;
                        case 3:
                            state = 5;
                            // Description pages are loaded on entry and released by
                            // clearDescription when backing out of state 5 or 6.
                            game.loadDescriptionPages();
                            break;
                        case 4:
                            state = 6;
                            game.initSupportInfo();
                            break;
                        case 5:
                            state = 7;
                            break;
                    }
                    break;
                case 3:
                    game.changeScreen((byte)2);
                    break;
                case 7:
                    // Confirm in the exit dialog calls stopThread; states 4, 5 and 6 have no
                    // confirm case.
                    game.stopThread();
                    break;
                case 8:
                    // hardMode is true only when option 1 is still selected on confirm.
                    game.hardMode = (option == 1);
                    game.changeScreen((byte)2);
                    break;
            }

        // Left/Right navigation
        } else if (KeyInput.isPressed(0x4010 | 0x8040)) {
            // State 6 has no left/right case; it scrolls only on up/down below.
            switch (state) {
                case 2:
                    // 16400 and 32832 are 0x4010 and 0x8040 in decimal. The first moves left and
                    // the second moves right.
                    if (KeyInput.isPressed(16400)) {
                        // The cursor wraps: left from 0 goes to maxSelection (5), and right from 5
                        // goes to 0.
                        selection = (--selection < 0) ? maxSelection : selection;
                    } else if (KeyInput.isPressed(32832)) {
                        // Example: at 5, right gives 6, which exceeds 5 and becomes 0.
                        selection = (++selection > maxSelection) ? 0 : selection;
                    }
                    break;
                case 4:
                    game.adjustVolume();
                    break;
                case 5:
                    game.scrollDescription();
                    break;
            }

        // Up/Down navigation
        } else if (KeyInput.isPressed(0x1004 | 0x2100)) {
            if (state == 5) {
                game.scrollDescription();
            } else if (state == 6) {
                game.scrollDescription();
            } else if (state == 8) {
                // Up and down both just toggle option between 0 and 1.
                option = (option == 0) ? (byte)1 : (byte)0;
            }

        // Back keys
        } else if (KeyInput.isPressed(131072)) {
            // States 3 to 8 all return to the menu; states 0 to 2 have no case here.
            switch (state) {
                case 3:
                    state = 2;
                    break;
                case 4:
                    state = 2;
                    break;
                case 5:
                case 6:
                    state = 2;
                    game.clearDescription();
                    break;
                case 7:
                case 8:
                    state = 2;
                    break;
            }
        }
    }

    // ==================== Helpers ====================

    void drawScene() {
        // Background fill, corner decorations and banner layer
        game.graphics.setColor(0xfbf7e5);
        game.graphics.fillRect(0, 0, 240, 320);
        game.drawImage(bgSprites[6], 0, 0, 20, 3);
        game.drawImage(bgSprites[6], 240, 320, 40, 0);
        // The banner layout switches from layer 0 to layer 1 at frame 55.
        if (frame < 55) {
            drawLayer((byte) 0);
        } else {
            drawLayer((byte) 1);
        }

        // Animate icon appearances
        if (frame > 59) {
            if (frame < 66) {
                // The sprite index drops by one every two frames: frames 60–65 give 9, 9, 8, 8, 7,
                // 7, and sprite 7 is then kept.
                game.drawImage(bgSprites[9 - (frame - 60) / 2], 35, 79, 3, 0);
            } else {
                game.drawImage(bgSprites[7], 35, 79, 3, 0);
            }
        }
        if (frame > 61) {
            if (frame < 68) {
                // Same countdown starting from 11: frames 62–67 give 11, 11, 10, 10, 9, 9 and
                // settle on 9. The third icon below does the same over frames 69–73 and also ends
                // on 9.
                game.drawImage(bgSprites[11 - (frame - 62) / 2], 25, 96, 3, 0);
            } else {
                game.drawImage(bgSprites[9], 25, 96, 3, 0);
            }
        }
        if (frame > 68) {
            if (frame < 74) {
                game.drawImage(bgSprites[11 - (frame - 69) / 2], 65, 141, 3, 0);
            } else {
                game.drawImage(bgSprites[9], 65, 141, 3, 0);
            }
        }
        if (frame > 73) {
            if (frame < 79) {
                // Frames 74–78 give 9, 9, 8, 8, 7, and frame 79 onward shows 7.
                game.drawImage(bgSprites[9 - (frame - 74) / 2], 79, 138, 3, 0);
            } else {
                game.drawImage(bgSprites[7], 79, 138, 3, 0);
            }
        }

        // Slide images 4 and 5 into place
        if (frame > 54) {
            if (frame < 58) {
                // Steps of 40 give x -50, -10 and 30 for frames 55–57, and the sprite then rests
                // at 30.
                game.drawImage(bgSprites[4], -50 + (frame - 55) * 40, 53, 20, 0);
            } else {
                game.drawImage(bgSprites[4], 30, 53, 20, 0);
            }
        }
        if (frame > 56) {
            if (frame < 60) {
                // Steps of 58 give x 210, 152 and 94 for frames 57–59, and the sprite then rests
                // at 95.
                game.drawImage(bgSprites[5], 210 - (frame - 57) * 58, 124, 20, 0);
            } else {
                game.drawImage(bgSprites[5], 95, 124, 20, 0);
            }
        }
    }

    /**
     * x is 240 plus the offset: row {13, 0, -90, -19} draws bgSprites[13] at (150, -19) with
     * anchor 20 and 0 as the last argument.
     */
    void drawLayer(byte layer) {
        for (int i = 0; i < frameTable[layer].length; i++) {
            game.drawImage(bgSprites[frameTable[layer][i][0]],
                240 + frameTable[layer][i][2],
                frameTable[layer][i][3],
                20,
                frameTable[layer][i][1]);
        }
    }
}

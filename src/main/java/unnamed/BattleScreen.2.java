package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    public static int textColor = 4792320;
    public static int boxWidth = 0;
    public static int boxHeight = 0;
    public static GameScreen renderer = GameLoop.canvas;
    private static Graphics canvas = BattleScreen.renderer.getGraphics();
    public static boolean pendingRefresh = false;
    /**
     * Shift binds looser than addition, so this is (screenHeight + 8) * 2; a screenHeight of 16
     * gives 48.
     */
    public static int panelWidth = GameScreen.screenHeight + 8 << 1;
    public static byte defaultStyle = 1;
    public static final short[][] layoutSet1 = {{0, 0, 13, 9}, {0, 9, 13, 13}, {0, 22, 13, 9}, {0, 31, 13, 10}, {0, 43, 13, 9}, {0, 51, 13, 10}, {0, 63, 13, 6}};
    public static final short[][] layoutSet2 = {{0, 68, 13, 13}, {0, 81, 13, 10}, {0, 92, 13, 8}, {0, 100, 13, 9}};
    public static final short[][] layoutSet3 = {{0, 110, 13, 13}, {0, 122, 13, 8}};
    public static final short[][] bgRects = {{0, 129, 13, 10}, {0, 141, 13, 11}, {0, 151, 13, 8}, {0, 162, 13, 9}, {0, 172, 13, 9}, {0, 182, 13, 8}, {0, 192, 13, 8}};

    /** Slides up to two actors across their bands: in from one side, a pause, then out on the far side. */
    public static void animateDualWheel(int frame1, int base1, int force, int index1, int angle1,
                                         int decel1, boolean interrupt, int delay1, int frames1, int startAngle1,
                                         int frame2, int base2, int force2, int index2, int angle2,
                                         int decel2, boolean showCompetitor, int delay2, int frames2, int startAngle2) {
        // A negative frame index means there is no first actor; its band is then never cleared and
        // it counts as already finished.
        AnimationSet actor1 = (frame1 >= 0) ? GameLoop.playScreen.actors[frame1] : null;
        int toX1;
        int fromX1;
        if (actor1 != null) {
            actor1.setAction(decel1, true);
            actor1.looping = interrupt;
            // The first band spans base1 + 108 to base1 + 180, so the actor stands force pixels
            // below that band's bottom edge.
            actor1.y = base1 + 180 + force;
            // Index 0 enters from the left, starting with its right edge at x 0; any other index
            // enters from the right, starting with its left edge at 360.
            if (index1 == 0) {
                fromX1 = 0 - actor1.rightEdge();
            } else {
                fromX1 = 360 - actor1.leftEdge();
            }
            toX1 = angle1 + 180;
            // Clamp the resting x so the sprite stays on screen: with rightEdge 40 and angle1 170,
            // toX1 is 350, and 40 + 350 = 390 overshoots by 30, giving 320.
            if (angle1 > 0) {
                if (actor1.rightEdge() + toX1 > 360) {
                    toX1 -= (actor1.rightEdge() + toX1) - 360;
                }
            } else if (actor1.rightEdge() + toX1 < 0) {
                toX1 -= actor1.rightEdge() + toX1;
            }
        } else {
            toX1 = 0;
            fromX1 = 0;
        }
        AnimationSet actor2 = (frame2 >= 0) ? GameLoop.playScreen.actors[frame2] : null;
        int toX2;
        int fromX2;
        if (actor2 != null) {
            actor2.setAction(decel2, true);
            actor2.looping = showCompetitor;
            // The second band lies directly below the first, from base2 + 180 to base2 + 252.
            actor2.y = base2 + 180 + 72 + force2;
            if (index2 == 0) {
                fromX2 = 0 - actor2.rightEdge();
            } else {
                fromX2 = 360 - actor2.leftEdge();
            }
            toX2 = angle2 + 180;
            if (angle2 > 0) {
                if (actor2.rightEdge() + toX2 > 360) {
                    toX2 -= (actor2.rightEdge() + toX2) - 360;
                }
            } else if (actor2.rightEdge() + toX2 < 0) {
                toX2 -= actor2.rightEdge() + toX2;
            }
        } else {
            toX2 = 0;
            fromX2 = 0;
        }
        int i = 0;
        boolean hp1End;
        boolean hp2End;
        do {
            // A missing second actor leaves this true, so the loop waits on the first actor alone.
            hp2End = true;
            if (actor1 != null) {
                // x 10000 is far outside the 360-wide screen; an actor stays there for any frame
                // in which no phase below gives it a position.
                actor1.x = 10000;
            }
            if (actor2 != null) {
                actor2.x = 10000;
            }
            BattleUi.drawHud(canvas);
            if (actor1 != null) {
                hp1End = false;
                renderer.drawRect(canvas, 0, base1 + 180 - 72, 360, 72, 0x000000, true);
                // Three phases per actor: before delay1 it is hidden, then it slides in over
                // frames1 frames, holds for startAngle1 frames, and finally slides out.
                if ((i >= delay1 && i < delay1 + frames1)) {
                    actor1.x = (toX1 - fromX1) * (i - delay1) / frames1 + fromX1;
                    actor1.paint(canvas);
                } else if ((i >= delay1 + frames1) && i < delay1 + frames1 + startAngle1) {
                    actor1.x = toX1;
                    actor1.paint(canvas);
                } else if (i >= delay1 + frames1 + startAngle1) {
                    // The exit moves at the entry's per-frame step, but the division comes first,
                    // so the step is truncated; a 100 px slide over 30 frames moves 3 px per frame
                    // on the way out.
                    actor1.x = (toX1 - fromX1) / frames1 * (i - (delay1 + frames1 + startAngle1)) + toX1;
                    actor1.paint(canvas);
                    // The actor keeps moving the way it entered, so index 0 finishes once its left
                    // edge passes 360 and index 1 once its right edge goes below 0.
                    if (index1 == 0 && actor1.x + actor1.leftEdge() > 360) {
                        hp1End = true;
                    } else if (index1 == 1 && actor1.x + actor1.rightEdge() < 0) {
                        hp1End = true;
                    }
                }
            } else {
                hp1End = true;
            }

            if (actor2 != null) {
                hp2End = false;
                renderer.drawRect(canvas, 0, base2 + 180, 360, 72, 0x000000, true);
                if ((i >= delay2 && i < delay2 + frames2)) {
                    actor2.x = (toX2 - fromX2) * (i - delay2) / frames2 + fromX2;
                    actor2.paint(canvas);
                } else if ((i >= delay2 + frames2) && i < delay2 + frames2 + startAngle2) {
                    actor2.x = toX2;
                    actor2.paint(canvas);
                } else if (i >= delay2 + frames2 + startAngle2) {
                    actor2.x = (toX2 - fromX2) / frames2 * (i - (delay2 + frames2 + startAngle2)) + toX2;
                    actor2.paint(canvas);
                    if (index2 == 0 && actor2.x + actor2.leftEdge() > 360) {
                        hp2End = true;
                    } else if (index2 == 1 && actor2.x + actor2.rightEdge() < 0) {
                        hp2End = true;
                    }
                }
            }

            presentFrame();
            i++;
        } while (!hp1End || !hp2End);
        // Both actors are parked off screen again, so they do not stay drawn at their last
        // position.
        if (actor1 != null) {
            actor1.x = 10000;
        }
        if (actor2 != null) {
            actor2.x = 10000;
        }
    }

    public static void showCgScene(int registerValue, String text, int flashMode) {
        // The shared canvas is captured once when the class loads; only this method fetches it
        // again.
        canvas = GameLoop.canvas.getGraphics();
        Image cgImage = GameUtils.loadImageSet2("/cg_" + registerValue + ".png");
        int panelCenterY = 113;
        int panelHalfHeight = 134;
        if (text.equals("\u8299\u84c9\u4e0d\u53ca\u7f8e\u4eba\u5986|\u7389\u9aa8\u51b0\u808c\u6697\u751f\u9999|\u738b\u5af1\u81ea\u53f9\u897f\u5b50\u6127|\u98ce\u91c7\u8885\u5a1c\u4e16\u65e0\u53cc")) {

        }
        String[] lines = GameUtils.wrapSplit(text, '|', 300);
        // At least 134 pixels are scrolled, even for one short line, and each step moves 2 pixels,
        // so 200 pixels of text take 100 steps.
        int scrollableHeight = Math.max(panelHalfHeight, lines.length * GameScreen.screenHeight);
        int totalScrollSteps = scrollableHeight / 2;

        // The clamp below lifts this to 0 after the first frame, so only that first frame draws
        // the text 20 pixels lower.
        int scrollOffset = -10;
        clearCaches();

        if (flashMode > 0) {
            short[][] layoutSet;
            // Flash modes 1 to 3 pick their own layout set; any other positive mode uses bgRects.
            switch (flashMode) {
                case 1:
                    layoutSet = layoutSet1;
                    break;
                case 2:
                    layoutSet = layoutSet2;
                    break;
                case 3:
                    layoutSet = layoutSet3;
                    break;
                default:
                    layoutSet = bgRects;
                    break;
            }
            setGrid(layoutSet);
            drawBackground();
            // This local hides the static panelWidth and is always 200.
            int panelWidth = Math.min(200, 360);
            int panelTopLeftX = BattleUi.CENTER_X - panelWidth / 2;
            int panelHeight = cgImage.getHeight() + 20;
            // The panel is centred on panelCenterY and is 20 pixels taller than the CG image.
            init((short) (panelTopLeftX), (short) (panelCenterY - panelHeight / 2), (short) panelWidth, (short) panelHeight, (short) 10, defaultStyle);
        }

        boolean dialogActive = true;
        while (dialogActive) {
            GameScreen.updateKeys();
            if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) {
                // The first confirm or cancel jumps straight to the end of the scroll; only a
                // press made once scrolling is finished closes the scene.
                if (scrollOffset < totalScrollSteps) {
                    scrollOffset = totalScrollSteps;
                } else {
                    dialogActive = false;
                }
            }
            GameScreen.releaseKeys();
            canvas.setColor(0);
            canvas.fillRect(0, 0, 360, 360);
            renderer.drawImage(cgImage, GameScreen.combineFlags(false, false), BattleUi.CENTER_X, panelCenterY, GameScreen.spacing);
            drawLines(canvas, scrollOffset, lines, 30, 226, 300, 134, 0xFEA725);
            if (flashMode > 0) {
                updateParticles(canvas);
            }
            if (scrollOffset >= totalScrollSteps) {
                drawContinueLabel(canvas);
            }
            presentFrame();
            scrollOffset = GameUtils.clampRange(scrollOffset + 1, 0, totalScrollSteps);
        }

        if (flashMode > 0) {
            clearCaches();
        }
        // Bits 0x10 and 0x20 of effectMask each redraw their backdrop after the scene, and when
        // both are set both are drawn, the second one last.
        if ((GameLoop.playScreen.effectMask & 0x10) != 0) {
            setGrid(layoutSet1);
            drawBackground();
        }
        if ((GameLoop.playScreen.effectMask & 0x20) != 0) {
            setGrid(layoutSet2);
            drawBackground();
        }
    }

    /** Show a message/dialog with optional CG */
    public static void showMessage(int registerValue, String text, int flashMode, int sceneMode) {
        // Scene mode 0 shows the full CG scene; every other value uses the text box.
        if (sceneMode == 0) {
            showCgScene(registerValue, text, flashMode);
        } else {
            showTextBox(registerValue, text, flashMode);
        }
    }

    /** Types text cell by cell over a dimmed screen, horizontally or (vertical == 1) in right-to-left columns. */
    public static void showTypedText(EventScript script, Graphics graphics, String text, int originX, int vertical,
                                     int originY, int flags, int maxWidth, int maxHeight, int cellWidth, int cellHeight) {
        if (text != null) {
            // boxWidth and boxHeight are shared statics, used here as the space left on the
            // current line and page and reset at every break.
            BattleScreen.boxWidth = maxWidth;
            boxHeight = maxHeight;
            String[] lines = GameUtils.wrapSplit(text, '|', BattleScreen.boxWidth);
            int longest = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > lines[longest].length()) {
                    longest = i;
                }
            }
            if (vertical == 0) {
                // Shrink the box to the text's own extent: 10 cells of 20 pixels against a 300
                // maximum leaves 200, so the block is centred on 200.
                int textWidth = lines[longest].length() * cellWidth;
                BattleScreen.boxWidth = Math.min(BattleScreen.boxWidth, textWidth);
                int textHeight = lines.length * cellHeight;
                boxHeight = Math.min(boxHeight, textHeight);
            } else {
                int textHeight = lines[longest].length() * cellHeight;
                boxHeight = Math.min(boxHeight, textHeight);
                int textWidth = lines.length * cellWidth;
                BattleScreen.boxWidth = Math.min(BattleScreen.boxWidth, textWidth);
            }
            int left = (GameLoop.playScreen.viewWidth - BattleScreen.boxWidth) / 2;
            int top = (GameLoop.playScreen.viewHeight - boxHeight) / 2;
            int penX;
            if (vertical == 1) {
                // Vertical text starts in the rightmost column of the full maxWidth, not of the
                // shrunken box.
                penX = left + maxWidth - cellWidth;
            } else {
                penX = left;
            }
            int[] fillFade = fadeColors(5, 0, 16777215);
            int[] outlineFade = fadeColors(5, 0, 10577213);
            BattleUi.fillAlphaRect(graphics, 0, 0, 360, 360, -872415232);
            int penY = top;
            boolean skipAnimation = false;
            for (int i = 0; i < text.length(); i++) {
                int span = textSpan(text, vertical, cellWidth, cellHeight, i);
                // A nonzero span consumes span characters in total, counting the loop's own
                // increment, and draws nothing; a span of 3 skips i, i + 1 and i + 2.
                if (span != 0) {
                    span--;
                    i += span;
                } else {
                    // Horizontal mode wraps to a new line when less than a cell of width is left,
                    // and waits for a key and starts a new page when less than a cell of height is
                    // left.
                    if (vertical == 0) {
                        if (BattleScreen.boxWidth < cellWidth) {
                            boxHeight -= cellHeight;
                            BattleScreen.boxWidth = maxWidth;
                            penY += cellHeight;
                            penX = left;
                        }
                        if (boxHeight < cellHeight) {
                            renderer.flush();
                            GameLoop.waitForKey();
                            GameLoop.playScreen.redraw();
                            boxHeight = maxHeight;
                            BattleScreen.boxWidth = maxWidth;
                            skipAnimation = false;
                            penY = top;
                            penX = left;
                        }
                    } else {
                        // Vertical mode moves one column to the left when the column is full and
                        // pages once the columns run out.
                        if (boxHeight < cellHeight) {
                            BattleScreen.boxWidth -= cellWidth;
                            boxHeight = maxHeight;
                            penX -= cellWidth;
                            penY = top;
                        }
                        if (BattleScreen.boxWidth < cellWidth) {
                            skipAnimation = false;
                            renderer.flush();
                            GameLoop.waitForKey();
                            GameLoop.playScreen.redraw();
                            BattleUi.fillAlphaRect(graphics, 0, 0, 360, 360, -872415232);
                            boxHeight = maxHeight;
                            BattleScreen.boxWidth = maxWidth;
                            penY = top;
                            penX = left + maxWidth - cellWidth;
                        }
                    }
                    // Each character fades in over five steps; a confirm press skips the fade for
                    // the rest of the page, and every page break brings the fade back.
                    if (!skipAnimation) {
                        for (int k = 0; k < fillFade.length; k++) {
                            drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, outlineFade[k], fillFade[k], 0);
                            GameScreen.updateKeys();
                            if (GameScreen.isActionTriggered()) {
                                skipAnimation = true;
                                break;
                            }
                            GameScreen.releaseKeys();
                            renderer.flush();
                        }
                        drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, 0xA1653D, 0xFFFFFF, 0);
                        presentFrame();
                    } else {
                        drawOutlinedText(graphics, text.substring(i, i + 1), penX, penY, 0xA1653D, 0xFFFFFF, 0);
                    }
                    if (vertical == 0) {
                        penX += cellWidth;
                        BattleScreen.boxWidth -= cellWidth;
                    } else {
                        boxHeight -= cellHeight;
                        penY += cellHeight;
                    }
                }
            }
            drawContinueLabel(graphics);
            renderer.flush();
            GameLoop.waitForKey();
        }
    }

    /** Modes 0 and 1 draw two tiled bands with both actors; modes 2 and 3 fill the screen white or red. */
    private static void drawVersusBackdrop(Graphics graphics, int mode, AnimationSet first, AnimationSet second) {
        if (mode != 0 && mode != 1) {
            if (mode == 2 || mode == 3) {
                int color = mode == 2 ? 0xFFFFFF : 0xAD0000;
                renderer.drawRect(graphics, 0, 0, 360, 360, color, true);
            }
        } else {
            renderer.drawRect(graphics, 0, 0, 360, 360, 0, true);
            Image band = GameUtils.loadImageSet2("/u_36.png");
            int height = band.getHeight();
            int tileWidth = band.getWidth() >> 1;
            int topBandY = (360 - (height << 1)) / 3;
            int bottomBandY = (topBandY << 1) + height;
            for (int x = 0; x < 360; x += tileWidth) {
                renderer.drawRegion(band, 0, 0, tileWidth, height, GameScreen.combineFlags(false, false), x, topBandY, GameScreen.anchorCenter);
                renderer.drawRegion(band, tileWidth, 0, tileWidth, height, GameScreen.combineFlags(false, false), x, bottomBandY, GameScreen.anchorCenter);
            }
            if (mode == 0) {
                first.x = 340;
                second.x = 15;
            } else {
                first.x = 185;
                second.x = 175;
            }
            first.y = topBandY + 48;
            second.y = bottomBandY + 60;
            first.draw(graphics, 0, 0);
            second.draw(graphics, 0, 0);
        }
    }

    /** Draws the lines scrolled upward inside the clipped box. */
    private static void drawLines(Graphics graphics, int scroll, String[] lines, int x, int y, int width, int height, int color) {
        int lineHeight = GameScreen.screenHeight;
        if (lines != null) {
            // At scroll 0 the first line sits on the box's bottom edge, and every step raises all
            // lines by 2 pixels; the clip hides anything outside the box.
            int startY = y + height - scroll * 2;
            GameScreen.saveClip(graphics, x, y, width, height);
            for (int i = 0; i < lines.length; i++) {
                renderer.drawStringColor(graphics, lines[i], BattleUi.CENTER_X, startY + i * lineHeight, GameScreen.anchorTop, color);
            }
            GameScreen.restoreClip(graphics);
        }
    }

    public static void showDialog(Graphics graphics, String text, int autoHideMs, int position) {
        // Null or empty text returns before any drawing and before any key state is touched.
        if (text == null || text.length() == 0) {
            return;
        }
        int lineWidth = BattleUi.WIDTH - 1;
        String[] lines = GameUtils.wrapText(text, '|', lineWidth - 30, true);
        int lineHeight = GameScreen.screenHeight * lines.length + 8;
        // This is (360 - lineWidth) / 2, because subtraction binds tighter than the shift.
        int dialogX = 360 - lineWidth >> 1;
        int dialogY = (360 - lineHeight) * 2 / 5;

        // Passes 2 and 3 draw the frame at half and then three-quarter size, so it appears to grow
        // before the full box is drawn.
        for (int i = 2; i < 4; i++) {
            BattleUi.drawBorderedGradient(graphics, (360 - lineWidth / 4 * i) / 2, (360 - lineHeight / 4 * i) * 2 / 5, lineWidth / 4 * i, lineHeight / 4 * i);
            textColor = GameLoop.palette[0];
            graphics.setColor(textColor);
            presentFrame();
        }

        BattleUi.drawBorderedGradient(graphics, dialogX, dialogY, lineWidth, lineHeight);
        for (int i = 0; i < lines.length; i++) {
            textColor = GameLoop.palette[0];
            int x = (360 - stringWidth(lines[i])) / 2;

            for (int j = 0; j < lines[i].length(); j++) {
                int step = textSpan(lines[i], 0, 0, 0, j);
                // A span of 2 drops this character and the next one, and a span of 3 drops only
                // this one; every other value is drawn.
                if (step == 2) {
                    j++;
                    continue;
                }
                if (step == 3) {
                    continue;
                }

                renderer.drawStringColor(graphics, "" + lines[i].charAt(j), x, dialogY + 4 + GameScreen.screenHeight / 2 + GameScreen.screenHeight * i, GameScreen.anchorSmall, textColor);
                x += GameScreen.overlayImage.charWidth(lines[i].charAt(j));
            }
        }

        renderer.flush();
        int waitFrames = 0;
        GameScreen.releaseKeys();
        GameScreen.resetKeys();

        // Keys are ignored during the first frames of a timed dialog.
        for (; waitFrames < autoHideMs || autoHideMs < 0; waitFrames++) {
            if (autoHideMs <= 0 || waitFrames > 8) {
                GameScreen.updateKeys();
                if (GameScreen.isAnyKeyPressed() || GameScreen.wasTouched()) {
                    break;
                }

                GameScreen.releaseKeys();
            }
            GameLoop.limitFrameRate();
        }

        renderer.restoreSoftKeyArea();
        // pendingRefresh is used once: the next dialog to close starts the cooldown and clears it.
        if (pendingRefresh) {
            GameScreen.startKeyCooldown();
            pendingRefresh = false;
        }
        GameScreen.resetKeys();
    }

    /** Draws the text in columns of three characters above the sprite. */
    private static void drawVerticalText(Graphics graphics, AnimationSet sprite, String text) {
        // Text is cut into rows of three characters stacked 14 pixels apart, so 7 characters give
        // "abc", "def" and "g".
        int lineCount = GameUtils.ceilDiv(text.length(), 3);
        String[] linesText = new String[lineCount];

        for (int i = 0; i < lineCount; i++) {
            int startIndex = i * 3;
            int endIndex = Math.min(startIndex + 3, text.length());
            linesText[i] = text.substring(startIndex, endIndex);
        }

        int panelLeftX = sprite.x;
        if (!sprite.flipped) {
            panelLeftX -= 37;
        }

        int textLineY = sprite.y - 42;

        int[] lineColors = { 0x3C210F };

        for (int i = 0; i < lineCount; i++) {
            renderer.drawStringImage(graphics, 1, linesText[i], panelLeftX, textLineY, GameScreen.anchorCenter, lineColors);
            textLineY += 14;
        }
    }

    public static void slideInPanel(Graphics graphics, Combatant sprite, String a) {
        int left = sprite.bodySprite.x;
        // A Hero anchors the panel at its body's left edge; any other combatant anchors at the
        // right edge and has the panel flipped.
        if (sprite instanceof Hero) {
            left += sprite.bodySprite.leftEdge();
        } else {
            left += sprite.bodySprite.rightEdge();
            sprite.pendingSprite.flipped = true;
        }

        int top = sprite.bodySprite.y + sprite.bodySprite.topOffset();
        sprite.pendingSprite.setAction(0, true);
        sprite.pendingSprite.x = left;
        sprite.pendingSprite.y = top;

        for (int i = 0; i <= sprite.pendingSprite.lastFrame(); i++) {
            drawMainFrame(GameLoop.screenGraphics);
            sprite.pendingSprite.draw(GameLoop.screenGraphics);

            if (sprite.pendingSprite.frame < sprite.pendingSprite.lastFrame()) {
                sprite.pendingSprite.nextFrame();
            }

            presentFrame();
        }

        for (int i = 0; i < 10; i++) {
            GameScreen.updateKeys();

            // Setting i to 10 ends the hold loop, which otherwise shows the text for 10 frames.
            if (GameScreen.isActionTriggered() || GameScreen.isCancelPressed()) {
                i = 10;
            }

            GameScreen.releaseKeys();
            drawMainFrame(graphics);
            sprite.pendingSprite.draw(graphics);
            drawVerticalText(graphics, sprite.pendingSprite, a);
            presentFrame();
        }
    }

    public static void drawTextPanel(Graphics graphics, Image cgImage, String content, int wrapWidth, boolean animated) {
        boolean inputActive = true;
        String[] lines = GameUtils.splitPipeWrap(content, wrapWidth);
        int panelX = 360 - wrapWidth >> 1;
        int totalTextHeight = GameScreen.screenHeight * lines.length;
        int startY;
        // When the text cannot fit below the image, which starts at y 45, it is aligned to the
        // screen bottom and may cover the image; otherwise it is centred in the space left. With a
        // 200 px image and 60 px of text, startY is 245 + 27 = 272.
        if (totalTextHeight >= 360 - cgImage.getHeight() - 45) {
            startY = 360 - totalTextHeight;
        } else {
            startY = 45 + cgImage.getHeight();
            int availableHeight = 360 - cgImage.getHeight() - 45;
            startY += (availableHeight - totalTextHeight) / 2;
        }

        if (animated) {
            setGrid(layoutSet1);
            drawBackground();
        }

        while (inputActive) {
            GameScreen.updateKeys();
            // Only key code 4096 closes this panel; no other key leaves the loop.
            if (GameScreen.isKeyPressed(4096)) {
                inputActive = false;
            }
            GameScreen.releaseKeys();
            renderer.drawRect(graphics, 0, 0, 360, 360, 0, true);
            renderer.drawImage(cgImage, GameScreen.combineFlags(false, false), 0, 45, GameScreen.anchorCenter);
            graphics.setColor(65280);

            for (int i = 0; i < lines.length; i++) {
                int lineY = startY + GameScreen.screenHeight * i;
                drawOutlinedText(graphics, lines[i], panelX, lineY, 0xA1653D, 16777215, GameScreen.anchorCenter);
            }

            if (animated) {
                updateParticles(graphics);
            }
            drawContinueLabel(graphics);
            presentFrame();
        }
    }

    public static void drawOutlinedText(Graphics g, String text, int digitIndex, int spriteIndex, int fontMode, int textAlign, int textSprite) {
        // The text is drawn at (digitIndex, spriteIndex). When the two colours match, the eight
        // one-pixel outline copies are skipped.
        if (fontMode != textAlign) {
            g.setColor(fontMode);
            GameLoop.canvas.drawStringAt(g, text, digitIndex + 1, spriteIndex, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex - 1, spriteIndex, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex, spriteIndex + 1, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex, spriteIndex - 1, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex - 1, spriteIndex - 1, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex + 1, spriteIndex - 1, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex - 1, spriteIndex + 1, textSprite);
            GameLoop.canvas.drawStringAt(g, text, digitIndex + 1, spriteIndex + 1, textSprite);
        }

        g.setColor(textAlign);
        GameLoop.canvas.drawStringAt(g, text, digitIndex, spriteIndex, textSprite);
    }

    public static void drawSpacedText(Graphics g, String panelImage, int panelSprite, int panelHeight, String text, int panelAnchorY) {
        if (text == null || text.length() == 0) {
            return;
        }

        // Gaps between lines are taken from panelWidth; the first row starts charSpacing below 357
        // - panelWidth.
        int charSpacing = (panelWidth - 6 - GameScreen.glyphHeight * 2) / 3;
        long textSpeed = panelAnchorY * 80;
        BattleUi.drawTitleBar(g, panelImage, panelSprite, panelHeight);
        textColor = GameLoop.palette[0];
        int charWidth = GameScreen.charWidth;
        int charHeight = GameScreen.glyphHeight;
        int containerHeight = 354 - panelWidth + 3 + charSpacing;
        boolean instantMode = false;
        int lineStartX = 15;
        int availableWidth = 341;
        int currentX = lineStartX;
        int currentY = containerHeight;

        for (int j = 0; j < text.length(); j++) {
            GameScreen.updateKeys();
            if (GameScreen.isAnyKeyPressed()) {
                instantMode = true;
            }
            GameScreen.releaseKeys();
            int skip = textSpan(text, 0, charWidth, charHeight, j);
            if (skip != 0) {
                j += skip - 1;
                continue;
            }

            // Wrap once the next cell would pass x 341, and start a new page when the next line
            // would pass y 360.
            if (currentX + charWidth > availableWidth) {
                currentX = lineStartX;
                currentY += GameScreen.glyphHeight + charSpacing;
            }

            if (currentY + GameScreen.glyphHeight + charSpacing > 360) {
                // Paging turns the reveal animation back on, even if a key had switched it off on
                // the previous page.
                instantMode = false;
                renderer.flush();
                GameLoop.waitWithKeyCheck(textSpeed, 12544);

                BattleUi.drawTitleBar(g, panelImage, panelSprite, panelHeight);
                currentX = lineStartX;
                currentY = containerHeight;
            }

            if (instantMode == false) {
                // The clip widens in thirds, so each character appears in three growing slices
                // before the next one.
                for (int i = 3; i > 0; i--) {
                    GameScreen.saveClip(g, currentX - 1, currentY - 1, (charWidth + 2) / i + 2, (charHeight + 2) / i + 2);
                    renderer.drawStringColor(g, String.valueOf(text.charAt(j)), currentX, currentY, 0, textColor);
                    GameScreen.restoreClip(g);
                    renderer.flush();
                }
                GameLoop.limitFrameRate();
            } else {
                g.setColor(textColor);
                renderer.drawStringColor(g, "" + text.charAt(j), currentX, currentY, 0, textColor);
            }

            currentX += charWidth + 2;
        }

        renderer.flush();
        GameLoop.waitWithKeyCheck(textSpeed, 12544);
        renderer.restoreSoftKeyArea();
    }

}

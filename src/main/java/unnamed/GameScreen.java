/*
 * Runs a fixed 360×360 full-screen canvas that draws each frame into an off-screen image and
 * copies it to the display in paint. paint shakes that image sideways while shakeFrames counts
 * down, and shows a notice instead when paused or when the display is narrower than 360. Key and
 * pointer callbacks fold input into static bit masks: keyPressed and keyReleased set and clear
 * keyState, updateKeys derives the newly pressed bits once per frame, and releaseKeys applies
 * deferred releases and clears the touch table. Pointer presses are matched against rectangles
 * registered with setTouchArea and setScrollArea, and screen corners become virtual key presses.
 * Text is drawn either with the device font, placed by glyph metrics from measureFont, or from
 * bitmap fonts read from a resource and turned into cached RGB images with outline, shadow or
 * gradient styles.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

public class GameScreen extends Canvas {
    /**
     * Set by the constructor; the static helpers reach the back buffer and the key callbacks
     * through it, so the canvas must be constructed before fillScreen, clearScreen or releaseKeys
     * run.
     */
    public static GameScreen instance;
    public static int fontHeight;
    /**
     * Clip rectangle saved by saveClip and put back by restoreClip; there is a single saved slot,
     * so a second saveClip before restoreClip overwrites the first.
     */
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * backColor and textColor are sampled by measureFont: the pixel of a freshly created image,
     * and the last inked pixel it finds.
     */
    public static int backColor;
    public static int textColor;
    /**
     * Per bitmap font, indexed by font number: the characters it covers in glyph order, its cell
     * width and height in pixels, and its packed 1-bit bitmaps, all filled by loadFontData.
     */
    private String[] glyphChars;
    public int[] glyphWidths;
    public int[] glyphHeights;
    private byte[][] glyphBitmaps;
    public static final int SLOT_SIZE = 176;
    public static final int KEY_BIT_512 = 512;
    public static final int KEY_BIT_1024 = 1024;
    public static final int KEY_BIT_2048 = 2048;
    public static final int KEY_BIT_4096 = 4096;
    public static final int KEY_BIT_8192 = 8192;
    /**
     * 12544 is 8192 | 4096 | 256, the bits mapKey assigns to codes 7, 6 and 5/53/103.
     */
    public static final int KEY_MASK_ALL = 12544;
    public static final int ANCHOR_TOP_CENTER = 17;
    public static final int KEY_TAG_68 = 68;
    public static final int KEY_TAG_65 = 65;
    public static final int ANCHOR_BASELINE_LEFT = 20;
    public static final int ANCHOR_85 = 85;
    /**
     * One slot per key bit: log2 of the highest bit mapKey produces, 8192, is 13, so 14 slots
     * cover bits 0 to 13.
     */
    private static final int KEY_SLOT_COUNT = 14;
    private static final int CMD_1 = 1;
    private static final int CMD_2 = 2;
    private static final int CMD_3 = 3;
    private static final int CMD_4 = 4;
    private static final int CMD_5 = 5;
    private static final int CMD_6 = 6;
    private static final int CMD_7 = 7;
    public static final long CLOCK_LIMIT = 230L;
    public static final int SCREEN_WIDTH = 360;
    public static final int SCREEN_HEIGHT = 360;
    private Image bufferImage;
    private Graphics graphics;
    public static final int KEY_BIT_1 = 1;
    public static final int KEY_BIT_2 = 2;
    public static final int KEY_BIT_4 = 4;
    public static final int KEY_BIT_8 = 8;
    public static final int KEY_BIT_16 = 16;
    public static final int KEY_BIT_32 = 32;
    public static final int KEY_BIT_64 = 64;
    public static final int KEY_BIT_128 = 128;
    public static final int KEY_BIT_256 = 256;
    public static final int TOUCH_LAYER_0 = 0;
    public static final int TOUCH_LAYER_1 = 1;
    public static final int TOUCH_LAYER_2 = 2;
    public static final int TOUCH_LAYER_3 = 3;
    public static final int TOUCH_LAYER_4 = 4;
    public static final int SCROLL_BAR_0 = 0;
    public static final int SCROLL_BAR_1 = 1;
    public static final int SOFT_KEY_WIDTH = 50;
    public static final int SOFT_KEY_HEIGHT = 30;
    public static final int REPEAT_DELAY = 10;
    private static final int TAP_LIMIT = 5;
    public static final long KEY_COOLDOWN = 1000L;
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_INPUT = false;
    /**
     * touchAreas is sized from these: 5 layers of 100 rectangles, each stored as 4 shorts.
     */
    private static final short TOUCH_LAYER_COUNT = 5;
    private static final short TOUCH_AREA_COUNT = 100;
    private static final boolean SEARCH_FORWARD = true;
    private static final short RECT_SIZE = 4;
    private static final int SCROLL_BAR_COUNT = 2;
    public static int screenLeft = 0;
    public static int screenWidth = 0;
    /**
     * System face, plain style, small size in MIDP's Font constants; the back buffer's Graphics
     * uses it and its height is copied to fontHeight.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);
    /**
     * Evaluated during class initialization, so GameMIDlet.instance must already be set when
     * GameScreen is first used; more than two alpha levels means the display can blend.
     */
    public static final boolean alphaSupported = Display.getDisplay(GameMIDlet.instance).numAlphaLevels() > 2;
    /**
     * shakeFrames counts the paints still to be shaken; paint derives shakeOffset from its parity.
     */
    public static int shakeFrames = 0;
    public static int shakeOffset = 0;
    public static boolean screenTooNarrow = false;
    /**
     * paused is set by hideNotify and cleared only by the key mapped to 8192 in keyPressed; while
     * it is set, paint draws the pause notice and key presses are discarded.
     */
    public static boolean paused = false;
    public static boolean connecting = false;
    public static boolean stateFlag = false;
    public static int inputFrames = 0;
    /**
     * Bit masks from mapKey: keyState holds keys currently down, lastKeyState the value seen by
     * the previous updateKeys, keyPressedState the bits that went down between them, and
     * releasedKeys releases deferred because updateKeys had not yet seen the key down.
     */
    public static int keyState = 0;
    public static int keyPressedState = 0;
    public static int lastKeyState = 0;
    public static int releasedKeys = 0;
    public static long keyTime = 0L;
    /**
     * Shared by every mask in isKeyRepeated and reset to zero whenever a key already seen by
     * updateKeys is released.
     */
    public static int repeatCounter = 0;
    /**
     * Indexed by log2 of a key bit; wasKeyTapped consumes keyFlags and tests keyCounts.
     */
    public static int[] keyTimes = new int[KEY_SLOT_COUNT];
    public static boolean[] keyFlags = new boolean[KEY_SLOT_COUNT];
    public static int[] keyCounts = new int[KEY_SLOT_COUNT];
    /**
     * Time in milliseconds before which isActionTriggered returns false and isKeyPressed ignores
     * bit 256; startKeyCooldown sets it one second ahead.
     */
    public static long cooldownUntil = 0L;
    /**
     * Anchor values built from MIDP Graphics bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16,
     * BOTTOM 32): 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 6 VCENTER|LEFT, 40 BOTTOM|RIGHT,
     * 10 VCENTER|RIGHT, 3 HCENTER|VCENTER, 17 TOP|HCENTER and 33 BOTTOM|HCENTER.
     */
    public static byte anchorTopLeft = 20;
    public static byte anchorTopRight = 24;
    public static byte anchorBottomLeft = 36;
    public static byte anchorLeftCenter = 6;
    public static byte anchorBottomRight = 40;
    public static byte anchorRightCenter = 10;
    public static int anchorMiddle = 3;
    public static byte anchorTopCenter = 17;
    public static byte anchorBottomCenter = 33;
    /**
     * Rows of the default font's cell where ink starts and ends; drawChar and drawStringAt
     * subtract glyphTop so the first inked row, not the cell top, lands on the given y. The
     * defaults give glyphHeight 12 and lineHeight 14 until measureFont replaces the first;
     * measureFont does not update lineHeight.
     */
    public static int glyphTop = 0;
    public static int glyphBottom = 11;
    public static int glyphHeight = GameScreen.glyphBottom - GameScreen.glyphTop + 1;
    public static int charWidth = GameScreen.defaultFont.charWidth('\u54c8');
    public static int lineHeight = GameScreen.glyphHeight + 2;
    /**
     * Maps the key string built in buildCharImage to the finished glyph Image; unloadFont empties
     * it as a whole because the key embeds the font number.
     */
    private static Hashtable imageCache = new Hashtable<>();
    /**
     * Top-left x of the two movable 50×30 soft-key hit rectangles and their shared top y;
     * resetTouch moves softKeyY to 360, below the 360-pixel screen.
     */
    public static int leftSoftKeyX = 0;
    public static int rightSoftKeyX = 0;
    public static int softKeyY = 0;
    // [layer][index][x, y, width, height]
    private static short[][][] touchAreas;
    /**
     * Result of the last findTouchArea hit; -1 means no hit since resetTouch.
     */
    private static short touchedLayer;
    private static short touchedIndex;
    private static int pointerX;
    private static int pointerY;
    /**
     * touchedOutside means the last press missed the non-empty modal rectangle in layer 4 slot 0;
     * touched means a press has happened since resetTouch.
     */
    private static boolean touchedOutside;
    /**
     * Direction of the scan inside each layer: forward picks the lowest matching index, backward
     * the highest, which decides which of two overlapping areas wins.
     */
    public static boolean searchForward;
    private static boolean touched;
    /**
     * Two scroll bars, indexed 0 and 1: rectangle, number of positions, and the current position
     * set from pointer presses and drags.
     */
    private static int[] scrollX;
    private static int[] scrollY;
    private static int[] scrollWidth;
    private static int[] scrollHeight;
    private static int[] scrollRange;
    private static int[] scrollPosition;
    /**
     * Soft-key layout saved by setSoftKeyArea and put back by restoreSoftKeyArea; only one earlier
     * layout is kept.
     */
    int savedSoftKeyLeft;
    int savedSoftKeyRight;
    int savedSoftKeyTop;
    int savedSoftKeyWidth;
    int savedSoftKeyHeight;
    /**
     * Last width seen while the display was narrower than 360; paint centres its notice on it and
     * only shows the game once the width reaches 360.
     */
    private int measuredWidth = 320;
    int softKeyWidth = 50;
    int softKeyHeight = 30;
    int softKeyLeft = 0;
    /**
     * Start at 310 and 330, placing a 50×30 key at each bottom corner of the 360×360 screen.
     */
    int softKeyRight = 360 - softKeyWidth;
    int softKeyTop = 360 - softKeyHeight;

    static {
        // Array.newInstance builds a 5×100×4 short array with every value zero, so until
        // clearTouchAreas runs each slot is a zero-size rectangle at the origin rather than the
        // -32768 empty marker.
        int[] dimensions = {TOUCH_LAYER_COUNT, TOUCH_AREA_COUNT, RECT_SIZE};
        touchAreas = (short[][][]) Array.newInstance(short.class, dimensions);
        touchedLayer = -1;
        touchedIndex = -1;
        pointerX = -1;
        pointerY = -1;
        touchedOutside = false;
        searchForward = SEARCH_FORWARD;
        touched = false;
        // Scroll bars start all zero here; resetTouch later fills scrollX with Integer.MIN_VALUE.
        scrollX = new int[2];
        scrollY = new int[2];
        scrollWidth = new int[2];
        scrollHeight = new int[2];
        scrollRange = new int[2];
        scrollPosition = new int[2];
    }

    /**
     * Everything is drawn into a 360×360 mutable image whose Graphics is kept in graphics; paint
     * copies that image to the screen, so the game draws at a fixed size whatever the display
     * reports.
     */
    public GameScreen() {
        setFullScreenMode(true);
        screenWidth = SCREEN_WIDTH;
        fontHeight = defaultFont.getHeight();
        this.bufferImage = Image.createImage(360, 360);
        this.graphics = this.bufferImage.getGraphics();
        this.graphics.setFont(defaultFont);
        instance = this;
    }

    // Layer 4 holds the modal area; a touch outside it is flagged.
    private static void findTouchArea(int x, int y) {
        // A -32768 x marks no modal area; otherwise the press is tested against its rectangle,
        // given as left, top, left+width and top+height.
        touchedOutside = touchAreas[4][0][0] != -32768
                && !GameUtils.pointInRect(x, y, touchAreas[4][0][0], touchAreas[4][0][1], touchAreas[4][0][0] + touchAreas[4][0][2], touchAreas[4][0][1] + touchAreas[4][0][3]);
        touched = true;
        // Layers are scanned from 0 to 4 and the first hit returns, so a lower layer beats a
        // higher one, and layer 4 slot 0 is searched like any other area. When no slot matches,
        // touchedLayer and touchedIndex keep their previous values.
        for (short layer = 0; layer < touchAreas.length; layer++) {
            if (searchForward) {
                for (short index = 0; index < touchAreas[layer].length; index++) {
                    if (touchAreas[layer][index][0] != -32768 && GameUtils.pointInRect(x, y, touchAreas[layer][index][0], touchAreas[layer][index][1], touchAreas[layer][index][0] + touchAreas[layer][index][2],
                            touchAreas[layer][index][1] + touchAreas[layer][index][3])) {
                        touchedLayer = layer;
                        touchedIndex = index;
                        return;
                    }
                }
            } else {
                for (int index = touchAreas[layer].length - 1; index >= 0; index--) {
                    if (touchAreas[layer][index][0] != -32768 && GameUtils.pointInRect(x, y, touchAreas[layer][index][0], touchAreas[layer][index][1], touchAreas[layer][index][0] + touchAreas[layer][index][2],
                            touchAreas[layer][index][1] + touchAreas[layer][index][3])) {
                        touchedLayer = layer;
                        touchedIndex = (short) index;
                        return;
                    }
                }
            }
        }
    }

    /**
     * True when the last hit was in this layer at this index; a negative layer never matches.
     */
    public static boolean isTouchAt(int layer, int index) {
        return isLayerTouched(layer) && getTouchedIndex() == index;
    }

    /**
     * Same test as isTouchAt, but layers outside 0 to 4 are also rejected.
     */
    public static boolean isTouchInLayer(int layer, int index) {
        return layer >= 0 && layer < 5 && isLayerTouched(layer) && index == getTouchedIndex();
    }

    // Maps the pointer's y inside the scroll bar to a position in its range.
    private static void updateScroll(int bar, int y) {
        // Bars other than 0 and 1 are ignored.
        if (bar >= 0 && bar < 2) {
            // The y offset inside the bar is scaled to the range and held to 0..range-1. Example:
            // bar at y 100 with height 51 and range 10, pointer at 125: offset 25, and 25 × 10 /
            // 50 gives position 5.
            int offset = GameUtils.clampRange(y, scrollY[bar], scrollY[bar] + scrollHeight[bar]) - scrollY[bar];
            scrollPosition[bar] = offset * scrollRange[bar] / (scrollHeight[bar] - 1);
            scrollPosition[bar] = GameUtils.clampRange(scrollPosition[bar], 0, scrollRange[bar] - 1);
        }
    }

    /**
     * True on every frame while any bit of mask is down, whereas isKeyPressed fires only on the
     * frame the key went down.
     */
    public static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * Packs two flags into 0 to 3: high alone gives 2, low alone gives 1, both give 3.
     */
    public static int combineFlags(boolean high, boolean low) {
        return high ? low ? 3 : 2 : low ? 1 : 0;
    }

    /**
     * The touch index is computed by BattleScreen.computeOffset from values and value, then tested
     * in the layer.
     */
    public static boolean isTouchAtValue(int layer, int[] values, int value) {
        return isTouchInLayer(layer, BattleScreen.computeOffset(values, value));
    }

    /**
     * Saves the current clip into the single static slot, then narrows drawing to the rectangle;
     * pair it with restoreClip.
     */
    public static void saveClip(Graphics g, int x, int y, int width, int height) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    /**
     * Only a mask of exactly 256 is held back during the cooldown; any other mask, including one
     * that combines 256 with other bits, is tested against keyPressedState alone.
     */
    public static boolean isKeyPressed(int mask) {
        return (mask != 256 || System.currentTimeMillis() >= cooldownUntil) && (keyPressedState & mask) != 0;
    }

    /**
     * Auto-repeat: the first call while a key in mask is down returns true and starts
     * repeatCounter, the next ten calls only count up and return false, and after that every call
     * returns true while the key stays down. Example with the key held: call 1 and calls 12 onward
     * return true, calls 2 to 11 false. The counter grows per call, so the delay is counted in
     * calls, not frames.
     */
    public static boolean isKeyRepeated(int mask) {
        boolean held = true;
        boolean result = false;
        if (repeatCounter == 0) {
            if ((keyState & mask) != 0) {
                repeatCounter++;
                result = true;
            }
        } else if (repeatCounter > REPEAT_DELAY) {
            result = (keyState & mask) == 0 ? false : held;
        } else {
            repeatCounter++;
        }
        return result;
    }

    /**
     * Index of the highest set bit of a positive value, found by shifting right until one bit is
     * left: 4096 gives 12, 1 gives 0, and 0 also gives 0.
     */
    public static int log2(int value) {
        int result;
        for(result = 0; value >> 1 != 0; ++result) {
            value >>= 1;
        }

        return result;
    }

    /**
     * A tap is reported once: the slot's flag is cleared on read, and only a count from 1 to 4
     * (below TAP_LIMIT) counts. mask should hold a single bit, since log2 uses only the highest
     * one.
     */
    public static boolean wasKeyTapped(int mask) {
        boolean tapped = false;
        int slot = log2(mask);
        if (keyFlags[slot]) {
            keyFlags[slot] = false;
            if (keyCounts[slot] > 0 && keyCounts[slot] < TAP_LIMIT) {
                tapped = true;
            }
        }
        return tapped;
    }

    // Maps a key code, or its negative, to a key bit.
    private static int mapKey(int keyCode) {
        int mask = 128;
        // Negative codes are folded to positive first, so -6 and 6 both map to 4096, and -7 and 7
        // to 8192. Codes 35, 49 and 114 keep the initial 128; any unlisted code yields 0, which
        // leaves keyState unchanged. Several codes share a bit: 1, 50 and 116 all give 1, and 42,
        // 51 and 121 all give 2.
        switch (keyCode < 0 ? -keyCode : keyCode) {
            case 1:
            case 50:
            case 116:
                mask = 1;
                break;
            case 2:
            case 56:
            case 98:
                mask = 16;
                break;
            case 3:
            case 52:
            case 102:
                mask = 64;
                break;
            case 4:
            case 54:
            case 104:
                mask = 4;
                break;
            case 5:
            case 53:
            case 103:
                mask = 256;
                break;
            case 6:
                mask = 4096;
                break;
            case 7:
                mask = 8192;
                break;
            case 35:
            case 49:
            case 114:
                break;
            case 42:
                mask = 2;
                break;
            case 48:
            case 109:
                mask = 1024;
                break;
            case 51:
            case 121:
                mask = 2;
                break;
            case 55:
            case 118:
                mask = 32;
                break;
            case 57:
            case 110:
                mask = 8;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    public static void fillScreen(int color) {
        // Always fills the whole back buffer through the constructed instance, whatever Graphics a
        // caller is holding.
        instance.drawRect(instance.graphics, 0, 0, 360, 360, color, true);
    }

    public static boolean isLayerTouched(int layer) {
        return layer >= 0 && layer == touchedLayer;
    }

    private static boolean isPointerInScroll(int bar) {
        // Coordinates of -1, set after a release or reset, mean no pointer is down, so no bar is
        // reported touched then.
        return pointerX >= 0 && pointerY >= 0 && bar >= 0 && bar < 2 ? GameUtils.pointInRect(pointerX, pointerY, scrollX[bar], scrollY[bar], scrollX[bar] + scrollWidth[bar], scrollY[bar] + scrollHeight[bar]) : false;
    }

    public static boolean isScrollTouched(int bar) {
        return isPointerInScroll(bar);
    }

    public static int getScrollPosition(int bar) {
        return scrollPosition[bar];
    }

    public static boolean isActionTriggered() {
        boolean triggered;
        // During the cooldown nothing counts, not just bit 256; otherwise either bit of 4352 (4096
        // | 256) triggers.
        if (System.currentTimeMillis() < cooldownUntil) {
            triggered = false;
        } else {
            triggered = isKeyPressed(4352);
        }

        return triggered;
    }

    public static boolean isCancelPressed() {
        return isKeyPressed(8192);
    }

    /**
     * Values are cast to short, so coordinates outside the short range wrap; a negative layer or
     * index is ignored.
     */
    public static void setTouchArea(int layer, int index, int x, int y, int width, int height) {
        if (layer >= 0 && index >= 0) {
            touchAreas[layer][index][0] = (short) x;
            touchAreas[layer][index][1] = (short) y;
            touchAreas[layer][index][2] = (short) width;
            touchAreas[layer][index][3] = (short) height;
        }
    }

    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges are inclusive, so rectangles that only share an edge overlap: (0,0,10,10) and
        // (10,0,20,10) give true.
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }

    /**
     * Only the rectangle and range are stored; the current position keeps its value until the next
     * press or drag.
     */
    public static void setScrollArea(int bar, int x, int y, int width, int height, int option1, int option2, int range) {
        if (bar >= 0 && bar < 2) {
            scrollX[bar] = x;
            scrollY[bar] = y;
            scrollWidth[bar] = width;
            scrollHeight[bar] = height;
            scrollRange[bar] = range;
        }
    }

    public static boolean isTouchAtSpan(int layer, int[] span) {
        // The index tested is span[1] - span[0], so {3, 7} tests index 4.
        return isTouchInLayer(layer, span[1] - span[0]);
    }

    public static void setModalArea(int x, int y, int width, int height) {
        // Layer 4 slot 0 is the modal rectangle that findTouchArea reads to set touchedOutside.
        setTouchArea(4, 0, x, y, width, height);
    }

    public static int getLeftSoftKeyCode() {
        // Negated, these match mapKey's 6 and 7 cases, giving bits 4096 and 8192.
        return -6;
    }

    public static int getRightSoftKeyCode() {
        return -7;
    }

    /**
     * Clears every key mask and the repeat counter; pointer presses and releases, and any key
     * press while paused, call it, so touch input starts from an empty key state.
     */
    public static void resetKeys() {
        inputFrames = 0;
        keyState = 0;
        keyPressedState = 0;
        lastKeyState = 0;
        releasedKeys = 0;
        repeatCounter = 0;
    }

    /**
     * Call once per frame: bits down now but not at the previous call become keyPressedState.
     * Example: last 0b0001, now 0b0101 gives 0b0100; a second call with no change gives 0.
     */
    public static void updateKeys() {
        keyPressedState = ~lastKeyState & keyState;
        lastKeyState = keyState;
        inputFrames++;
    }

    /**
     * End-of-frame step: releases both soft keys, drops keys whose release was deferred until
     * updateKeys had seen them, then clears all touch and scroll state, so areas must be
     * registered again each frame. Running it before updateKeys would drop a key pressed and
     * released within the same frame.
     */
    public static void releaseKeys() {
        instance.keyReleased(6);
        instance.keyReleased(7);
        keyState &= ~releasedKeys;
        releasedKeys = 0;
        resetTouch();
    }

    public static boolean isAnyKeyHeld() {
        return keyState != 0;
    }

    public static boolean isAnyKeyPressed() {
        // 16383 covers bits 0 to 13, every bit mapKey can produce.
        return isKeyPressed(16383);
    }

    public static boolean isHorizontalKeyDown() {
        // 68 is 64 | 4, the bits mapKey gives codes 3/52/102 and 4/54/104.
        return isKeyPressed(68) || isKeyHeld(68);
    }

    public static boolean isLeftKeyDown() {
        return isKeyPressed(64) || isKeyHeld(64);
    }

    public static boolean isRightKeyDown() {
        return isKeyPressed(4) || isKeyHeld(4);
    }

    public static void startKeyCooldown() {
        cooldownUntil = System.currentTimeMillis() + KEY_COOLDOWN;
    }

    public static boolean isLeftSoftKeyPressed() {
        return isKeyPressed(4096);
    }

    public static void clearScreen() {
        fillScreen(0);
    }

    public static void resetTouch() {
        // Puts the pointer, hit result, scroll bars and every touch slot back to empty; resetting
        // layer and index keeps isTouchAt from reporting a hit from an earlier frame.
        pointerX = -1;
        pointerY = -1;
        softKeyY = 360;
        touchedOutside = false;
        touched = false;
        resetScrollAreas();
        touchedLayer = -1;
        touchedIndex = -1;
        clearTouchAreas();
    }

    public static boolean isTouchedOutside() {
        return touchedOutside;
    }

    public static boolean wasTouched() {
        return touched;
    }

    public static short getTouchedIndex() {
        return touchedIndex;
    }

    private static void clearScrollAreas() {
        GameUtils.fillArray(scrollX, Integer.MIN_VALUE);
        GameUtils.fillArray(scrollY, 0);
        GameUtils.fillArray(scrollWidth, 0);
        GameUtils.fillArray(scrollHeight, 0);
        GameUtils.fillArray(scrollRange, 0);
        GameUtils.fillArray(scrollPosition, 0);
    }

    private static void resetScrollAreas() {
        clearScrollAreas();
    }

    private static void clearTouchAreas() {
        // Only x is set to -32768, the marker findTouchArea tests; y, width and height keep their
        // old values.
        for (int layer = 0; layer < touchAreas.length; layer++) {
            for (int index = 0; index < touchAreas[layer].length; index++) {
                touchAreas[layer][index][0] = -32768;
            }
        }
    }

    public static void setAlignedTouchArea(int layer, int index, int x, int y, int width, int height, int anchor) {
        // BattleUi.alignRect leaves the anchored top-left in its static drawX and drawY, which are
        // read at once, before another call can change them.
        BattleUi.alignRect(x, y, width, height, anchor);
        setTouchArea(layer, index, BattleUi.drawX, BattleUi.drawY, width, height);
    }

    public static void resetClip(Graphics g) {
        // Sets the clip to the whole 360×360 buffer, not to the slot saved by saveClip.
        g.setClip(0, 0, 360, 360);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
    }

    public static boolean isConfirmPressed(boolean softKeyOnly) {
        // softKeyOnly narrows confirmation to bit 4096; otherwise bit 256 also counts.
        return softKeyOnly ? isKeyPressed(4096) : isKeyPressed(4352);
    }

    public void drawBox(Graphics g, int x, int y, int width, int height, int[] colors, boolean filled, boolean translucent) {
        int layer;
        // colors lists rings from the outside in: ring i is drawn i pixels inside the box with
        // drawCornerFrame, and an entry equal to 1 leaves that ring undrawn. When filled, the area
        // inside all rings takes the last color, as an image from GameUtils.createColorImage when
        // translucent is asked and BattleScreen.isTranslucentOn is true, else as a solid
        // rectangle.
        for(layer = colors.length - 1; layer >= 0; --layer) {
            if (colors[layer] != 1) {
                this.drawCornerFrame(g, x + layer, y + layer, width - layer * 2, height - layer * 2, colors[layer]);
            }
        }

        if (filled) {
            if (translucent && BattleScreen.isTranslucentOn()) {
                g.drawImage(GameUtils.createColorImage(-218103808, colors[colors.length - 1], width - colors.length * 2, height - colors.length * 2), colors.length + x, colors.length + y, anchorTopLeft);
            } else {
                this.drawRect(g, x + colors.length, y + colors.length, width - (colors.length << 1), height - (colors.length << 1), colors[colors.length - 1], true);
            }
        }

    }

    public int[] getCharPixels(int font, char ch, int color) {
        // Expands one character into ARGB pixels: set bits get color, clear bits 0. Each glyph
        // takes rowBytes × height bytes in glyphChars order, with the lowest bit of a byte as the
        // leftmost column. Example: width 12 gives rowBytes 2, so column 9 of row 3 is bit 1 of
        // byte 1 + 3 × 2 = 7. A character the font lacks yields an empty array. loadFont reads
        // only this font, so a load here drops other fonts' bitmaps.
        if (this.glyphBitmaps[font] == null || this.glyphBitmaps[font].length == 0) {
            this.loadFont(font);
        }

        int width = this.glyphWidths[font];
        int height = this.glyphHeights[font];
        int rowBytes = width / 8 + (width % 8 == 0 ? 0 : 1);
        int glyphIndex = this.glyphChars[font].indexOf(ch);
        int[] pixels;
        if (glyphIndex < 0) {
            pixels = new int[0];
        } else {
            byte[] bits = new byte[rowBytes * height];

            for(int index = 0; index < bits.length; ++index) {
                bits[index] = this.glyphBitmaps[font][index + glyphIndex * rowBytes * height];
            }

            pixels = new int[width * height];

            for(int row = 0; row < height; ++row) {
                for(int column = 0; column < width; ++column) {
                    boolean set;
                    if ((bits[column / 8 + row * rowBytes] & 1 << column % 8) == 0) {
                        set = false;
                    } else {
                        set = true;
                    }

                    if (!set) {
                        pixels[row * width + column] = 0;
                    } else {
                        pixels[row * width + column] = color;
                    }
                }
            }
        }

        return pixels;
    }

    public Image getCharImage(int font, char ch, int[] colors, int style) {
        return this.buildCharImage(font, ch, colors, style, 100);
    }

    public Image buildCharImage(int font, char ch, int[] colors, int style, int alpha) {
        // The cache key joins font, character, style, alpha and every color, so each combination
        // is built once and kept until unloadFont.
        StringBuffer key = new StringBuffer();
        key.append(font);
        key.append(ch);
        key.append(style);
        key.append(alpha);

        int width;
        int height;
        Image image;
        for(int index = 0; index < colors.length; ++index) {
            int color;
            // A color with a zero top byte is made opaque by setting the alpha byte; the caller's
            // colors array is changed in place.
            if (colors[index] >> 24 == 0) {
                color = colors[index] | -16777216;
                colors[index] = color;
            } else {
                color = colors[index];
            }

            colors[index] = color;
            key.append(colors[index]);
        }

        String cacheKey = key.toString();
        if (imageCache.containsKey(cacheKey)) {
            image = (Image)imageCache.get(cacheKey);
        } else {
            width = this.glyphWidths[font];
            height = this.glyphHeights[font];
            int[] pixels = null;
            switch(style) {
            case 0:
                width = this.glyphWidths[font];
                height = this.glyphHeights[font];
                pixels = this.getCharPixels(font, ch, colors[0]);
                break;
            case 1:
            case 2:
                int layer;
                // Style 1: for n colors the canvas grows by n−1 each way, and each color is
                // stamped one pixel further down-right, last color first at (0,0), so colors[0]
                // lands on top at (n−1, n−1). Example: 3 colors on a 10×12 glyph give a 12×14
                // canvas.
                if (style == 1) {
                    width += colors.length - 1;
                    height += colors.length - 1;
                    pixels = new int[width * height];
                    int[][] layers = new int[colors.length][];

                    for(layer = 0; layer < layers.length; ++layer) {
                        layers[layer] = this.getCharPixels(font, ch, colors[layer]);
                    }

                    for(layer = 0; layer < layers.length; ++layer) {
                        GameUtils.copyTile(pixels, width, layers[layers.length - layer - 1], this.glyphWidths[font], layer, layer, true);
                    }
                } else {
                    // Style 2: each color is stamped over a square of offsets, outermost first, so
                    // each inner color covers the middle of the one before and leaves a 1-pixel
                    // ring per color; the canvas grows by 2(n−1). Example with 2 colors: colors[1]
                    // at the 3×3 offsets 0 to 2, then colors[0] once at (1,1).
                    width += (colors.length - 1) * 2;
                    height += (colors.length - 1) * 2;
                    pixels = new int[width * height];

                    for(layer = colors.length - 1; layer >= 0; --layer) {
                        int[] glyph = this.getCharPixels(font, ch, colors[layer]);
                        int offset = colors.length - layer - 1;

                        for(int dy = 0; dy < layer * 2 + 1; ++dy) {
                            for(int dx = 0; dx < layer * 2 + 1; ++dx) {
                                GameUtils.copyTile(pixels, width, glyph, this.glyphWidths[font], offset + dx, offset + dy, true);
                            }
                        }
                    }
                }
                break;
            case 3:
            case 4:
                // Styles 3 and 4 expand the glyph in the last color; with 3 or more colors it is
                // first stamped at 3×3 offsets as a 1-pixel outline, and the body is placed at
                // (1,1). The stamping happens before the loop below recolors the same array, so
                // the outline keeps the last color.
                int[] gradient = this.getCharPixels(font, ch, colors[colors.length - 1]);
                width += colors.length >= 3 ? 2 : 0;
                height += colors.length >= 3 ? 2 : 0;
                pixels = new int[width * height];
                int start = 0;
                int column;
                if (colors.length >= 3) {
                    for(column = 0; column < 3; ++column) {
                        for(int dx = 0; dx < 3; ++dx) {
                            GameUtils.copyTile(pixels, width, gradient, this.glyphWidths[font], dx, column, true);
                        }
                    }

                    start = 1;
                }

                for(column = 0; column < this.glyphWidths[font]; ++column) {
                    for(int row = 0; row < this.glyphHeights[font]; ++row) {
                        int pixel = this.glyphWidths[font] * row + column;
                        // Only inked pixels are recolored, blended from colors[0] to colors[1] by
                        // column for style 3 or by row for style 4.
                        if (gradient[pixel] != 0) {
                            if (style == 3) {
                                gradient[pixel] = GameUtils.blendColor(column, this.glyphWidths[font], colors[0], colors[1]);
                            } else {
                                gradient[pixel] = GameUtils.blendColor(row, this.glyphHeights[font], colors[0], colors[1]);
                            }
                        }
                    }
                }

                GameUtils.copyTile(pixels, width, gradient, this.glyphWidths[font], start, start, true);
            }

            // The RGB image keeps per-pixel alpha, so the zero pixels stay transparent; the result
            // then goes through GameUtils.fadeImage with alpha.
            image = GameUtils.fadeImage(Image.createRGBImage(pixels, width, height, true), alpha);
            imageCache.put(cacheKey, image);
        }

        return image;
    }

    public Image scaleImage(Image image, int width, int height) {
        // Nearest-neighbour resize in 16.16 fixed point, sampling the centre of each destination
        // pixel. Example: 100 wide to 50 gives stepX 2 << 16 and srcX starting at 1 << 16, so
        // columns 1, 3, 5 and on are taken. One source row is fetched per destination row; an
        // equal size returns the same image, and a new one is created without alpha.
        int srcWidth = image.getWidth();
        int srcHeight = image.getHeight();
        if (srcWidth != width || srcHeight != height) {
            int[] row = new int[srcWidth];
            int[] pixels = new int[width * height];
            int stepY = (srcHeight << 16) / height;
            int stepX = (srcWidth << 16) / width;
            int srcX = stepX / 2;
            int srcY = stepY / 2;

            for(int y = 0; y < height; srcY += stepY) {
                image.getRGB(row, 0, srcWidth, 0, srcY >> 16, srcWidth, 1);

                for(int x = 0; x < width; srcX += stepX) {
                    int column = srcX >> 16;
                    int target = y * width + x;
                    if (target >= 0 && target < pixels.length && column < row.length) {
                        pixels[y * width + x] = row[column];
                    }

                    ++x;
                }

                srcX = stepX / 2;
                ++y;
            }

            image = Image.createRGBImage(pixels, width, height, false);
        }

        return image;
    }

    public void measureFont(Font font) {
        // Finds where the font inks inside its cell: draws a sample string into a fresh 50×30
        // image, compares each pixel with the untouched background, and takes the first and last
        // rows that differ as glyphTop and glyphBottom.
        int top = 0;
        int[] pixels = new int[1500];
        Image image = Image.createImage(50, 30);
        image.getRGB(pixels, 0, 50, 0, 0, 50, 30);
        backColor = pixels[0];
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(16711680);
        g.drawString("\u5f20\u8679", 0, 0, 0);
        image.getRGB(pixels, 0, 50, 0, 0, 50, 30);
        int bottom = 0;
        int firstRow = 30;

        int row;
        int column;
        for(row = 0; row < 30; ++row) {
            for(column = 0; column < 50; ++column) {
                if (pixels[row * 50 + column] != backColor) {
                    textColor = pixels[row * 50 + column];
                    if (row < firstRow) {
                        firstRow = row;
                    }

                    if (row > bottom) {
                        bottom = row;
                    }
                }
            }
        }

        // With no ink found, or ink on a single row, firstRow is not below bottom; top stays 0 and
        // bottom falls back to 17.
        if (firstRow >= bottom) {
            bottom = 17;
        } else {
            top = firstRow;
        }

        glyphTop = top;
        glyphBottom = bottom;
        glyphHeight = glyphBottom - glyphTop + 1;
        charWidth = font.charWidth('\u9ad8');
    }

    public void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
        // Repeats the image across the rectangle column by column from the top-left, clipped to
        // it; the clip is then reset to the full buffer, not restored. A null image draws nothing.
        if (image != null) {
            int right = x + width;
            int bottom = y + height;
            int tileWidth = image.getWidth();
            int tileHeight = image.getHeight();
            saveClip(g, x, y, width, height);

            for(; x < right; x += tileWidth) {
                int tileY = y;

                while(tileY < bottom) {
                    // anchorTopLeft holds 20, the MIDP TOP|LEFT value, so tiles are placed by their
                    // top-left corner.
                    g.drawImage(image, x, tileY, anchorTopLeft);
                    tileY += tileHeight;
                }
            }

            resetClip(g);
        }

    }

    public void drawChar(Graphics g, char ch, int x, int y, int anchor) {
        // Turns the anchor into a top-left for the device font: RIGHT (8) moves left by the char
        // width, HCENTER (1) by half; y drops glyphTop so the first inked row sits at y, then
        // BOTTOM (32) subtracts glyphHeight and VCENTER (2) half of it. Example: glyphTop 2,
        // glyphHeight 12, anchor 32, y 100 draws at top 86, with ink on rows 88 to 99.
        g.drawChar(ch, (anchor & 8) != 0 ? x - g.getFont().charWidth(ch) : ((anchor & 1) != 0 ? x - (g.getFont().charWidth(ch) >> 1) : x), y - glyphTop + ((anchor & 32) != 0 ? -glyphHeight : ((anchor & 2) != 0 ? -(glyphHeight >> 1) : 0)), 20);
    }

    public void drawCharAligned(Graphics g, char ch, int x, int y, int anchor, boolean useGlyphs) {
        // Anchors like drawChar, but with useGlyphs it measures bitmap font 0, skips the glyphTop
        // shift, and draws in the current color through drawCharColored.
        int width = useGlyphs ? this.glyphWidths[0] : g.getFont().charWidth(ch);
        int height = useGlyphs ? this.glyphHeights[0] : this.glyphHeight;
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }

        int top;
        if (useGlyphs) {
            top = y;
        } else {
            top = y - this.glyphTop;
        }

        y = top;
        if ((anchor & 32) != 0) {
            y = top - height;
        } else if ((anchor & 2) != 0) {
            y = top - (height >> 1);
        }

        if (useGlyphs) {
            this.drawCharColored(g, ch, x, y, 0);
        } else {
            g.drawChar(ch, x, y, 20);
        }

    }

    public void drawPoint(Graphics g, int x, int y, int color) {
        g.setColor(color);
        g.drawLine(x, y, x, y);
    }

    public void drawRect(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
        g.setColor(color);
        // Outline mode draws width−1 by height−1, so the frame covers the same width×height pixels
        // as the fill.
        if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawRect(x, y, width - 1, height - 1);
        }

    }

    public void drawFramedBox(Graphics g, int x, int y, int width, int height, boolean filled, int[] colors) {
        // A 1-pixel frame in colors[0], with colors[1] filling inside it, then a frame-colored
        // pixel inside each corner; colors needs a second entry only when filled.
        this.drawRect(g, x, y, width, height, colors[0], false);
        if (filled) {
            this.drawRect(g, x + 1, y + 1, width - 2, height - 2, colors[1], true);
        }

        this.drawPoint(g, x + 1, y + 1, colors[0]);
        this.drawPoint(g, x + width - 2, y + 1, colors[0]);
        this.drawPoint(g, x + 1, y + height - 2, colors[0]);
        this.drawPoint(g, x + width - 2, y + height - 2, colors[0]);
    }

    public void drawNestedBorders(Graphics g, int x, int y, int width, int height, int[] colors, boolean filled) {
        // Each color becomes a ring one pixel further in; only the innermost is filled, and only
        // when filled is set.
        for(int layer = 0; layer < colors.length; ++layer) {
            boolean fillLast;
            if (layer == colors.length - 1 && filled) {
                fillLast = true;
            } else {
                fillLast = false;
            }

            this.drawRect(g, x + layer, y + layer, width - (layer << 1), height - (layer << 1), colors[layer], fillLast);
        }

    }

    public void drawStringImages(Graphics g, int font, int cellWidth, int cellHeight, String text, int x, int y, int anchor, int[] colors, boolean vertical) {
        int height;
        int width;
        // Lays out style-2 glyph images on a fixed cell grid, across or down; the whole block is
        // anchored once through BattleUi.alignRect, whose drawX and drawY are copied before the
        // loop.
        if (vertical) {
            height = text.length() * cellHeight;
            width = cellWidth;
        } else {
            width = text.length() * cellWidth;
            height = cellHeight;
        }

        BattleUi.alignRect(x, y, width, height, anchor);
        int drawX = BattleUi.drawX;
        int drawY = BattleUi.drawY;

        for(int index = 0; index < text.length(); ++index) {
            Image charImage = this.getCharImage(font, text.charAt(index), colors, 2);
            if (vertical) {
                g.drawImage(charImage, drawX, drawY + index * cellHeight, anchorTopLeft);
            } else {
                g.drawImage(charImage, drawX + index * cellWidth, drawY, anchorTopLeft);
            }
        }

    }

    public void drawStringImage(Graphics g, int font, String text, int x, int y, int anchor, int[] colors) {
        this.drawStringImageOutlined(g, font, text, x, y, anchor, colors, false);
    }

    public void drawStringImageOutlined(Graphics g, int font, String text, int x, int y, int anchor, int[] colors, boolean vertical) {
        // Each cell adds 2(n−1) to the glyph size, exactly the growth of a style-2 image, so
        // outlined glyphs touch without overlapping.
        this.drawStringImages(g, font, this.glyphWidths[font] + (colors.length - 1) * 2, this.glyphHeights[font] + (colors.length - 1) * 2, text, x, y, anchor, colors, vertical);
    }

    public void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int[] colors) {
        this.drawStringWithOutline(g, text, x, y, anchor, colors, false);
    }

    public void drawStringWithOutline(Graphics g, String text, int x, int y, int anchor, int[] colors, boolean useGlyphs) {
        // Null or empty text draws nothing. With the device font, colors[0] is the text and
        // colors[1] a 1-pixel outline drawn at the 8 neighbours unless it equals colors[0]; an
        // optional colors[2] ring 2 pixels out is drawn first. colors needs at least 2 entries.
        if (text != null && text.length() > 0) {
            if (useGlyphs) {
                this.drawGlyphStringOutlined(g, text, x, y, anchor, colors);
            } else {
                int offset;
                if (colors.length >= 3) {
                    g.setColor(colors[2]);
                    offset = -2;

                    // offset runs from −2 to 2 and draws the text at each point on the border of a
                    // 5×5 square: 20 draws, with the corners drawn twice.
                    while(offset <= 2) {
                        this.drawStringAt(g, text, x + offset, y - 2, anchor);
                        this.drawStringAt(g, text, x + offset, y + 2, anchor);
                        this.drawStringAt(g, text, x - 2, y + offset, anchor);
                        this.drawStringAt(g, text, x + 2, y + offset, anchor);
                        ++offset;
                    }
                }

                if (colors[0] != colors[1]) {
                    g.setColor(colors[1]);
                    this.drawStringAt(g, text, x + 1, y, anchor);
                    this.drawStringAt(g, text, x - 1, y, anchor);
                    this.drawStringAt(g, text, x, y + 1, anchor);
                    this.drawStringAt(g, text, x, y - 1, anchor);
                    this.drawStringAt(g, text, x - 1, y - 1, anchor);
                    this.drawStringAt(g, text, x + 1, y - 1, anchor);
                    this.drawStringAt(g, text, x - 1, y + 1, anchor);
                    this.drawStringAt(g, text, x + 1, y + 1, anchor);
                }

                g.setColor(colors[0]);
                this.drawStringAt(g, text, x, y, anchor);
            }
        }

    }

    public void drawStringAt(Graphics g, String text, int x, int y, int anchor) {
        // Anchors like drawChar, but with the string width; the text itself is always drawn
        // TOP|LEFT.
        x = (anchor & 8) != 0 ? x - g.getFont().stringWidth(text) : ((anchor & 1) != 0 ? x - (g.getFont().stringWidth(text) >> 1) : x);
        g.drawString(text, x, y - glyphTop + ((anchor & 32) != 0 ? -glyphHeight : ((anchor & 2) != 0 ? -(glyphHeight >> 1) : 0)), 20);
    }

    public void drawStringSpaced(Graphics g, String text, int x, int y, int anchor, boolean useGlyphs, boolean vertical, int spacing) {
        // Draws characters one by one on a fixed pitch of cell + spacing, not the font's own
        // widths; the block anchor is resolved once and each character is drawn with anchor 0.
        // Example: 3 characters, cell 12, spacing 1 give total width 3 × 13 − 1 = 38, so HCENTER
        // moves x left by 19.
        int cell = useGlyphs ? this.glyphWidths[0] : this.charWidth;
        int stepX = vertical ? 0 : cell + spacing;
        int stepY = vertical ? cell + spacing : 0;
        int totalWidth = (cell + spacing) * text.length() - spacing;
        int height = useGlyphs ? this.glyphHeights[0] : this.glyphHeight;
        if ((anchor & 8) != 0) {
            x -= totalWidth;
        } else if ((anchor & 1) != 0) {
            x -= totalWidth >> 1;
        }

        if (!useGlyphs) {
            y -= this.glyphTop;
        }

        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height >> 1;
        }

        for(int index = 0; index < text.length(); ++index) {
            this.drawCharAligned(g, text.charAt(index), x + index * stepX, y + index * stepY, 0, useGlyphs);
        }

    }

    public void drawGlyphString(Graphics g, String text, int x, int y, int anchor) {
        // Bitmap font 0, laid out across, with one pixel between cells.
        this.drawStringSpaced(g, text, x, y, anchor, true, false, 1);
    }

    public void drawStringColor(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        this.drawStringAt(g, text, x, y, anchor);
    }

    /**
     * Takes color before anchor, the reverse of drawStringColor.
     */
    public void drawGlyphStringColor(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setColor(color);
        this.drawGlyphString(g, text, x, y, anchor);
    }

    public void drawGlyphStringOutlined(Graphics g, String text, int x, int y, int anchor, int[] colors) {
        this.drawStringImageOutlined(g, 0, text, x, y, anchor, colors, false);
    }

    public void drawCharColored(Graphics g, char ch, int x, int y, int anchor) {
        // Builds a style-0 glyph image in the current Graphics color, so the cache gains an entry
        // for each new color used.
        this.drawGlyphImage(g, 0, ch, new int[]{g.getColor()}, 0, x, y, anchor);
    }

    public void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawBorderColor(Graphics g, int x, int y, int width, int height, int color, boolean filled) {
        this.drawBorderArray(g, x, y, width, height, new int[]{color}, filled);
    }

    public void drawFrame(Graphics g, int x, int y, int width, int height, int corner, int color) {
        // Frame with cut corners: each straight edge is shortened by corner at both ends and
        // diagonal lines join them; corner 0 gives a plain 1-pixel rectangle covering
        // width×height.
        g.setColor(color);
        g.drawLine(x + corner, y, x + width - corner - 1, y);
        g.drawLine(x + corner, y + height - 1, x + width - corner - 1, y + height - 1);
        g.drawLine(x, y + corner, x, y + height - corner - 1);
        g.drawLine(x + width - 1, y + corner, x + width - 1, y + height - corner - 1);
        if (corner > 0) {
            g.drawLine(x + corner, y, x, y + corner);
            g.drawLine(x + width - corner - 1, y, x + width - 1, y + corner);
            g.drawLine(x + corner, y + height - 1, x, y + height - corner - 1);
            g.drawLine(x + width - corner - 1, y + height - 1, x + width - 1, y + height - corner - 1);
        }

    }

    public void drawBorderArray(Graphics g, int x, int y, int width, int height, int[] colors, boolean filled) {
        // Same as drawBox with the translucent fill turned off.
        this.drawBox(g, x, y, width, height, colors, filled, false);
    }

    public Image createScaledImage(int x, int y, int width, int height, int scale) {
        // Copies a region of the back buffer and shrinks it by an integer factor, so 100×60 at
        // scale 2 gives 50×30; a scale of 1 or less returns the copy unscaled.
        Image image = Image.createImage(this.bufferImage, x, y, width, height, 0);
        return scale > 1 ? this.scaleImage(image, width / scale, height / scale) : image;
    }

    public void drawFrameColor(Graphics g, int x, int y, int width, int height, int color) {
        this.drawFramedBox(g, x, y, width, height, false, new int[]{color});
    }

    public void drawImage(Image image, int transform, int x, int y, int anchor) {
        this.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    public void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Width and height are trimmed so the region stays inside the image: srcX 30 with width 50
        // on a 64-pixel image becomes 34. Drawing always goes to the back buffer, not a caller's
        // Graphics.
        if (srcX + width > image.getWidth()) {
            width = image.getWidth() - srcX;
        }

        if (srcY + height > image.getHeight()) {
            height = image.getHeight() - srcY;
        }

        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public void drawPixels(int[] pixels, int x, int y, int width, int height, boolean alpha) {
        // Rows are read as tightly packed, since the scan length equals width.
        this.graphics.drawRGB(pixels, 0, width, x, y, width, height, alpha);
    }

    public Image createBufferImage(int x, int y, int width, int height, int transform) {
        // Snapshot of part of the back buffer as it is now, with an optional transform.
        return Image.createImage(this.bufferImage, x, y, width, height, transform);
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public void drawGlyphImage(Graphics g, int font, char ch, int[] colors, int style, int x, int y, int anchor) {
        Image image = this.getCharImage(font, ch, colors, style);
        g.drawImage(image, x, y, anchor);
    }

    public void loadFont(int font) {
        this.loadFontData(new int[]{font});
    }

    public void unloadFont(int font) {
        // Drops the bitmap and the whole glyph image cache, which holds images of every font
        // together, then calls GameUtils.gcAndSleep.
        this.glyphBitmaps[font] = null;
        imageCache.clear();
        GameUtils.gcAndSleep(0);
    }

    public void drawCornerFrame(Graphics g, int x, int y, int width, int height, int color) {
        // A 1-pixel frame that leaves out its four corner pixels and sets a pixel just inside each
        // corner instead.
        g.setColor(color);
        int right = width - 1;
        int bottom = height - 1;
        g.drawLine(x + 1, y, x + right - 1, y);
        g.drawLine(x + right, y + 1, x + right, y + bottom - 1);
        g.drawLine(right + x - 1, y + bottom, x + 1, y + bottom);
        g.drawLine(x, y + bottom - 1, x, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
        g.drawLine(x + 1, y + height - 2, x + 1, y + height - 2);
        g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + height - 2);
    }

    public void setSoftKeyArea(int x, int y, int width, int height, int keyWidth, int keyHeight) {
        // Saves the current layout, then sizes a key from keyWidth and keyHeight with a 10-pixel
        // margin around the area plus one pixel each way. Example from setDefaultSoftKeyArea (0,
        // 0, 360, 360, 30, 15): width 52, height 37, left −11, right 319, top 334.
        int left = x - 10;
        int fullHeight = keyHeight + 20;
        savedSoftKeyLeft = softKeyLeft;
        savedSoftKeyRight = softKeyRight;
        savedSoftKeyTop = softKeyTop;
        savedSoftKeyWidth = softKeyWidth;
        savedSoftKeyHeight = softKeyHeight;
        softKeyWidth = keyWidth + 20 + 2;
        softKeyHeight = fullHeight + 2;
        softKeyLeft = left - 1;
        softKeyRight = left + (width + 20) - softKeyWidth + 1;
        softKeyTop = y - 10 + (height + 20) - fullHeight - 1;
    }

    public void flush() {
        // serviceRepaints blocks until the queued paint has run, so the back buffer reaches the
        // screen before this returns.
        repaint();
        serviceRepaints();
    }

    @Override
    protected void hideNotify() {
        // While paused, paint shows only the notice and keyPressed acts only on the 8192 key.
        paused = true;
        GameUtils.onHide();
        repaint();
    }

    public void setDefaultSoftKeyArea() {
        setSoftKeyArea(0, 0, 360, 360, 30, 15);
    }

    public void restoreSoftKeyArea() {
        softKeyWidth = savedSoftKeyWidth;
        softKeyHeight = savedSoftKeyHeight;
        softKeyLeft = savedSoftKeyLeft;
        softKeyRight = savedSoftKeyRight;
        softKeyTop = savedSoftKeyTop;
    }

    public void loadFontData(int[] fonts) {
        // Resource layout: a UTF header that is skipped, a font count, then per font its
        // characters as UTF, width and height as ints, a byte count and that many bitmap bytes.
        // The arrays are allocated anew on each call, so afterwards only the fonts listed in fonts
        // have bitmaps, the rest skipped with skipBytes. An IOException is swallowed, leaving
        // later fonts unset.
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.b(this.getClass(), "/ui.x6f"));
            stream.readUTF();
            int count = stream.readInt();
            this.glyphChars = new String[count];
            this.glyphWidths = new int[count];
            this.glyphHeights = new int[count];
            this.glyphBitmaps = new byte[count][];

            for(int font = 0; font < count; ++font) {
                this.glyphChars[font] = stream.readUTF();
                this.glyphWidths[font] = stream.readInt();
                this.glyphHeights[font] = stream.readInt();
                int size = stream.readInt();
                if (this.glyphBitmaps[font] != null && this.glyphBitmaps.length != 0 || !GameUtils.containsInt(font, fonts)) {
                    stream.skipBytes(size);
                } else {
                    this.glyphBitmaps[font] = new byte[size];
                    stream.readFully(this.glyphBitmaps[font]);
                }
            }

            stream.close();
        } catch (IOException e) {
        }

    }

    public void unloadFonts(int[] fonts) {
        // Each unload also empties the glyph cache and calls gcAndSleep.
        for(int index = 0; index < fonts.length; ++index) {
            this.unloadFont(fonts[index]);
        }

    }

    @Override
    protected void keyPressed(int keyCode) {
        int mask = mapKey(keyCode);
        // While paused only the 8192 key resumes the game; every press, that one included, is then
        // discarded and all key state cleared.
        if (paused) {
            if (mask == 8192) {
                paused = false;
                GameUtils.resume(GameUtils.resumeTrack, true);
            }
            resetKeys();
            return;
        }
        // Pressing only sets the bit; updateKeys turns it into a one-frame press.
        keyState |= mask;
    }

    @Override
    protected void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        // If updateKeys has seen the key down, the bit is cleared now and repeating restarts;
        // otherwise clearing is deferred into releasedKeys, so a press and release within one
        // frame still reaches updateKeys once.
        if ((lastKeyState & mask) != 0) {
            keyState = ~mask & keyState;
            repeatCounter = 0;
        } else {
            releasedKeys = mask | releasedKeys;
        }
    }

    @Override
    public void paint(Graphics g) {
        boolean narrow = false;
        // Draws straight onto the screen's Graphics, not the back buffer: a black fill with
        // centred text, plus a second line at the bottom-right, anchored TOP|RIGHT, when not
        // connecting.
        if (paused) {
            g.setFont(defaultFont);
            g.setColor(0);
            g.fillRect(0, 0, 360, 360);
            g.setColor(16777215);
            if (connecting) {
                g.drawString("\u6b63\u5728\u8fde\u63a5...", 180, 180, anchorTopCenter);
            } else {
                g.drawString("\u6309\u4e0b\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", 180, 180, 17);
                g.drawString("\u8fd4\u56de\u6e38\u620f", 360, 334, 24);
            }
        } else if (!screenTooNarrow && measuredWidth >= 360) {
            // Each paint uses up one shake frame and picks ±3 from its parity. Example from
            // shakeFrames 4: offsets −3, 3, −3, 3, then none.
            if (shakeFrames > 0) {
                shakeFrames--;
                shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
                g.drawImage(bufferImage, shakeOffset + 0, 0, 0);
            } else {
                g.drawImage(bufferImage, 0, 0, 0);
            }
        } else {
            // Narrow display: draws a notice centred on the last measured width, then re-reads
            // getWidth so the game view returns once the width reaches 360.
            g.setColor(0);
            g.fillRect(0, 0, 580, 360);
            g.setColor(16777215);
            g.drawString("\u5c06\u5c4f\u5e55\u7ad6\u7f6e", measuredWidth / 2, 210, 17);
            measuredWidth = getWidth();
            screenTooNarrow = measuredWidth < 360 ? true : narrow;
        }
    }

    @Override
    protected void pointerDragged(int x, int y) {
        // Drags only move scroll bars; touch areas are matched on press alone.
        pointerX = x;
        pointerY = y;
        for (int bar = 0; bar < 2; bar++) {
            if (isPointerInScroll(bar)) {
                updateScroll(bar, y);
            }
        }
    }

    @Override
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Clearing keys first means a touch replaces any physical key state.
        resetKeys();
        for (int bar = 0; bar < 2; bar++) {
            if (isPointerInScroll(bar)) {
                updateScroll(bar, y);
            }
        }
        findTouchArea(x, y);
        // Corner zones act as keys: the left soft-key rectangle or bottom-left 50×50 gives code 6
        // (bit 4096), the right one or bottom-right gives 7 (8192), top-left 55 (32), top-right 57
        // (8), and bottom-centre 155 to 205 gives 51 (2). Checks run in this order, so the
        // soft-key zones win over the others.
        if (!GameUtils.pointInRect(x, y, leftSoftKeyX, softKeyY, leftSoftKeyX + 50, softKeyY + 30) && !GameUtils.pointInRect(x, y, 0, 310, 50, 360)) {
            if (!GameUtils.pointInRect(x, y, rightSoftKeyX, softKeyY, rightSoftKeyX + 50, softKeyY + 30) && !GameUtils.pointInRect(x, y, 310, 310, 360, 360)) {
                if (GameUtils.pointInRect(x, y, 0, 0, 50, 50)) {
                    keyPressed(55);
                } else if (GameUtils.pointInRect(x, y, 310, 0, 360, 50)) {
                    keyPressed(57);
                } else if (GameUtils.pointInRect(x, y, 155, 310, 205, 360)) {
                    keyPressed(51);
                }
            } else {
                keyPressed(7);
            }
        } else {
            keyPressed(6);
        }
    }

    @Override
    protected void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
        // resetKeys zeroes keyState and lastKeyState first, so the virtual key is already up and
        // keyReleased only records it in releasedKeys. The top corner zones here are 30 pixels
        // tall, against 50 on press.
        resetKeys();
        if (!GameUtils.pointInRect(x, y, leftSoftKeyX, softKeyY, leftSoftKeyX + 50, softKeyY + 30) && !GameUtils.pointInRect(x, y, 0, 310, 50, 360)) {
            if (!GameUtils.pointInRect(x, y, rightSoftKeyX, softKeyY, rightSoftKeyX + 50, softKeyY + 30) && !GameUtils.pointInRect(x, y, 310, 310, 360, 360)) {
                if (GameUtils.pointInRect(x, y, 0, 0, 50, 30)) {
                    keyReleased(55);
                } else if (GameUtils.pointInRect(x, y, 310, 0, 360, 30)) {
                    keyReleased(57);
                } else if (GameUtils.pointInRect(x, y, 155, 310, 205, 360)) {
                    keyReleased(51);
                }
            } else {
                keyReleased(7);
            }
        } else {
            keyReleased(6);
        }
    }

    @Override
    protected void showNotify() {
        // When the canvas is shown again, GameUtils.resume is called with the stored track and
        // loop setting.
        GameUtils.resume(GameUtils.resumeTrack, GameUtils.resumeLoop);
    }

    @Override
    protected void sizeChanged(int width, int height) {
        // Any width of 360 or more clears the flag; a narrower one is recorded for paint's notice.
        screenTooNarrow = false;
        if (width < 360) {
            measuredWidth = width;
            screenTooNarrow = true;
        }
    }
}

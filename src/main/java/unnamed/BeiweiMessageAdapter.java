/*
 * Connects the BeiweiM3Message SDK class to the game by overriding its hooks and forwarding each
 * call to a static method of GameBridge, which holds the shared drawing, input, constant and text
 * logic. The SDK gets its Graphics from startFrame, draws, and then calls endFrame so keys are
 * released, the canvas is flushed and the 70 ms frame pace is kept. Apart from syncState, each
 * method returns exactly what GameBridge returns.
 */
package unnamed;

import com.x6game.t11.BeiweiM3Message;

import javax.microedition.lcdui.Graphics;

public class BeiweiMessageAdapter extends BeiweiM3Message {

    public Graphics startFrame() { return GameBridge.startFrame(); }
    public void endFrame() { GameBridge.endFrame(); }

    public int getScreenWidth() { return GameBridge.getScreenWidth(); }
    public int getScreenHeight() { return GameBridge.getScreenHeight(); }
    public Graphics getScreen() { return GameBridge.getScreen(); }
    public void drawFrame() { GameBridge.drawFrame(); }

    public int getStateValue() { return GameBridge.getStateValue(); }
    public boolean checkFlag(int mask) { return GameBridge.checkFlag(mask); }
    /**
     * True when GameScreen.isKeyPressed reports the key mask 4096 as pressed.
     */
    public boolean hasFlag() { return GameBridge.hasFlag(); }
    public boolean isReady() { return GameBridge.isReady(); }
    public boolean isPaused() { return GameBridge.isPaused(); }
    public boolean isTrialMode() { return GameBridge.isTrialMode(); }

    public int getSettingsInt() { return GameBridge.getSettingsInt(); }

    public void initGame() { GameBridge.initGame(); }
    public void setFullScreenMode(boolean fullScreen) { GameBridge.setFullScreenMode(fullScreen); }

    /**
     * Left empty here, unlike DJMessageAdapter, so this adapter never copies purchase counts into
     * GameLoop's stage index, flags or purchaseCounts.
     */
    public void syncState() {
    }

    public int getVersion() {
        return GameBridge.getVersion();
    }

    public int getMaxItems() { return GameBridge.getMaxItems(); }
    public int getMaxEquips() { return GameBridge.getMaxEquips(); }
    public int getGridSize() { return GameBridge.getGridSize(); }

    public int getDefaultLevel() { return GameBridge.getDefaultLevel(); }
    public int getDefaultMode() { return GameBridge.getDefaultMode(); }

    /**
     * Reads GameLoop.messages.itemValues directly with no bounds check, so an index outside that
     * array throws ArrayIndexOutOfBoundsException.
     */
    public int getItemValue(int index) { return GameBridge.getItemValue(index); }

    /**
     * Draws the message box with BattleUi on GameLoop.graphics and passes both key values through
     * unchanged.
     */
    public void showDialog(String title, String content, int leftKey, int rightKey) { GameBridge.showDialog(title, content, leftKey, rightKey); }

    public String getVersionPrefix() { return GameBridge.getVersionPrefix(); }
    public String getPlatformName() { return GameBridge.getPlatformName(); }
    public String getAgreementText() { return GameBridge.getAgreementText(); }
    public String[] getButtonLabels() { return GameBridge.getButtonLabels(); }
    public String getEmptyTextFirst() { return GameBridge.getEmptyTextFirst(); }
    public String getEmptyTextSecond() { return GameBridge.getEmptyTextSecond(); }
    public String getShortCode() { return GameBridge.getShortCode(); }
    public int getDefaultCount() { return GameBridge.getDefaultCount(); }
    public int getAppCode() { return GameBridge.getAppCode(); }
    public String getSaveName() { return GameBridge.getSaveName(); }

    public int getDefaultFlag() { return GameBridge.getDefaultFlag(); }
    public int getSettingsValue() { return GameBridge.getSettingsValue(); }

    public int getBaseScore() { return GameBridge.getBaseScore(); }
    /**
     * Always 330: the base score of 0 plus the board size of 330.
     */
    public int getTotalScore() { return GameBridge.getTotalScore(); }
    public int getScreenSize() { return GameBridge.getScreenSize(); }
    public int getBoardSize() { return GameBridge.getBoardSize(); }
    public int getExtraOffset() { return GameBridge.getExtraOffset(); }
    public boolean isEnabled() { return GameBridge.isEnabled(); }
    public String[] splitText(String source, char delimiter, int maxWidth) { return GameBridge.splitText(source, delimiter, maxWidth); }
}

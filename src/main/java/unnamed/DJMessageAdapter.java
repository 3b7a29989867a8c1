/*
 * Adapts the DJMessage SDK class the same way, forwarding each overridden hook to a static
 * GameBridge method so frame timing, input queries, constants and dialog drawing live in one
 * place. Unlike the Beiwei adapter, its syncState actually runs and copies the SDK's purchase
 * counts into GameLoop, and it also exposes a channel id and a game title.
 * GameBridge.loadBonusFlag casts GameLoop.messages to this class to read its inherited bonusFlag.
 */
package unnamed;

import com.x6game.t11.DJMessage;

import javax.microedition.lcdui.Graphics;

public class DJMessageAdapter extends DJMessage {

    /**
     * Pair each call with endFrame, because startFrame stamps the time from which endFrame
     * measures its 70 ms pace.
     */
    public Graphics startFrame() { return GameBridge.startFrame(); }
    public void endFrame() { GameBridge.endFrame(); }
    public Graphics getScreen() { return GameBridge.getScreen(); }

    public int getScreenWidth() { return GameBridge.getScreenWidth(); }
    public int getScreenHeight() { return GameBridge.getScreenHeight(); }
    public int getStateValue() { return GameBridge.getStateValue(); }
    public boolean checkFlag(int mask) { return GameBridge.checkFlag(mask); }
    public boolean hasFlag() { return GameBridge.hasFlag(); }
    public boolean isReady() { return GameBridge.isReady(); }
    public boolean isPaused() { return GameBridge.isPaused(); }
    public boolean isTrialMode() { return GameBridge.isTrialMode(); }

    public int getSettingsInt() { return GameBridge.getSettingsInt(); }

    public void initGame() { GameBridge.initGame(); }
    public void setFullScreenMode(boolean fullScreen) { GameBridge.setFullScreenMode(fullScreen); }
    /**
     * Sets GameLoop.stageIndex, flagA, flagB and purchaseCounts from the SDK's counts array, so
     * those fields reflect counts as of the most recent call.
     */
    public void syncState() { GameBridge.syncState(); }

    public int getMaxItems() { return GameBridge.getMaxItems(); }
    public int getMaxEquips() { return GameBridge.getMaxEquips(); }
    public int getGridSize() { return GameBridge.getGridSize(); }

    public int getDefaultLevel() { return GameBridge.getDefaultLevel(); }
    public int getDefaultMode() { return GameBridge.getDefaultMode(); }

    public void showDialog(String title, String content, int leftKey, int rightKey) { GameBridge.showDialog(title, content, leftKey, rightKey); }

    public String[] splitText(String source, char delimiter, int maxWidth) { return GameBridge.splitText(source, delimiter, maxWidth); }

    public String getChannelId() { return GameBridge.getChannelId(); }
    public String getGameTitle() { return GameBridge.getGameTitle(); }

    public int getBaseScore() { return GameBridge.getBaseScore(); }
    public int getScreenSize() { return GameBridge.getScreenSize(); }
    public int getBoardSize() { return GameBridge.getBoardSize(); }
    public int getExtraOffset() { return GameBridge.getExtraOffset(); }
    public boolean isEnabled() { return GameBridge.isEnabled(); }
    public void drawFrame() { GameBridge.drawFrame(); }
    public String getSaveName() { return GameBridge.getSaveName(); }
    public int getSettingsValue() { return GameBridge.getSettingsValue(); }

    public int getVersion() { return GameBridge.getVersion(); }
}

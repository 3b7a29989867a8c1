/*
 * Stand-in for the Beiwei M3 flavour of the SMS billing SDK (com.x6game.t11.BeiweiM3Message):
 * the XMessage stand-in plus the Beiwei callbacks.
 */
package com.x6game.t11;

public abstract class BeiweiM3Message extends XMessage {
	public abstract int getItemValue(int index);

	public abstract String getVersionPrefix();

	public abstract String getPlatformName();

	public abstract String getAgreementText();

	public abstract String[] getButtonLabels();

	public abstract String getEmptyTextFirst();

	public abstract String getEmptyTextSecond();

	public abstract String getShortCode();

	public abstract int getDefaultCount();

	public abstract int getAppCode();

	public abstract int getDefaultFlag();

	public abstract int getTotalScore();
}

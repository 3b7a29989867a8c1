/*
 * Stand-in for the DJ flavour of the SMS billing SDK (com.x6game.t11.DJMessage): the XMessage
 * stand-in plus the DJ limit flag.
 */
package com.x6game.t11;

public abstract class DJMessage extends XMessage {
	/** The DJ SDK's limit flag, handed to the game for registerItem. */
	public int bonusFlag = 1;
}

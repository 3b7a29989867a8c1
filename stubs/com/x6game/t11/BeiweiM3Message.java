/*
 * Stand-in for the Beiwei M3 flavour of the SMS billing SDK (com.x6game.t11.BeiweiM3Message):
 * the XMessage stand-in (the game's BeiweiMessageAdapter extends it; the game creates the DJ one).
 */
package com.x6game.t11;

public abstract class BeiweiM3Message extends XMessage {
}

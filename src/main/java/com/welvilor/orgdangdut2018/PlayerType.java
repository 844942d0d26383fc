/*
 * Single-value enum. Adding a constant before STREAM would change the ordinal that the intents
 * carry.
 */
package com.welvilor.orgdangdut2018;

/**
 * The kind of player the audio screens ask AudioService for. STREAM is the only one; its ordinal,
 * 0, is the PLAYER_TYPE extra of the audio intents and broadcasts.
 */
public enum PlayerType {
    STREAM
}

/*
 * Holds a single constant, so any switch on it has one case.
 */
package com.obvavik.samiyusuf;

/**
 * The kind of player the screens hand to AudioService; STREAM (0, the PLAYER_TYPE extra) is the only one.
 */
public enum PlayerType {
    STREAM
}

package com.misadex;

/**
 * How the player screens play their tracks. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType { STREAM }

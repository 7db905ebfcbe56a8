package com.mivorio.dev331365.app1001184;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}

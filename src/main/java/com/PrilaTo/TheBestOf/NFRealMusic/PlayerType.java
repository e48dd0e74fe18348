/*
 * Enum with STREAM as its only constant.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * How the player gets its audio: streamed from the source as it plays.
 */
public enum PlayerType {
    STREAM
}

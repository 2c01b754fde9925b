package com.mivorio.dev614087.app1005583;

/**
 * How podcast tracks are played. Streaming is the one kind this app has.
 */
public enum PlayerType {
    STREAM
}

package com.mivorio.dev614087.app1005583;

/**
 * The type of the audio screens' cache session field, which they only ever clear.
 */
public class CacheSession {
}

package com.selberia.radioAcidJazz;

/**
 * Marks the audio cache service. The screen keeps one as its cache status source; no caller
 * reaches a member through it.
 */
public interface AudioCacheHost {
}

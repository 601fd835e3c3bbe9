/*
 * Player kinds stored by name in preferences; STREAM is also the default.
 */
package com.selberia.radioAcidJazz;

public enum PlayerType {
	STREAM
}

package com.mivorio.dev712412.app997895;

/**
 * How tracks are played.
 */
public enum PlayerType {
	STREAM
}

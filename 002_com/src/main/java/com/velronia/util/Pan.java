package com.velronia.util;

/** The stereo side AudioPlayer plays on. */
public enum Pan {
	LEFT, CENTER, RIGHT
}

package com.ixmedex.doodlejumpandroid;

/**
 * One accelerometer sample in m/s^2; x and y are remapped to the screen's axes before the renderer
 * gets it.
 */
public class UIAccel {
	public float x;
	public float y;
	public float z;
}

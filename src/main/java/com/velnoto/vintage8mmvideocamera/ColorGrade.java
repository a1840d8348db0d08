/*
 * Four colour grade constants; their ordinal order is BLUE, GREEN, RED, COLOR.
 */
package com.velnoto.vintage8mmvideocamera;

public enum ColorGrade {
	BLUE, GREEN, RED, COLOR
}

/*
 * Three named performance tiers, ordered low, medium and high.
 */
package com.velnoto.common;

public enum PerformanceLevel {
    LOW_VIDEO_CAPTURE, MEDIUM_LIVE_PREVIEW, HIGH_LIVE_RENDER
}

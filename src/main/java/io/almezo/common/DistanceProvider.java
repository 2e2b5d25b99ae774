/*
 * Implementations choose how the metre distance is rounded to an int.
 */
package io.almezo.common;

/**
 * Straight-line distance in metres between two points.
 */
public interface DistanceProvider {
    int getDistance(double fromLat, double fromLng, double toLat, double toLng);
}

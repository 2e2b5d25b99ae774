package io.almezo.models;

/**
 * Only the type of Address.landmark, which nothing reads; no member is needed yet.
 */
public class Landmark {
}

/*
 * Fare settings made up of a state code and two amounts, freeMax and fare.
 */
package io.almezo.models;

public class Fare {
    public int state;
    public double freeMax;
    public double fare;
}

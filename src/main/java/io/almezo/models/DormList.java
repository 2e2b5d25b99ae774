/*
 * Wraps a count and a list of dorms; items starts as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class DormList {
    public int count;
    public ArrayList<Dorm> items;
    public DormList(){
        items = new ArrayList<Dorm>();
    }
}

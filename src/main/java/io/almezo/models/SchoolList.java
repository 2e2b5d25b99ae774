/*
 * Wraps a count and a list of schools; items starts as an empty list.
 */
package io.almezo.models;

import java.util.ArrayList;

public class SchoolList {
    public int count;
    public ArrayList<School> items;
    public SchoolList(){
        items = new ArrayList<School>();
    }
}

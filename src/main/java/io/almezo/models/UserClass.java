package io.almezo.models;

/**
 * Nothing reads the user class yet, so it has no members.
 */
public class UserClass {
}

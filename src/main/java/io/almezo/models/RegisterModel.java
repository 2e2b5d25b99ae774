/*
 * Registration form fields, plus modelState kept as a raw Gson JsonObject and a message string.
 */
package io.almezo.models;

import com.google.gson.JsonObject;

public class RegisterModel {
    public String username;
    public String password;
    public String confirmPassword;
    public String code;
    public String landmark;
    public String invitePhone;
    public int jf;
    public String userRole;
    public JsonObject modelState;
    public String message;
}

package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * The sign-in service's token answer.
 */
public class TokenModel {
    public String access_token;
    public String token_type;
    public long expires_in;
    public String userName;
}

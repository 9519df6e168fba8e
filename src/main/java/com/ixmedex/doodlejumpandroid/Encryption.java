package com.ixmedex.doodlejumpandroid;

/**
 * The key, salt and initialisation vector for encrypting support messages. AndroidSupportManager
 * only creates it; nothing is encrypted with it yet.
 */
public class Encryption
{
    private final String key;
    private final String salt;
    private final byte[] iv;

    private Encryption(String key, String salt, byte[] iv)
    {
        this.key = key;
        this.salt = salt;
        this.iv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv)
    {
        return new Encryption(key, salt, iv);
    }
}

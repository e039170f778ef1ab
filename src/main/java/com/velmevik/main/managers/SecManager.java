/*
 * Decrypts a Fernet token string with a Fernet key string using the Fernet library. A key or token
 * that cannot be parsed, or a token that fails validation, is logged and returns null instead of
 * throwing.
 */
package com.velmevik.main.managers;

import com.velmevik.main.L;
import com.macasaet.fernet.Key;
import com.macasaet.fernet.StringValidator;
import com.macasaet.fernet.Token;
import com.macasaet.fernet.Validator;

public class SecManager {
    static final Validator<String> validator = new StringValidator() {};

    public static String decrypt(String str, String keyStr) {
        try {
            Key key = new Key(keyStr);

            Token token = Token.fromString(str);
            L.log("SecManager", "decrypt(): " +
                            "str = " + str,
                    "OKHTTP");

            return token.validateAndDecrypt(key, validator);
        }
        catch (Exception ex) {
            L.log("SecManager", "decrypt(): Error! : ex = " + ex.getMessage(),
                    "OKHTTP");

            return null;
        }
    }
}

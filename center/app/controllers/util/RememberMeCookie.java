/*
 * Builds, reads and checks a remember-me cookie value of the form "username-signature", where the
 * signature is Play's Crypto.sign over the username, a hyphen and the user's stored password hash.
 * newInstance(username, plainPassword) hashes the plain password with User.passwordHex to make the
 * value handed to the client, and toString gives that wire form. parse splits a returned value
 * back into its two fields, and valid() rebuilds the expected cookie from the user record and
 * compares it with equals. Because the stored password is part of the signed text, a cookie only
 * matches while that stored value is unchanged.
 */
package controllers.util;

import javax.persistence.NoResultException;

import models.User;

import org.apache.commons.lang.StringUtils;

import play.Logger;
import play.libs.Crypto;

public class RememberMeCookie {

    public String username;

    private String signature;

    public static RememberMeCookie newInstance(String username,
            String plainPassword) {
        return new RememberMeCookie(username, sign(username, User
                .passwordHex(plainPassword)));
    }

    /**
     * Builds the reference cookie from the stored user record; valid() compares the parsed cookie
     * against this.
     */
    private static RememberMeCookie newInstance(User user) {
        return new RememberMeCookie(user.username, sign(user.username,
                user.password));
    }

    /**
     * The plain-password and stored-user paths both end here, so they match only when
     * passwordHex(plain) equals the stored password.
     */
    private static String sign(String username, String password) {
        return Crypto.sign(username + '-' + password);
    }

    public static RememberMeCookie parse(String cookie) {
        // Commons Lang split treats adjacent hyphens as one and drops empty parts. For example
        // "bob-ab12" gives two parts, but a username like "a-b" makes three parts and is rejected
        // below.
        String[] params = StringUtils.split(cookie, '-');
        if (params.length != 2) {
            throw new IllegalArgumentException(cookie);
        }
        return new RememberMeCookie(params[0], params[1]);
    }

    private RememberMeCookie(String username, String signature) {
        this.username = username;
        this.signature = signature;
    }

    public boolean valid() {
        try {
            // An unknown username makes findByUsername throw NoResultException, which the catch
            // below turns into false.
            RememberMeCookie expected = newInstance(User
                    .findByUsername(username));
            // Both the username and the signature must match.
            boolean valid = equals(expected);
            if (valid) {
                Logger.debug("Valid RememberMe cookie found: %s", this);
            } else {
                Logger.warn(
                        "Invalid RememberMe cookie found:%n  Actual: %s",
                        this);
            }
            return valid;
        } catch (NoResultException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return username + '-' + signature;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual multiplier 31, with null counting as 0, so it stays
        // consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((signature == null) ? 0 : signature.hashCode());
        result = prime * result
                + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RememberMeCookie other = (RememberMeCookie) obj;
        if (signature == null) {
            if (other.signature != null)
                return false;
        } else if (!signature.equals(other.signature))
            return false;
        if (username == null) {
            if (other.username != null)
                return false;
        } else if (!username.equals(other.username))
            return false;
        return true;
    }
}

/*
 * Delivers the outcome of a token request as a TokenInfo through its single onResult method.
 */
package com.drateno.sns.auth;

public interface TokenCallback {
    void onResult(final TokenInfo info);
}

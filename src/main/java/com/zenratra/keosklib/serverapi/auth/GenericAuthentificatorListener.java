/*
 * One callback per outcome of an authentification call. Each receives the request URL, the parsed
 * reply and the HTTP status, so an implementation can act on the reply's fields as well as on the
 * status.
 */
package com.zenratra.keosklib.serverapi.auth;

/**
 * Receives a parsed authentification reply, one callback per HTTP status the server answers with.
 */
public interface GenericAuthentificatorListener<T> {
    void onSuccess(String url, T response, int httpStatusCode);

    void onSuccessWithExpirationWarning(String url, T response, int httpStatusCode);

    void onNotValidated(String url, T response, int httpStatusCode);

    void onAppTokenInvalid(String url, T response, int httpStatusCode);

    void onAppTokenExpired(String url, T response, int httpStatusCode);

    void onError(String url, T response, int httpStatusCode);
}

/*
 * PushManager passes each constant's name() to OkHttp as the request's method string.
 */
package api;

/**
 * The HTTP methods the game's API uses.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT
}

/*
 * The fixed list of API call kinds. PushManager.createResponse maps each one to its reply class,
 * so a new kind also needs a case there.
 */
package api;

/**
 * Tells PushManager which response class parses a request's reply.
 */
public enum RequestType {
    ACK_PUSH_NOTIFICATION,
    AMAZON_PURCHASE,
    AUTHENTICATE_USER,
    CLEAR_PUSH_TOKENS,
    GET_GAME_STATE,
    GET_USER_PROFILE,
    GOOGLE_PURCHASE,
    HUAWEI_PURCHASE,
    LINK_USER_CREDENTIALS,
    LOGIN_USER,
    LOG_MESSAGE,
    REGISTER_PUSH_TOKEN,
    UPDATE_DEVICE_INFO,
    UPDATE_USER_PROFILE
}

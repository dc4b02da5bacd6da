/*
 * Holds one server entry of the game state. Every field is fixed except lastUrl, which remembers
 * where the player was on that server.
 */
package model;

/**
 * A game server from the game state. Its flags: 1 refuses cloned apps, 2 refuses emulators, 4
 * offers credits for sale, 8 is closed.
 */
public class ServerInfo {

    /**
     * Named bits used by isBillingEnabled and isAvailable; any other bit can be tested through
     * hasFlag.
     */
    private static final long FLAG_BILLING = 4;
    private static final long FLAG_CLOSED = 8;

    private final int id;
    private final String name;
    private final String homeUrl;
    private final String imageUrl;
    private final long flags;
    private final boolean playerActive;
    private final String playerName;
    /**
     * Null until setLastUrl is called. Setting it back to null makes getUrl return the home page
     * again.
     */
    private String lastUrl;

    public ServerInfo(int id, String name, String url, String imageUrl, long flags, boolean playerActive,
                      String playerName) {
        this.id = id;
        this.name = name;
        this.homeUrl = url;
        this.imageUrl = imageUrl;
        this.flags = flags;
        this.playerActive = playerActive;
        this.playerName = playerName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The last page loaded from this server, or its home page before any.
     */
    public String getUrl() {
        return lastUrl != null ? lastUrl : homeUrl;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setLastUrl(String url) {
        lastUrl = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isPlayerActive() {
        return playerActive;
    }

    public boolean isAvailable() {
        return !hasFlag(FLAG_CLOSED);
    }

    public boolean isBillingEnabled() {
        return hasFlag(FLAG_BILLING);
    }

    public boolean hasFlag(long flag) {
        // True when any bit of the mask is set. With flags 12, mask 4 gives true and mask 1 gives
        // false; a mask of several bits needs only one of them to be set.
        return (flags & flag) != 0;
    }
}

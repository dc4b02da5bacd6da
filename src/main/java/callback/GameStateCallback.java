/*
 * Listener for the game-state request that updates the app-wide state before it tells any
 * subscriber.
 */
package callback;

import api.PushManager;
import api.PushRequest;
import api.PushResponse;
import app.api.request.GetGameStateResponse;
import app.event.ServerListUpdatedEvent;
import de.greenrobot.event.EventBus;
import event.GameStateEvent;
import za.co.callevik.mxgalaxywars.GalaxyWarsApplication;

/**
 * Stores the game state (servers, config and the linked account) in GalaxyWarsApplication, then
 * posts the sticky GameStateEvent and ServerListUpdatedEvent.
 */
public class GameStateCallback implements PushManager.PushTokenListener {

    @Override
    public void onTokenUpdated(PushRequest request, PushResponse response) {
        GetGameStateResponse state = (GetGameStateResponse) response;
        // The application fields are set before the events go out. A subscriber that reads
        // GalaxyWarsApplication when GameStateEvent arrives therefore already sees the new
        // servers, config and linked account.
        GalaxyWarsApplication.setGameList(state.servers);
        GalaxyWarsApplication.setSettings(state.config);
        GalaxyWarsApplication.setLinkedAccount(state.linkedAccount);
        post(0);
    }

    @Override
    public void onTokenError(int error, PushRequest request) {
        // On error the stored state is left as it was, and both events carry the same code.
        post(error);
    }

    private void post(int errorCode) {
        EventBus.getDefault().postSticky(new GameStateEvent(errorCode));
        EventBus.getDefault().postSticky(new ServerListUpdatedEvent(errorCode));
    }
}

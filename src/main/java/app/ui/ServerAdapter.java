/*
 * Feeds a RecyclerView with one row per game server. The list comes from outside through
 * setServers. Each bound row shows the name, the player name colored by activity, and a logo
 * loaded by Glide or a launcher icon fallback. A tap is mapped back to its current position and
 * handed to the ServerSelectListener given at construction.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import model.ServerInfo;
import util.AppUtils;
import za.co.callevik.mxgalaxywars.R;

/**
 * ServerAdapter provides a binding from an app-specific data set to views that are displayed within
 * a RecyclerView.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerViewHolder> {

    private final ServerSelectListener listener;
    private final Context context;
    /**
     * Held by reference, not copied. It may be null until setServers runs, and getItemCount treats
     * null as empty.
     */
    private ArrayList<ServerInfo> servers;

    public interface ServerSelectListener {
        void onServerSelected(ServerInfo server);
    }

    public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final LinearLayout layout;
        public final ImageView logoView;
        public final TextView nameView;
        public final TextView playerNameView;

        /**
         * Construct a ServerViewHolder to relate to the view for a specific position within the
         * RecyclerView.
         *
         * @param view The view of the tile.
         */
        public ServerViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.server_select_layout);
            logoView = view.findViewById(R.id.server_image);
            nameView = view.findViewById(R.id.server_name);
            playerNameView = view.findViewById(R.id.player_name);
            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            /* Ignore the click while the position is unknown */
            int position = getBindingAdapterPosition();
            // NO_POSITION appears while the item is being removed or the adapter is updating, so
            // indexing with it would throw.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Reads the outer adapter's current list, so the row maps into whatever list
            // setServers last supplied.
            ServerInfo selectedServer = servers.get(position);

            /* Notify the listener of the selected server */
            listener.onServerSelected(selectedServer);
        }
    }

    public ServerAdapter(Context context, ServerSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Does not notify the RecyclerView, so the caller must call notifyDataSetChanged, as the
     * server selection dialog does after an update.
     */
    public void setServers(ArrayList<ServerInfo> servers) {
        this.servers = servers;
    }

    @Override
    public int getItemCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {

        ServerInfo server = servers.get(position);

        holder.nameView.setText(server.getName());
        holder.playerNameView.setText(server.getPlayerName());
        // Green for an active player and gray otherwise, resolved against the adapter's context.
        holder.playerNameView.setTextColor(server.isPlayerActive() ? ContextCompat.getColor(context,R.color.button_green) :
                ContextCompat.getColor(context,R.color.button_gray));

        String imageUrl = server.getImageUrl();
        // A null or empty URL skips Glide and sets the launcher icon directly.
        if (!AppUtils.isNullOrEmpty(imageUrl)) {

            // Shows the launcher icon as a placeholder while loading. DiskCacheStrategy.ALL caches
            // both the source and the cropped result, and dontAnimate drops the default
            // transition.
            Glide.with(context)
                    .load(imageUrl)
                    .placeholder(R.mipmap.ic_launcher)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(holder.logoView);

        } else {

            holder.logoView.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false gives the row the parent's layout params and
        // leaves attaching it to the RecyclerView.
        View itemView = inflater.inflate(R.layout.server_select_item, parent, false);

        return new ServerViewHolder(itemView);
    }
}

/*
 * Lists test servers, highlights the one the ServerManager has selected and reports taps.
 * refreshServers reloads the list from the database, filtered by the last known location, and
 * rereads the miles-or-kilometres setting. It calls no notifyDataSetChanged itself. getView reuses
 * row views through a ServerViewHolder kept in each view's tag. It binds the server, recolours the
 * row by comparing server ids, and records the returned view by position for getCachedView.
 */
package com.dranenor.speedtest.softfacade.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.LocationFix;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.ServerInfo;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.SpeedTestDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.zwanoo.android.speedtesu.R;

public class ServerListAdapter extends BaseAdapter {
    private ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
    /**
     * Keyed by list position. A reused view is stored again under each position it is bound to, so
     * an entry may now show another row.
     */
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    private ServerClickListener clickListener;
    private Context context;

    private static final int selectedTextColor = Color.argb(255, 126, 255, 0);
    private static final int titleColor = Color.argb(255, 0, 213, 255);
    private static final int whiteColor = Color.argb(255, 255, 255, 255);

    /**
     * True until refreshServers reads the "UseMiles" setting, which falls back to the current
     * value when the setting is not stored.
     */
    private boolean useMiles = true;

    private final ServerManager serverRepository;

    private int selectedBackground = Color.rgb(0, 0, 0);
    private int defaultBackground = Color.argb(128, 0, 0, 0);

    public ServerListAdapter(Context context, ServerManager serverRepository) {
        this.context = context;
        this.serverRepository = serverRepository;
    }

    public void refreshServers() {
        Location location = NetworkLocationManager.getInstance().getLastLocation();
        // Stays null when there is no last location, and the database filter then receives null.
        LocationFix fix = null;
        if (location != null) {
            fix = new LocationFix(LocationFix.LocationSource.GPS, location.getLatitude(),
                    location.getLongitude());
        }
        // Cleared before the new list is added, so the adapter never holds servers from two
        // refreshes at once.
        servers.clear();

        servers.addAll(SpeedTestDatabase.applyServerFilter(fix));

        useMiles = SettingsStore.getBoolean(context, "UseMiles", useMiles);
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Object getItem(int i) {
        return servers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ServerViewHolder viewHolder;
        if (view != null) {
            viewHolder = (ServerViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.server_item, null);
            viewHolder = new ServerViewHolder(view);
        }

        viewHolder.setSpacing(i != 0);
        viewHolder.setSpacing(true);

        viewCache.put(i, viewHolder.rootView);

        ServerInfo server = (ServerInfo) getItem(i);
        viewHolder.bind(server);

        // Servers are compared by id. Every row is either highlighted or reset, so a reused view
        // does not keep the colours of the row it showed before.
        ServerInfo selectedServer = serverRepository.getSelection().getServer();
        if (selectedServer != null && server.getId() == selectedServer.getId()) {
            viewHolder.highlight();
        } else {
            viewHolder.resetColors();
        }

        return viewHolder.rootView;
    }

    public View getCachedView(int index) {
        return viewCache.get(index);
    }

    public void setClickListener(ServerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ServerClickListener {
        void onServerClick(ServerInfo server);
    }

    /**
     * Caches a row's views and drives its press feedback. The server stored by bind is the one
     * passed to the click listener.
     */
    private class ServerViewHolder implements View.OnTouchListener {
        private View rootView;
        private TextView nameText;
        private TextView hostedByText;
        private TextView hostNameText;
        private TextView milesText;
        private TextView milesTitleText;
        private RelativeLayout layout;
        private RelativeLayout.LayoutParams layoutParams;
        private ServerInfo server;

        private boolean cancelled;

        private ServerViewHolder(View view) {
            rootView = view;
            rootView.setTag(this);

            layout = (RelativeLayout) view.findViewById(R.id.layout);
            layout.setBackgroundColor(defaultBackground);

            rootView.setOnTouchListener(this);

            layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();

            nameText = (TextView) rootView.findViewById(R.id.serverNameText);
            nameText.setTextColor(titleColor);

            hostedByText = (TextView) rootView.findViewById(R.id.hostedByText);

            hostNameText = (TextView) rootView.findViewById(R.id.hostNameText);

            milesText = (TextView) rootView.findViewById(R.id.milesText);
            milesTitleText = (TextView) rootView.findViewById(R.id.milesTitleText);
        }

        public void bind(ServerInfo server) {
            this.server = server;
            nameText.setText(server.getName());
            hostNameText.setText(server.getSponsor());
            if (useMiles) {
                // Distance is divided by 1.609344 km per mile, so 16.09344 shows as 10 before
                // integer formatting.
                milesText.setText(String.format("%s", SpeedTestDatabase.getIntegerFormat()
                        .format(server.getDistance() / 1.609344)));
                milesTitleText.setText(R.string.miles_abbreviation);
            } else {
                milesText.setText(String.format("%s", SpeedTestDatabase.getIntegerFormat()
                        .format(server.getDistance())));
                milesTitleText.setText(R.string.kilometers_abbreviation);
            }
        }

        /**
         * Changes the params object held since construction, so the new top margin of 5 dp or 0
         * takes effect at the next layout.
         */
        public void setSpacing(boolean show) {
            if (show) {
                layoutParams.topMargin = SpeedTestApplication.dpToPx(5);
            } else {
                layoutParams.topMargin = 0;
            }
        }

        public void highlight() {
            layout.setBackgroundColor(selectedBackground);

            nameText.setTextColor(selectedTextColor);
            hostedByText.setTextColor(selectedTextColor);
            hostNameText.setTextColor(selectedTextColor);
            milesText.setTextColor(selectedTextColor);
            milesTitleText.setTextColor(selectedTextColor);
        }

        public void resetColors() {
            layout.setBackgroundColor(defaultBackground);

            nameText.setTextColor(titleColor);
            hostedByText.setTextColor(whiteColor);
            hostNameText.setTextColor(whiteColor);
            milesText.setTextColor(whiteColor);
            milesTitleText.setTextColor(whiteColor);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelled = false;
                    SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                highlight();
                            }
                        }
                    }, 50);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelled = true;

                    // The default colours come back on release even for the selected server, until
                    // getView runs for that row again.
                    resetColors();

                    // Only a real lift counts as a click; a cancelled gesture only restores the
                    // colours.
                    if (clickListener != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onServerClick(server);
                    }
                    break;
            }

            layout.requestLayout();

            return true;
        }
    }
}

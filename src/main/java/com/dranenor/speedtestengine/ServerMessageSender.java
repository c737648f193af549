/*
 * Publishes in-app messages as local broadcasts that share one action. Each send packs a type
 * number and a Bundle into an Intent. VersionMessage and ServerMessage build those bundles from
 * plain strings, and their Bundle constructors let a receiver read the same bundle back through
 * the getters.
 */
package com.dranenor.speedtestengine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ServerMessageSender {
    public static String newServerAction = "com.dranenor.speedtestengine.action.NEW_SERVER_MESSAGE";
    public static String messageTypeExtra = "com.dranenor.speedtestengine.extra.MESSAGE_TYPE";

    public final static String messageExtra = "com.dranenor.speedtestengine.extra.MESSAGE";

    public static class VersionMessage {
        private final static String keyVersion = "key_version";

        public VersionMessage(String version) {
            bundle = new Bundle();
            bundle.putString(keyVersion, version);
        }

        public VersionMessage(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getVersion() {
            return bundle.getString(keyVersion);
        }

        public Bundle toBundle() {
            // Returns the held bundle itself, so changes made to it show through this message's
            // getters.
            return bundle;
        }

        private Bundle bundle;
    }


    public static class ServerMessage {
        private final static String keyTimestamp = "key_timestamp";
        private final static String keyMessage = "key_message";

        public ServerMessage(String timestamp, String message) {
            bundle = new Bundle();
            bundle.putString(keyTimestamp, timestamp);
            bundle.putString(keyMessage, message);
        }

        /**
         * Wraps a received bundle without checking it; a getter returns null for a key the bundle
         * lacks.
         */
        public ServerMessage(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTimestamp() {
            return bundle.getString(keyTimestamp);
        }

        public String getMessage() {
            return bundle.getString(keyMessage);
        }

        public Bundle toBundle() {
            return bundle;
        }

        private Bundle bundle;
    }

    public ServerMessageSender(LocalBroadcastManager manager) {
        localBroadcastManager = manager;
    }

    // Message type 0: version message
    public void sendVersion(String version) {
        send(0, new VersionMessage(version).toBundle());
    }

    // Message type 1: server message
    public void sendServerMessage(String timestamp, String message) {
        send(1, new ServerMessage(timestamp, message).toBundle());
    }

    private void send(int type, Bundle bundle) {
        // A receiver filtering on newServerAction reads messageTypeExtra to learn whether the
        // bundle under messageExtra is a version (0) or server (1) message, then wraps it with the
        // matching Bundle constructor.
        Intent intent = new Intent(newServerAction);
        intent.putExtra(messageTypeExtra, type);
        intent.putExtra(messageExtra, bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    private LocalBroadcastManager localBroadcastManager;
}

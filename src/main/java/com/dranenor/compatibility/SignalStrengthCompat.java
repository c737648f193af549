/*
 * Exposes the latest cellular signal readings through one shared provider picked at class load by
 * SDK level. From SDK 7 the provider registers a PhoneStateListener with the TelephonyManager and
 * keeps the last SignalStrength it delivered. The getters read that object and return 0 until
 * listening has started and a first reading has arrived. Below SDK 7 every getter returns 0 and
 * startListening only logs a warning. Callers get the provider from get() and must call
 * startListening with a Context before any reading can be non-zero.
 */
package com.dranenor.compatibility;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dranenor.speedtestengine.NetworkLocationManager;

public class SignalStrengthCompat {

    //
    // SignalStrength provider interface
    //
    public interface SignalStrengthProvider {

        public int getCdmaDbm();

        public int getCdmaEcio();

        public int getEvdoDbm();

        public int getEvdoEcio();

        public int getEvdoSnr();

        public int getGsmSignalStrength();

        public int getGsmBitErrorRate();

        public boolean isListening();

        public void startListening(final Context context);
    }

    //
    // SignalStrength implementation for SDK versions below 7.
    // All api calls are empty implementations that return 0 or false
    //
    private static class NoSignalStrength implements SignalStrengthProvider {

        @Override
        public int getCdmaDbm() {
            return 0;
        }

        @Override
        public int getCdmaEcio() {
            return 0;
        }

        @Override
        public int getEvdoDbm() {
            return 0;
        }

        @Override
        public int getEvdoEcio() {
            return 0;
        }

        @Override
        public int getEvdoSnr() {
            return 0;
        }

        @Override
        public int getGsmSignalStrength() {
            return 0;
        }

        @Override
        public int getGsmBitErrorRate() {
            return 0;
        }

        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public void startListening(final Context context) {
            // Only logs through the engine's delegates. isListening stays false, so callers can
            // tell that no readings will come.
            NetworkLocationManager.getInstance().getDelegates()
                    .warning("SignalStrengthWrapper", "Library not available for listening to signal strength change");
        }
    }

    //
    // SignalStrength implementation for SDK version 7 and more.
    // All api calls are wrappers for valid calls from the library
    //
    private static class TelephonySignalStrength implements SignalStrengthProvider {

        /**
         * Replaced by the listener callback each time the system reports new strengths; it is null
         * until the first report.
         */
        private SignalStrength signalStrength = null;
        private TelephonyManager t = null;
        private PhoneStateListener phoneListener = null;
        private boolean listening = false;

        @Override
        public int getCdmaDbm() {
            // Each getter falls back to 0 when not listening or before any report, so check
            // isListening before trusting a 0.
            return listening && signalStrength != null ? signalStrength.getCdmaDbm() : 0;
        }

        @Override
        public int getCdmaEcio() {
            return listening && signalStrength != null ? signalStrength.getCdmaEcio() : 0;
        }

        @Override
        public int getEvdoDbm() {
            return listening && signalStrength != null ? signalStrength.getEvdoDbm() : 0;
        }

        @Override
        public int getEvdoEcio() {
            return listening && signalStrength != null ? signalStrength.getEvdoEcio() : 0;
        }

        @Override
        public int getEvdoSnr() {
            return listening && signalStrength != null ? signalStrength.getEvdoSnr() : 0;
        }

        @Override
        public int getGsmSignalStrength() {
            return listening && signalStrength != null ? signalStrength.getGsmSignalStrength() : 0;
        }

        @Override
        public int getGsmBitErrorRate() {
            return listening && signalStrength != null ? signalStrength.getGsmBitErrorRate() : 0;
        }

        @Override
        public boolean isListening() {
            return listening;
        }

        /**
         * listening turns true only when the telephony service is found and listen is called
         * without error. If getSystemService returns null, the method returns quietly with
         * listening still false.
         */
        @Override
        public void startListening(final Context context) {
            try {
                phoneListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrengthSub) {
                        // Only the reference changes; the getters read fields from whichever
                        // SignalStrength object was delivered last.
                        if (signalStrength != signalStrengthSub) {
                            signalStrength = signalStrengthSub;
                        }
                    }
                };
                t = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (t != null) {
                    t.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    listening = true;
                }
            }
            catch (Exception e) 
            {
                NetworkLocationManager.getInstance().getDelegates()
                        .errorWithCause("SignalStrengthWrapper", "Error listening for signal changed", e);
                listening = false;
                t = null;
                phoneListener = null;
                signalStrength = null;
            }
        }
    }

    // Private interface proxies
    private static SignalStrengthProvider provider = null;

    // Library initializer
    static
    {
        // Runs once when the class loads, and the choice holds for the life of the process.
        if (Build.VERSION.SDK_INT >= 7)
        {
            provider = new TelephonySignalStrength();
        }
        else {
            provider = new NoSignalStrength();
        }
    }

    /**
     * Returns the same provider to every caller, so listening state and the last reading are
     * shared.
     */
    public static SignalStrengthProvider get()
    {
        return provider;
    }
}

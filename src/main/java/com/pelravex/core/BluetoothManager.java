/*
 * Registers for adapter, ACL, headset-connection and SCO broadcasts in its constructor, and keeps
 * the set of connected headset addresses, filled from those broadcasts and from
 * obtainConnectedDevices. start turns on SCO routing only when Bluetooth is on and a headset is
 * known. stop turns it off, and it also runs when the adapter turns off or the last headset
 * leaves. Each event is passed on to the listener, and release must be called to undo the
 * registration and close the headset proxy.
 */
package com.pelravex.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks Bluetooth headsets and routes call audio to one over SCO. A SCO link that the headset
 * drops while it stays connected and the route is on is taken as a hang-up from the headset.
 */
public class BluetoothManager {
    public interface OnBluetoothListener {
        void onHeadsetDisconnected();
        void onHeadsetConnected();
        void onScoAudioDisconnected();
        void onScoAudioConnected();
        void hangUp();
        void onBTTurnedOn();
        void onBTTurnedOff();
        void onAclDisconnected();
        void onAclConnected();
    }

    private final Context mContext;
    private final OnBluetoothListener mListener;
    private final AudioManager mAudioManager;
    private final BluetoothAdapter mAdapter;
    /**
     * Holds addresses, so the same headset reported by both the proxy and a broadcast counts once.
     */
    private final Set<String> mHeadsets = new HashSet<>();
    private BluetoothHeadset mHeadsetProxy;
    /**
     * True between start and stop; it guards both, so repeated calls do nothing.
     */
    private boolean mHeadsetOn = false;
    /**
     * Whether the last SCO broadcast said connected; needed to tell a drop from the headset apart
     * from a link that never came up.
     */
    private boolean mScoConnected = false;

    public BluetoothManager(Context context, OnBluetoothListener listener) {
        mContext = context;
        mListener = listener;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(mReceiver, filter);
    }

    /**
     * Asks the headset profile for the headsets connected before the service started.
     */
    public void obtainConnectedDevices(Context context) {
        if (mAdapter == null) return;
        // The proxy arrives asynchronously, so headsets that are already connected are added only
        // once onServiceConnected runs.
        mAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                mHeadsetProxy = (BluetoothHeadset) proxy;
                for (BluetoothDevice device : proxy.getConnectedDevices()) headsetConnected(device);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                mHeadsetProxy = null;
            }
        }, BluetoothProfile.HEADSET);
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public boolean hasAnyConnectedDevice() {
        return !mHeadsets.isEmpty();
    }

    public boolean isHeadsetOn() {
        return mHeadsetOn;
    }

    public void start() {
        // Does nothing when audio is already routed, when the adapter is missing or off, or when
        // no headset is known.
        if (mHeadsetOn || !isEnabled() || !hasAnyConnectedDevice()) return;
        Log.d("-- bluetooth start()");
        mHeadsetOn = true;
        // SCO is started before routing is switched to it; stop undoes the two steps in reverse
        // order.
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    public void stop() {
        if (!mHeadsetOn) return;
        Log.d("-- bluetooth stop()");
        // The flag is cleared before SCO stops, so the DISCONNECTED broadcast that follows this
        // stop is not read as a hang-up.
        mHeadsetOn = false;
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }

    public void release() {
        stop();
        mContext.unregisterReceiver(mReceiver);
        // The proxy is only ever set through mAdapter, so a non-null proxy means the adapter
        // exists.
        if (mHeadsetProxy != null) mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
        mHeadsetProxy = null;
    }

    private void headsetConnected(BluetoothDevice device) {
        // The listener hears of a connection only for an address not seen before.
        if (mHeadsets.add(device.getAddress())) mListener.onHeadsetConnected();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // Null for broadcasts without a device, such as adapter state changes.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) mListener.onBTTurnedOn();
                    else if (state == BluetoothAdapter.STATE_OFF) {
                        // Headsets cannot stay connected with the adapter off, so the set is
                        // emptied and routing stopped before the listener hears of it.
                        mHeadsets.clear();
                        stop();
                        mListener.onBTTurnedOff();
                    }
                    break;
                }
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    mListener.onAclConnected();
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    mListener.onAclDisconnected();
                    break;
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
                    // In-between states such as connecting or disconnecting are ignored.
                    int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    if (device == null) break;
                    if (state == BluetoothProfile.STATE_CONNECTED) headsetConnected(device);
                    else if (state == BluetoothProfile.STATE_DISCONNECTED && mHeadsets.remove(device.getAddress())) {
                        // Routing stops only when the last headset goes.
                        if (mHeadsets.isEmpty()) stop();
                        mListener.onHeadsetDisconnected();
                    }
                    break;
                }
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: {
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                    if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        mScoConnected = true;
                        mListener.onScoAudioConnected();
                    } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        // Computed before mScoConnected is cleared. After start and a CONNECTED
                        // broadcast, a drop with a headset still listed gives true. After stop, or
                        // once the last headset has left, mHeadsetOn is false and it gives false.
                        boolean droppedByHeadset = mScoConnected && mHeadsetOn && hasAnyConnectedDevice();
                        mScoConnected = false;
                        mListener.onScoAudioDisconnected();
                        if (droppedByHeadset) {
                            stop();
                            // Routing is stopped first, so the hang-up runs with SCO already off.
                            mListener.hangUp();
                        }
                    }
                    break;
                }
            }
        }
    };
}

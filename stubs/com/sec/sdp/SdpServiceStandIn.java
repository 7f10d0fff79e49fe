/*
 * Answers isSDPEnabled by comparing the uid's user with its single user, and answers getEngineInfo
 * only for a null alias from a caller of that user.
 */
package com.sec.sdp;

import android.os.Binder;
import android.os.UserHandle;

import com.sec.sdp.engine.SdpEngineInfo;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device's SDP system service "sdp", which the system server publishes: it
 * holds one engine, of one user and in one state, and no named engines.
 */
public class SdpServiceStandIn extends ISdpManagerService.Stub {

    private final int mUserId;

    private final int mState;

    public SdpServiceStandIn(int userId, int state) {
        mUserId = userId;
        mState = state;
    }

    /** Publishes an engine of userId in the given state as "sdp", as the system server would. */
    public static void publish(int userId, int state) {
        ShadowServiceManager.addBinderService("sdp", ISdpManagerService.class,
                new SdpServiceStandIn(userId, state));
        ShadowServiceManager.setServiceAvailability("sdp", true);
    }

    /**
     * Takes "sdp" down, as on a device without SDP. Robolectric keeps a published service from
     * one test to the next, so tests withdraw it before each.
     */
    public static void withdraw() {
        ShadowServiceManager.setServiceAvailability("sdp", false);
    }

    @Override
    public boolean isSDPEnabled(int contextID) {
        return UserHandle.getUserId(contextID) == mUserId;
    }

    @Override
    public SdpEngineInfo getEngineInfo(String alias) {
        if (alias != null || UserHandle.getUserId(Binder.getCallingUid()) != mUserId)
            return null;
        return new SdpEngineInfo(mState);
    }
}

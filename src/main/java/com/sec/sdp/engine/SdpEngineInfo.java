/*
 * Carries one int engine state across Binder as a Parcelable. writeToParcel writes only that int
 * and CREATOR reads it back in the same order, so the two must change together if a field is
 * added.
 */
package com.sec.sdp.engine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the sdp service tells of an SDP engine: its state, SdpManager.SDP_STATE_ACTIVE or
 * SDP_STATE_INACTIVE.
 */
public class SdpEngineInfo implements Parcelable {

    private final int mState;

    public SdpEngineInfo(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mState);
    }

    public static final Creator<SdpEngineInfo> CREATOR = new Creator<SdpEngineInfo>() {
        @Override
        public SdpEngineInfo createFromParcel(Parcel in) {
            return new SdpEngineInfo(in.readInt());
        }

        @Override
        public SdpEngineInfo[] newArray(int size) {
            return new SdpEngineInfo[size];
        }
    };
}

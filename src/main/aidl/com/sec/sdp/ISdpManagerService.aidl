package com.sec.sdp;

import com.sec.sdp.engine.SdpEngineInfo;

/** The device's SDP system service, published as "sdp". */
interface ISdpManagerService {
    boolean isSDPEnabled(int contextID);

    SdpEngineInfo getEngineInfo(String alias);
}

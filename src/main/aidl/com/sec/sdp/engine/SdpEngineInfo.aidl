package com.sec.sdp.engine;

parcelable SdpEngineInfo;

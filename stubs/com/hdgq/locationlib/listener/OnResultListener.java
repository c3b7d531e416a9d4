// Stand-in for the ministry location SDK's result callback (the SDK is served by no registry).
package com.hdgq.locationlib.listener;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.List;

public interface OnResultListener {
    void onFailure(String errorCode, String errorMsg);

    void onSuccess(List<ShippingNoteInfo> list);
}

// Stand-in for the ministry location SDK's send callback (the SDK is served by no registry).
package com.hdgq.locationlib.listener;

import com.hdgq.locationlib.entity.ShippingNoteInfo;

import java.util.List;

public interface OnSendResultListener {
    void onFailure(String status, String errorMsg, List<ShippingNoteInfo> list);

    void onSuccess(List<ShippingNoteInfo> list);
}

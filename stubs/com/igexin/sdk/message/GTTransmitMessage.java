// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): a pass-through message
// (payload bytes the app interprets), as the SDK hands it to the app's GTIntentService.
package com.igexin.sdk.message;

public class GTTransmitMessage extends GTPushMessage {
    private byte[] payload;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}

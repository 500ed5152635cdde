// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): what the set-tag,
// bind-alias and unbind-alias results carry: the serial number the app gave the request and the
// platform's result code.
package com.igexin.sdk.message;

public class SnCodeCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    SnCodeCmdMessage(String sn, String code, int action) {
        this.sn = sn;
        this.code = code;
        setAction(action);
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }
}

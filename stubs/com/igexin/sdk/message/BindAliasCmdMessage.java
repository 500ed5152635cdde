// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the result of binding an alias:
// the serial number the app gave the request and the platform's result code.
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    private final String sn;
    private final String code;

    public BindAliasCmdMessage(String sn, String code, int action) {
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

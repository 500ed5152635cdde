// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the result of binding an alias.
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends SnCodeCmdMessage {
    public BindAliasCmdMessage(String sn, String code, int action) {
        super(sn, code, action);
    }
}

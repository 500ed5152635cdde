// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the result of unbinding an alias.
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends SnCodeCmdMessage {
    public UnBindAliasCmdMessage(String sn, String code, int action) {
        super(sn, code, action);
    }
}

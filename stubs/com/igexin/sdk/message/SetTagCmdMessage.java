// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the result of setting tags.
package com.igexin.sdk.message;

public class SetTagCmdMessage extends SnCodeCmdMessage {
    public SetTagCmdMessage(String sn, String code, int action) {
        super(sn, code, action);
    }
}

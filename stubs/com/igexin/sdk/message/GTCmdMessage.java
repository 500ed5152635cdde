// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the result of a
// command (set tag, bind alias, ...), told apart by its action code.
package com.igexin.sdk.message;

public class GTCmdMessage {
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}

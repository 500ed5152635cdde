// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): a tag of a device.
package com.igexin.sdk;

public class Tag {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

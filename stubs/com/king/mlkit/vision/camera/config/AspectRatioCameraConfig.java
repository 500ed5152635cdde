// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.q.b): a CameraConfig for the screen's aspect ratio.
package com.king.mlkit.vision.camera.config;

import android.content.Context;

public class AspectRatioCameraConfig extends CameraConfig {
    /**
     * The context is ignored in this stub, whereas the library reads the screen size from it to
     * pick the ratio.
     */
    public AspectRatioCameraConfig(Context context) {
    }
}

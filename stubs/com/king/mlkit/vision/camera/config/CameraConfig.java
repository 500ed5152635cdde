// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry): the
// settings of the CameraX use cases a camera scan binds. The stand-in's camera binds none (its
// frames come from whoever plays the device), so there is nothing to set.
package com.king.mlkit.vision.camera.config;

public class CameraConfig {
}

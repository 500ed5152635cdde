// Stand-in for CameraX 1.0's video use case androidx.camera.core.VideoCapture, which PictureSelector's
// CustomCameraView builds, binds and starts; camera-core 1.5.3 (the version served) has it no more.
// Only the members CustomCameraView calls. It records nothing: a use case with an image-analysis
// config and no output (its package gives it ImageAnalysis.Builder.fromConfig).
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import java.io.File;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {
    VideoCapture() {
        super(new ImageAnalysis.Builder().getUseCaseConfig());
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        return null;
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        return ImageAnalysis.Builder.fromConfig(config);
    }

    /**
     * Returns at once and never calls the callback, whereas CameraX's VideoCapture reports
     * onVideoSaved or onError when a recording ends.
     */
    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
    }

    public void stopRecording() {
    }

    public static final class Builder {
        public VideoCapture build() {
            return new VideoCapture();
        }
    }

    public static final class OutputFileOptions {
        public static final class Builder {
            public Builder(File file) {
            }

            public Builder(ContentResolver resolver, Uri uri, ContentValues values) {
            }

            public OutputFileOptions build() {
                return new OutputFileOptions();
            }
        }
    }

    public static final class OutputFileResults {
        public Uri getSavedUri() {
            return null;
        }
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults results);

        void onError(int videoCaptureError, String message, Throwable cause);
    }
}

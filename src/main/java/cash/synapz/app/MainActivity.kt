package cash.synapz.app

import android.content.res.Configuration
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

// Hands the Flutter engine and the activity's lifecycle events to CallBridge.
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Attached after super so the engine is configured first; detached before the engine is
        // cleaned up.
        CallBridge.attach(this, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        CallBridge.detach(this)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // Tell CallBridge whether the activity is visible.
    override fun onStart() {
        super.onStart()
        CallBridge.shown(this, true)
    }

    override fun onStop() {
        // Reported before super.onStop so the hidden state is set first.
        CallBridge.shown(this, false)
        super.onStop()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // onUserLeaveHint fires when the user leaves by choice, such as pressing Home, not for an
        // incoming interruption.
        CallBridge.leaving(this)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CallBridge.pipChanged(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        // Only a real finish, not a configuration change, counts as gone.
        if (isFinishing && !isChangingConfigurations) CallBridge.gone(this)
        super.onDestroy()
    }
}

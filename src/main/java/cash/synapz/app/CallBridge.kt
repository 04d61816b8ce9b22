/*
 * Keeps one process-wide bridge that binds the "synapz/call" method channel to whichever
 * MainActivity attached last, and routes Dart requests to CallService, ScreenWatch and the
 * activity's picture in picture and lock screen settings. The wanted picture in picture, its size
 * and the lock flags live in this object, not in the activity, so attach reapplies the lock flags
 * to each new instance. Activity callbacks update this state, and send reports changes back to
 * Dart on the main thread.
 */
package cash.synapz.app

import android.app.PictureInPictureParams
import android.graphics.drawable.Icon
import android.app.RemoteAction
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.WindowManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The native call channel between Dart and the activity: ongoing call state,
 * picture in picture and the lock screen flags.
 */
object CallBridge {
  private const val TAG = "CallBridge"

  private var channel: MethodChannel? = null
  private var activity: MainActivity? = null

  /// Whether the activity is currently shown, as last reported by [shown].
  @Volatile var visible = false
    private set

  private var pip = false
  private var inPip = false
  private var showLocked = false
  private var wake = false

  /**
   * The default 9:16 portrait size stays until Dart sends a width and a height that are both
   * positive.
   */
  private var pipW = 9
  private var pipH = 16

  private val main = Handler(Looper.getMainLooper())

  fun attach(activity: MainActivity, messenger: BinaryMessenger) {
    CallBridge.activity = activity
    // Drops the handler of any earlier channel before replacing it, so that channel no longer
    // reaches handle.
    channel?.setMethodCallHandler(null)
    channel = MethodChannel(messenger, "synapz/call").also {
      it.setMethodCallHandler(::handle)
    }
    // Applies the stored lock flags, so a recreated activity keeps the last request.
    applyLock(activity)
  }

  fun detach(activity: MainActivity) {
    // Only the attached activity may detach; a late call from an older instance after a newer one
    // attached is ignored.
    if (CallBridge.activity !== activity) return
    channel?.setMethodCallHandler(null)
    channel = null
    CallBridge.activity = null
  }

  fun shown(activity: MainActivity, on: Boolean) {
    visible = on
    // Showing resumes the call service, while hiding only records it.
    if (on) CallService.resume(activity.applicationContext)
  }

  fun gone(activity: MainActivity) {
    // Goes on when this activity is the attached one or none is attached, then clears the picture
    // in picture state and ends the call service.
    if (CallBridge.activity !== activity && CallBridge.activity != null) return
    pip = false
    inPip = false
    visible = false
    CallService.end(activity.applicationContext)
  }

  /// [MainActivity.onUserLeaveHint]: enters picture in picture by hand while
  /// one is wanted, on Android 8 up to (not including) Android 12.
  fun leaving(activity: MainActivity) {
    if (!pip || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
    try {
      activity.enterPictureInPictureMode(params(activity))
    } catch (e: Exception) {
      Log.w(TAG, "picture in picture", e)
    }
  }

  fun pipChanged(on: Boolean) {
    inPip = on
    send("pip", on)
  }

  fun send(method: String, arguments: Any?) {
    // Posting to the main looper lets any thread call this; if no channel is attached when the
    // post runs, the message is dropped.
    main.post { channel?.invokeMethod(method, arguments) }
  }

  private fun handle(call: MethodCall, result: MethodChannel.Result) {
    // With no attached activity, every request fails with "gone".
    val a = activity ?: return result.error("gone", "no activity", null)
    when (call.method) {
      "ongoing" -> CallService.want(
        a.applicationContext,
        call.arguments as? Map<*, *>,
        result,
      )

      "watchShare" -> result.success(ScreenWatch.watch())

      "canShareScreen" -> result.success(true)

      "pip" -> {
        // A missing "on" turns picture in picture off.
        pip = call.argument<Boolean>("on") == true
        val w = call.argument<Number>("w")?.toInt() ?: 0
        val h = call.argument<Number>("h")?.toInt() ?: 0
        // Both sides must be positive, so w=16 with h=0 keeps the earlier size.
        if (w > 0 && h > 0) {
          pipW = w
          pipH = h
        }
        applyPip(a)
        // Replies with the last state from pipChanged, not with the result of this request.
        result.success(inPip)
      }

      "lockScreen" -> {
        // Missing flags count as false and clear the matching behaviour.
        showLocked = call.argument<Boolean>("show") == true
        wake = call.argument<Boolean>("wake") == true
        applyLock(a)
        result.success(null)
      }

      else -> result.notImplemented()
    }
  }

  /// The requested aspect ratio, clamped to the 239:100 picture in picture
  /// limit in either direction.
  private fun ratio(): Rational {
    val r = pipW.toDouble() / pipH
    return when {
      // For example, 1920x720 gives 2.67 and is clamped to 239:100, while 720x1920 gives 0.375,
      // below 0.418, and becomes 100:239.
      r > 2.39 -> Rational(239, 100)
      r < 1 / 2.39 -> Rational(100, 239)
      else -> Rational(pipW, pipH)
    }
  }

  /// Picture in picture parameters, with a hang up action when the ongoing
  /// call supplies a label for it.
  private fun params(a: MainActivity): PictureInPictureParams {
    val b = PictureInPictureParams.Builder()
      .setAspectRatio(ratio())
    (CallService.wanted?.get("action") as? String)?.takeIf { it.isNotBlank() }
      ?.let {
        b.setActions(listOf(RemoteAction(
          Icon.createWithResource(a, R.drawable.ic_stat_hang_up), it, it,
          CallService.hangUpIntent(a),
        )))
      }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From Android 12 the system enters picture in picture by itself while pip is set, which is
      // why leaving does nothing there.
      b.setAutoEnterEnabled(pip)
        .setSeamlessResizeEnabled(false)
    }
    return b.build()
  }

  private fun applyPip(a: MainActivity) {
    // Below Android 8 the request is only stored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    try {
      a.setPictureInPictureParams(params(a))
      // Picture in picture was turned off while showing: send the task back.
      if (!pip && a.isInPictureInPictureMode) a.moveTaskToBack(true)
    } catch (e: Exception) {
      Log.w(TAG, "picture in picture", e)
    }
  }

  private fun applyLock(a: MainActivity) {
    // Android 8.1 and later use the activity setters; older versions set window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      a.setShowWhenLocked(showLocked)
      a.setTurnScreenOn(wake)
    } else {
      @Suppress("DEPRECATION")
      a.window.setFlags(
        (if (showLocked) WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED else 0) or
          (if (wake) WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON else 0),
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
  }
}

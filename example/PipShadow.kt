// Android's side of picture in picture under Robolectric: keeps the params that the activity hands
// the system, and whether the system shows the activity in picture in picture.
package cash.synapz.app

import android.app.Activity
import android.app.PictureInPictureParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(Activity::class)
class PipShadow : ShadowActivity() {
    var params: PictureInPictureParams? = null
    var inPip = false

    @Implementation
    protected fun setPictureInPictureParams(params: PictureInPictureParams) {
        this.params = params
    }

    @Implementation
    override fun isInPictureInPictureMode() = inPip
}

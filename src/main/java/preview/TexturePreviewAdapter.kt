package preview

import android.view.TextureView
import domain.streaming.render.DefaultRenderer

/** Shows what the renderer composes in the screen's TextureView (the external camera's preview). */
class TexturePreviewAdapter(val view: TextureView?, renderer: DefaultRenderer) {
    init {
        // A null view is passed on to the renderer unchanged.
        renderer.preview = view
    }
}

package app.screen.master.layers

import androidx.compose.runtime.Composer

// Content of the ComposeView built by setComposable; skips the group when nothing changed.
internal class ComposeViewContent(
    private val content: (Composer, Int) -> Unit
) : (Composer, Int) -> Unit {
    override fun invoke(
       composer: Composer,
       changed: Int
    ) {
      // Low bits of changed report the content parameter unchanged; together with an unchanged
      // composer state the whole group is skipped.
      val match = (changed and 0x0b) == 2 && composer.skipping
      if (match) {
         composer.skipToGroupEnd()
      } else {
         // Passes 0 so the content recomputes everything itself.
         content.invoke(
            composer,
            0
         )
      }
   }
}

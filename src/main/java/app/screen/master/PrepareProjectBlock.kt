/*
 * Before a project opens, adds or removes a locked first layer depending on premium status, then
 * saves the project with a fresh lastOpened time. If isFirstLayerEnabled is false and the store is
 * not premium, a layer holding one resource image is added at the front. If it is true and the
 * store is premium, the first layer is dropped; otherwise the layers stay unchanged.
 */
package app.screen.master

import android.content.ContentResolver
import android.net.Uri
import com.recngo.release.R
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo

suspend fun MasterViewModel.prepareProject(pid: String) {
  // A missing project throws here, so nothing is saved.
  val oldProject = source.getProject(pid) ?: throw IllegalStateException("No such project")
  var newProject = oldProject
  if (
    // ↓ Case no watermark layer and not premium
    !projectPreparer.isFirstLayerEnabled(oldProject.layers)
    && !projectPreparer.storeManager.isPremium()
  ) {
    if (projectPreparer.isFirstLayerEnabled(oldProject.layers)) {
      // ↓ Do nothing
    } else {
      // Landscape places the image at left 0.88 with width 0.10, so its right edge is at 0.98.
      // Portrait uses left 0.78 and width 0.17, so it ends at 0.95.
      val pos = when (oldProject.orientation) {
        ProjectInfo.Orientation.Landscape -> LayerItemInfo.Position(
          left = 0.88f, top = 0.05f, width = 0.10f, height = 0.17f
        )
        ProjectInfo.Orientation.Portrait -> LayerItemInfo.Position(
          left = 0.78f, top = 0.03f, width = 0.17f, height = 0.10f
        )
      }
      newProject = oldProject.copy(
        layers = listOf(
          LayerInfo(
            id = "watermark", name ="Acme watermark", isEnabled = true, isLocked = true,
            items = arrayListOf(
              LayerItemInfo.LayerItemImage(
                id = "1", name = "image", position = pos, aspect = 1f,
                uri = Uri.Builder()
                  .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                  .authority(projectPreparer.context.packageName)
                  .appendPath(R.raw.watermark.toString())
                  .build().toString()
              )
            )
          )
        ) + oldProject.layers
      )
    }
  }

  else if (
    // ↓ Case watermark layer present and premium
    projectPreparer.isFirstLayerEnabled(oldProject.layers)
    && projectPreparer.storeManager.isPremium()
  ) {
    if (
      projectPreparer
        .isFirstLayerEnabled(oldProject.layers)
      && oldProject.layers.isNotEmpty()
    ) {
      newProject = oldProject.copy(
        layers = oldProject.layers.drop(1)
      )
    }
  }

  source.saveProject(
    newProject.copy(
      lastOpened = System.currentTimeMillis()
    )
  )
}

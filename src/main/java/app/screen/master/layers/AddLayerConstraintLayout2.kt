/*
 * Builds the content of a ConstraintLayout for the add-layer tile. It draws an icon image pinned
 * to the parent's top, with aspect applied in its modifier chain, and an empty Android View
 * centered on that image; on tablets only, it also adds an uppercase caption under the image.
 * Compose calls invoke with the layout's composer, and the View and the constraint lambdas are
 * kept in remembered slots so recomposition reuses them. After the anchor is emitted, its View is
 * stored in imageAnchorView, the state this class shares with whoever created that Ref. Every
 * replaceable group start is matched by an end, and edits must keep that pairing.
 */
package app.screen.master.layers

import android.content.Context
import android.content.res.Configuration
import android.graphics.ColorFilter
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.View
import androidx.compose.foundation.BorderKt
import androidx.compose.foundation.ImageKt
import androidx.compose.material.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView_androidKt
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.recngo.release.R
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.a0_2
import res.ResourceUtils
import shapes.CornerShapes
import strings.StringResources
import ui.UiHelpers
import util.DeviceUtils

class AddLayerConstraintLayout2(
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val imageAnchorView: Ref.ObjectRef<View>,
    private val aspect: Float,
    private val composer: Composer
) : (Composer, Int) -> Any {
    /**
     * Never reassigned from 0, so the flag arithmetic in the else branch always starts from zero.
     */
    private val changed: Int = 0

    /**
     * In Kotlin, `and` and `xor` apply left to right, so the whole body is skipped only when
     * changedFlags masked by 0xb equals 2 and the composer is skipping.
     */
    override fun invoke(layoutComposer: Composer, changedFlags: Int): Any {
        if ((changedFlags and 0xb xor 2) == 0 && layoutComposer.skipping) {
            layoutComposer.skipToGroupEnd()
        } else {
            // Called before createRefs so each pass hands out its references from the start again
            // instead of adding new ones.
            scope.reset()
            val layoutScope: ConstraintLayoutScope = scope
            // With changed at 0, this evaluates to 8. Then 8 and 0xe is 8, not 0, so dirty also
            // ends up as 8 and the scope is never checked with changed().
            val scopeChanged: Int = changed shr 3 and 0x70 or 8
            val dirty: Int = if (scopeChanged and 0xe == 0) {
                scopeChanged or (if (layoutComposer.changed(layoutScope)) 4 else 2)
            } else {
                scopeChanged
            }
            // 8 and 0x5b is 8, not 18, so with the value above this test fails and the content is
            // emitted.
            if (dirty and 0x5b == 18 && layoutComposer.skipping) {
                layoutComposer.skipToGroupEnd()
            } else {
                // Creates three references: the image, the hosted anchor View and the caption. The
                // caption ref is created on every pass even when no text is drawn.
                val refs = layoutScope.createRefs()
                val imageRef = refs.component1()
                val anchorRef = refs.component2()
                val textRef = refs.component3()
                val context: Context = layoutComposer.consume(LocalContext)
                val anchorViewRef: Ref.ObjectRef<View> = imageAnchorView
                // This group closes right after the AndroidView call, and its key and nesting must
                // match exactly.
                layoutComposer.startReplaceableGroup(1546803108)
                layoutComposer.startReplaceableGroup(-492369756)
                // Composer.Empty means nothing is stored at this slot yet. In that case the View
                // is built once from the local Context, and later passes get the same instance
                // back.
                var rememberedView: Any? = layoutComposer.rememberedValue()
                if (rememberedView === Composer.Empty) {
                    rememberedView = View(context)
                    layoutComposer.updateRememberedValue(rememberedView)
                }
                layoutComposer.endReplaceableGroup()
                val view = rememberedView as View
                // The anchor's constraint lambda is cached and rebuilt only when imageRef compares
                // as changed, which keeps the lambda instance stable between passes.
                layoutComposer.startReplaceableGroup(1157296644)
                val imageRefChanged: Boolean = layoutComposer.changed(imageRef)
                var anchorConstraints: Any? = layoutComposer.rememberedValue()
                if (imageRefChanged || anchorConstraints === Composer.Empty) {
                    val constraints: ConstrainScope.() -> Unit = { centerTo(imageRef) }
                    anchorConstraints = constraints
                    layoutComposer.updateRememberedValue(anchorConstraints)
                }
                layoutComposer.endReplaceableGroup()
                val anchorModifier: Modifier = layoutScope.constrainAs(
                    Modifier,
                    anchorRef,
                    anchorConstraints as ConstrainScope.() -> Unit
                )
                // The factory ignores its Context and returns the remembered View, so the hosted
                // view stays the same object for as long as this slot lives.
                AndroidView_androidKt.AndroidView(
                    { _: Context -> view },
                    anchorModifier,
                    null,
                    layoutComposer,
                    0,
                    4
                )
                layoutComposer.endReplaceableGroup()
                // This is assigned on every pass that is not skipped, so holders of
                // imageAnchorView reach the View centered on the image.
                anchorViewRef.element = view
                // The chain is built inside out: constrainAs is innermost, then aspect, then a
                // border of width 2f, and UiHelpers.background with roundedCornerShape(3) is
                // outermost.
                val imageModifier: Modifier = UiHelpers.background(
                    BorderKt.border(
                        kotlin.jvm.internal.m_2.C(
                            layoutScope.constrainAs(Modifier, imageRef) {
                                top.linkTo(parent.top)
                                centerHorizontallyTo(parent)
                            },
                            aspect
                        ),
                        2f,
                        androidx.compose.foundation.text.l_2.c(860375112),
                        androidx.compose.ui.graphics.g0_2.a
                    ),
                    androidx.compose.foundation.text.l_2.d(2286438472L),
                    CornerShapes.roundedCornerShape(3)
                )
                val iconColor: Long = a0_2.z(R.color.master_layerselector_create_icon, layoutComposer)
                // Both branches tint with iconColor. API 29 and above take the first path, older
                // versions build a PorterDuffColorFilter from the same color, and the result
                // becomes Image's color filter.
                val filter: ColorFilter = if (Build.VERSION.SDK_INT >= 29) {
                    androidx.compose.ui.graphics.m_2.a.a(iconColor, 5)
                } else {
                    PorterDuffColorFilter(
                        androidx.compose.foundation.text.l_2.r0(iconColor),
                        androidx.compose.ui.graphics.a_2.b(5)
                    )
                }
                val composeFilter = androidx.compose.ui.graphics.u_2(filter)
                val contentScale = androidx.compose.ui.layout.c_2.a_2.c
                // Draws ic_create with layer_editor_add as its content description, using
                // imageModifier and the tint chosen above.
                ImageKt.Image(
                    UiHelpers.painterResource(R.drawable.ic_create, layoutComposer),
                    StringResources.stringResource(R.string.layer_editor_add, layoutComposer),
                    imageModifier,
                    null,
                    contentScale,
                    0.0f,
                    composeFilter,
                    layoutComposer,
                    24584,
                    40
                )
                // Opened on composer and closed on it after the tablet branch, so the group exists
                // whether or not the caption is emitted.
                composer.startReplaceableGroup(2003133549)
                if (DeviceUtils.isTablet(layoutComposer.consume(LocalConfiguration) as Configuration)) {
                    val label: String = StringResources.stringResource(R.string.layer_editor_add, layoutComposer)
                        .uppercase(Locale.ROOT)
                    // Uses the same caching rule as the anchor: the lambda is rebuilt only when
                    // imageRef changes, and it places the caption's top at the image's bottom,
                    // centered on the image.
                    layoutComposer.startReplaceableGroup(1157296644)
                    val textImageRefChanged: Boolean = layoutComposer.changed(imageRef)
                    var textConstraints: Any? = layoutComposer.rememberedValue()
                    if (textImageRefChanged || textConstraints === Composer.Empty) {
                        val constraints: ConstrainScope.() -> Unit = {
                            top.linkTo(imageRef.bottom)
                            centerHorizontallyTo(imageRef)
                        }
                        textConstraints = constraints
                        layoutComposer.updateRememberedValue(textConstraints)
                    }
                    layoutComposer.endReplaceableGroup()
                    val textModifier: Modifier = com.revenuecat.purchases.subscriberattributes.caching.a_2.B(
                        layoutScope.constrainAs(Modifier, textRef, textConstraints as ConstrainScope.() -> Unit),
                        8
                    )
                    // The caption uses the master_audiocontrol_text_active color and the size
                    // returned by ResourceUtils.getSpSize(13).
                    TextKt.Text(
                        label,
                        textModifier,
                        a0_2.z(R.color.master_audiocontrol_text_active, layoutComposer),
                        ResourceUtils.getSpSize(13),
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        1,
                        null,
                        null,
                        layoutComposer,
                        3072,
                        3072,
                        57328
                    )
                }
                composer.endReplaceableGroup()
            }
        }
        return Unit
    }
}

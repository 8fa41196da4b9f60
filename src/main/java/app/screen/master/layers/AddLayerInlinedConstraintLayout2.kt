/*
 * Lays out the add-layer area inside a constraint layout, and while the view model's canPaste is
 * observed as true, it anchors a PopupMenu to the view held in ref. The Measurer, the inner
 * ConstraintLayoutScope, the l_2.d0(false) value and the PopupMenu all follow one pattern: p1.i()
 * is read, and only when it returns d_2.a_2.b is a new object built and passed to p1.B.
 */
package app.screen.master.layers

import android.content.Context
import android.view.View
import androidx.compose.foundation.text.l_2
import androidx.compose.runtime.d_2
import androidx.compose.runtime.g0_2
import androidx.compose.runtime.h1_2
import androidx.compose.runtime.livedata.c_2
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.f_2
import androidx.lifecycle.s_2
import app.components.ui.PopupMenu
import app.screen.master.MasterViewModel
import com.recngo.release.R
import com.revenuecat.purchases.subscriberattributes.caching.a_2
import j3.i_2
import kotlin.Lazy
import kotlin.jvm.internal.Ref
import tracking.AnalyticsTracker

// Content of the inlined ConstraintLayout of AddLayer.
internal class AddLayerInlinedConstraintLayout2(
    val scope: ConstraintLayoutScope,
    val onHelpersChanged: () -> Unit,
    val layerListViewModel: LayerListViewModel?,
    val aspect: Float,
    val masterViewModel: MasterViewModel?,
    private val analyticsDelegate: Lazy<AnalyticsTracker>,
) : (d_2, Int) -> Unit {
    val changed: Int = 0

    override fun invoke(p1: d_2, p2: Int) {
        // (p2 and 0xb) xor 2 is evaluated first; for p2 = 2 it is 0, so the body runs only when
        // p1.D() is false, and otherwise only p1.e() runs.
        if ((p2 and 0xb xor 2) != 0 || !p1.D()) {
            scope.c()
            val scope1 = scope
            val i_helpersHash = 8
            // changed is a constant 0, so this is (0 and 0x70) or 8 = 8, and since 8 and 0xe is
            // nonzero, the p1.N check is skipped.
            var i = changed shr 3 and 0x70 or i_helpersHash
            if ((i and 0xe) == 0) {
                i = i or if (p1.N(scope1)) 4 else 2
            }
            if ((i and 0x5b) != 0x12 || !p1.D()) {
                val scopeHelpersHash = scope1.b()
                val ref = Ref.ObjectRef<View>()
                // scope1.b() is read first and passed to scope1.a, which takes AddLayer21 as the
                // constraint block for trigger.
                val trigger = scope1.a(Modifier, scopeHelpersHash, AddLayer21())
                // tag is spacing + padding and is passed twice to a_2.E; it is not a layer tag.
                val tag = spacing + padding
                val finalModifier = a_2.E(
                    trigger,
                    iconSize + padding,
                    tag,
                    0f,
                    tag,
                    4
                )
                p1.f(-270267587)
                p1.f(-3687241)
                // This is an identity check, not equals, against d_2.a_2.b; any other result is
                // cast to Measurer and reused, and a wrong type throws.
                var rememberedMeasurer = p1.i()
                val applierHelpersHash = d_2.a_2.b
                if (rememberedMeasurer === applierHelpersHash) {
                    rememberedMeasurer = Measurer()
                    p1.B(rememberedMeasurer)
                }
                p1.H()
                val measurer = rememberedMeasurer as Measurer
                p1.f(-3687241)
                // This cached scope, not the constructor's scope, is what f_2.b and the inner
                // content receive.
                var rememberedScope = p1.i()
                if (rememberedScope === applierHelpersHash) {
                    rememberedScope = ConstraintLayoutScope()
                    p1.B(rememberedScope)
                }
                p1.H()
                val scope2 = rememberedScope as ConstraintLayoutScope
                p1.f(-3687241)
                var rememberedValProgression = p1.i()
                if (rememberedValProgression === applierHelpersHash) {
                    rememberedValProgression = l_2.d0(false)
                    p1.B(rememberedValProgression)
                }
                p1.H()
                // The measure policy and forceRecompose come from the cached scope, the cached
                // g0_2 value and the measurer.
                val (measurePolicy, forceRecompose) = f_2.b(
                    scope2,
                    rememberedValProgression as g0_2,
                    measurer,
                    p1
                )
                // The same measurer feeds the semantics wrapper, and ref goes to
                // AddLayerInlinedConstraintLayout2Inner2; its element is read after this call to
                // anchor the popup.
                LayoutKt.a(
                    SemanticsModifierKt.a(
                        finalModifier,
                        false,
                        AddLayerLambdaInlinedConstraintLayout1(measurer)
                    ),
                    i_2.o(
                        p1,
                        -819894182,
                        AddLayerInlinedConstraintLayout2Inner2(scope2, forceRecompose, ref, aspect, p1)
                    ),
                    measurePolicy,
                    p1,
                    48,
                    0
                )
                p1.H()
                // A null view model gives a null canPaste and a null balloonVisible, so no popup
                // appears; a false value also skips it.
                val canPaste = layerListViewModel?.canPaste
                p1.f(2003134289)
                val balloonVisible: h1_2<Boolean>? =
                    if (canPaste != null) c_2.a(canPaste, p1) else null
                p1.H()

                if (balloonVisible?.value == true) {
                    val ctx = p1.g(AndroidCompositionLocals_androidKt.b) as Context
                    val lifecycleOwner = p1.g(AndroidCompositionLocals_androidKt.d) as s_2

                    p1.f(-492369756)
                    // Whenever p1.i() returns the stored PopupMenu, it is reused, so its items
                    // keep the view models captured at creation even if later calls bring others.
                    var post = p1.i()
                    if (post === applierHelpersHash) {
                        val actions = listOf(
                            PopupMenu.Item(R.string.layer_add_options_new, AddLayerBalloon1(masterViewModel)),
                            PopupMenu.Item(R.string.layer_add_options_paste, AddLayerBalloon2(layerListViewModel, analyticsDelegate))
                        )
                        val newInstance = PopupMenu(
                            ctx,
                            lifecycleOwner,
                            R.string.layer_add_options_popup_title,
                            actions,
                            AddLayerBalloon3(layerListViewModel)
                        )
                        p1.B(newInstance)
                        post = newInstance
                    }
                    p1.H()
                    val tooltip = post as PopupMenu

                    // The balloon's B gets the view with 0, 0 only when ref.element is non-null;
                    // otherwise nothing shows.
                    ref.element?.let { view ->
                        tooltip.balloon.B(view, 0, 0)
                    }
                }
            } else {
                p1.e()
            }
        } else {
            p1.e()
        }
    }
}

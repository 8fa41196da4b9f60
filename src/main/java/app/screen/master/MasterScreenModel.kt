package app.screen.master

import app.framework.LayerStateChecker
import domain.services.StoreManagerApi

/** The store manager PrepareProjectBlock reads through the project preparer. */
internal val LayerStateChecker.storeManager: StoreManagerApi
    get() = storeManagerApi

/** A premium user may stream without the watermark layer. */
internal fun StoreManagerApi.isPremium(): Boolean = canRemoveWatermark

/** The source switched to (as the observers of the switch name it). */
val MasterViewModel.SourceSwitchAction.toSource: domain.source.Source get() = to

/** The source switched from; null on a first selection. */
val MasterViewModel.SourceSwitchAction.fromSource: domain.source.Source? get() = from

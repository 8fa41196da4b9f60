package app.screen.master

import app.framework.LayerStateChecker
import domain.services.StoreManagerApi

/** The store manager PrepareProjectBlock reads through the project preparer. */
internal val LayerStateChecker.storeManager: StoreManagerApi
    get() = storeManagerApi

/** A premium user may stream without the watermark layer. */
internal fun StoreManagerApi.isPremium(): Boolean = canRemoveWatermark

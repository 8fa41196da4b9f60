/*
 * Interactor bound to an Activity, which serves as both owner and context.
 */
package app.interactor

import android.app.Activity
import app.framework.FrameworkServices

class ActivityInteractor(activity: Activity, framework: FrameworkServices) :
    BaseInteractor(framework, activity, { activity })

/*
 * Closed set of destinations that a navigator can be asked to show. Objects stand for targets
 * without data, and classes carry their parameters. ProjectInit and Master are marker groups, and
 * EditProject, SelectFacebookTarget and Subscriptions belong to both. Every target is
 * Serializable, so any field type it holds must also be serializable or writing the target fails
 * at runtime.
 */
package app.screen

import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.source.ExternalStreamParameters
import java.io.Serializable

sealed interface NavigationTarget : Serializable {

    interface ProjectInit : NavigationTarget

    object Login : NavigationTarget

    object Register : NavigationTarget

    object Projects : ProjectInit

    object ConnectAsExternal: ProjectInit

    class ConnectAsExternalPIN(val pin: String): ProjectInit

    class ExternalCamera(val streamParameters: ExternalStreamParameters?): NavigationTarget

    class EditProject(val projectId: String?, val openAfter: Boolean): ProjectInit, Master

    /**
     * Holds the EditProject target it was created for, so the edit parameters travel along with
     * it.
     */
    class SelectFacebookTarget(val editTarget: EditProject): ProjectInit, Master

    object Subscriptions: ProjectInit, Master

    class SubscriptionRequired(val withLoginRequired: Boolean): NavigationTarget

    object QuickDemoWelcome: NavigationTarget

    object GeneralWelcome: NavigationTarget

    object QuickStream : NavigationTarget

    object ChangePassword: NavigationTarget

    object PasswordReset: NavigationTarget

    object About: NavigationTarget

    object News: NavigationTarget

    object Tutorials: NavigationTarget

    object Back : NavigationTarget

    object ForceUpdate : NavigationTarget

    object NonHuawei : NavigationTarget

    object GMSHuawei : NavigationTarget

    interface Master : NavigationTarget {
        class Main(val orientation: ProjectInfo.Orientation, val projectId: String) : Master

        object SourceList : Master

        object Layers : Master

        object AudioMix : Master

        object AddSource : Master

        class SourceSettings(val source: SourceInfo?) : Master

        /**
         * A null layerId is the default when no layer is given.
         */
        class LayerEditor(val layerId: String? = null) : Master

	    /**
	     * Unlike the other targets, the layer id here is mutable and is set after construction.
	     */
	    class LayerTextEditor: Master {
		    var layerId: String? = null
	    }
    }

}

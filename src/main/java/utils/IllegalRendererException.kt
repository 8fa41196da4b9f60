/*
 * Signals that a context expected to implement Renderer does not.
 */
package utils

import android.content.Context
import rendering.Renderer

class IllegalRendererException(context: Context) :
    IllegalStateException("${context::class.simpleName} is not a ${Renderer::class.simpleName}")

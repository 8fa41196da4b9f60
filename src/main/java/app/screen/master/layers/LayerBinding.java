/*
 * Binds one layer description to a renderer and a TextureView. When d() runs, it uses the resolver
 * to turn the stored LayerInfo into a Layer and draws that layer onto the view.
 */
package app.screen.master.layers;

import kotlin.jvm.functions.Function1;

import android.view.TextureView;

import androidx.compose.runtime.p;

import domain.model.LayerInfo;

import renderer.RendererContract;

import layer.Layer;

public final class LayerBinding implements p {
    public final Function1 resolver;
    public final LayerInfo layerInfo;
    public final RendererContract renderer;
    public final TextureView textureView;

    public LayerBinding(Function1 resolver, LayerInfo layerInfo, RendererContract renderer, TextureView textureView) {
        this.resolver = resolver;
        this.layerInfo = layerInfo;
        this.renderer = renderer;
        this.textureView = textureView;
    }

    @Override // androidx.compose.runtime.p
    public final void d() {
        // The untyped resolver result is cast to Layer. A null result means there is no layer for
        // this info, so rendering is skipped and no error is raised.
        Layer layer = (Layer) this.resolver.invoke(this.layerInfo);
        if (layer != null) {
            this.renderer.render(this.textureView, layer);
        }
    }
}

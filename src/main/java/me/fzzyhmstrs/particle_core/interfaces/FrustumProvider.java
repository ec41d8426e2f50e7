package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.client.renderer.culling.Frustum;

/**
 * An engine that shares the frustum of the current frame.
 */
public interface FrustumProvider {
	void particle_core_setFrustum(Frustum frustum);

	Frustum particle_core_getFrustum();
}

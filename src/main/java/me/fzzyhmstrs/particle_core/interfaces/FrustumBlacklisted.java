package me.fzzyhmstrs.particle_core.interfaces;

/**
 * A particle that can be flagged as blacklisted from frustum culling.
 */
public interface FrustumBlacklisted {
	void particle_core_setBlacklisted();
}

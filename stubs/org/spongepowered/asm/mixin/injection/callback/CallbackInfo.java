// Stand-in for Mixin's callback info: a handler cancels the call it was injected into through it.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
	/** The method it belongs to. */
	private final String name;
	/** Whether a handler may cancel. */
	private final boolean cancellable;
	/** Set once cancelled. */
	private boolean cancelled;

	public CallbackInfo(final String name, final boolean cancellable) {
		this.name = name;
		this.cancellable = cancellable;
	}

	/**
	 * Throws when the callback is not cancellable.
	 */
	public void cancel() {
		if (!this.cancellable) {
			throw new IllegalStateException(this.name + " is not cancellable");
		}
		this.cancelled = true;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}
}

// Stand-in for Mixin's callback info with a return value: setting one cancels the call.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
	/** What the call returns. */
	private R returnValue;

	public CallbackInfoReturnable(final String name, final boolean cancellable) {
		super(name, cancellable);
	}

	public CallbackInfoReturnable(final String name, final boolean cancellable, final R returnValue) {
		super(name, cancellable);
		this.returnValue = returnValue;
	}

	public void setReturnValue(final R returnValue) {
		this.cancel();
		this.returnValue = returnValue;
	}

	public R getReturnValue() {
		return this.returnValue;
	}
}

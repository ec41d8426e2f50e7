// Stand-in for the game's ReportedException: a crash carried up with its cause.
package net.minecraft;

public class ReportedException extends RuntimeException {
	public ReportedException(final Throwable cause) {
		super(cause);
	}
}

package org.alnora.kernel.scratchpad;

/**
 * Unchecked failure of the scratchpad (applications and bookmarks); thrown from methods that
 * declare nothing.
 */
public class ScratchpadException extends RuntimeException {

	private static final long serialVersionUID = 3318716480914526611L;

	/**
	 * Message only; no constructor keeps an underlying cause.
	 */
	public ScratchpadException(String message) {
		super(message);
	}
}

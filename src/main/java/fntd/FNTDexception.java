package fntd;

/**
 * Checked exception of the FNTD package, carrying a message on what went wrong.
 */
public class FNTDexception extends Exception {

	private static final long serialVersionUID = 1L;

	public FNTDexception(String message) {
		super(message);
	}
}

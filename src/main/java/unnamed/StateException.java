/*
 * Coded exception with an empty message and only an error code.
 */
package unnamed;

public final class StateException
	extends CodedException
{

	public StateException(int errCode) {
		super("",errCode);
	}

}

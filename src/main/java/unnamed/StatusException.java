/*
 * Coded exception that also keeps the HTTP status code of a failed response.
 */
package unnamed;

public final class StatusException extends CodedException
{
    public final int statusCode;

	public StatusException(String message, int statusCode,int errCode)
	{    
		super(message, 5);
	    this.statusCode = statusCode;    
	}
	
}

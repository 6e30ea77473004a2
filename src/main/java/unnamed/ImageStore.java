package unnamed;

/**
 * Record store named "imageStore".
 */
public final class ImageStore
	extends StoreBase
{

	final String getStoreName() {
		return "imageStore";
	}
}

package unnamed;

/**
 * The title a viewer is bound to. While the viewer has none, requests carry the configured
 * titleId and locale instead.
 */
public final class TitleInfo {
}

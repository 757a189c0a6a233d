/*
 * Plain holder read by the background grid: when local is true the image comes from path,
 * otherwise from remoteSource.
 */
package background;

/**
 * One lock-screen background: a bundled asset or a copied file (local), or a remote file not yet
 * copied (remoteSource is its URL).
 */
public class BackgroundItem {

	public String path;

	public Object remoteSource;

	public boolean local;

	public BackgroundItem(String path, Object remoteSource, boolean local) {
		this.path = path;
		this.remoteSource = remoteSource;
		this.local = local;
	}
}

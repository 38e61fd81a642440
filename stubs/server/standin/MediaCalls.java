// Part of the Ixsano server stand-in (stubs/server): the media stream and its messages, ads and business pages.
package standin;

final class MediaCalls {

	private MediaCalls() {
	}

	static void register(IxsanoServer server) {
	}
}

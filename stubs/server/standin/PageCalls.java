// Part of the Ixsano server stand-in (stubs/server): tour, tour stop and custom tour pages: ratings, favourites, flags, share pages.
package standin;

final class PageCalls {

	private PageCalls() {
	}

	static void register(IxsanoServer server) {
	}
}

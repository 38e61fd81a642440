// Part of the Ixsano server stand-in (stubs/server): nearby lists, the geocoder (issue: find what is near).
package standin;

final class ExploreCalls {

	private ExploreCalls() {
	}

	static void register(IxsanoServer server) {
	}
}

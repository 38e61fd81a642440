// Part of the Ixsano server stand-in (stubs/server): log in, new accounts, own lists and favourites, removals, the web pages.
package standin;

final class AccountCalls {

	private AccountCalls() {
	}

	static void register(IxsanoServer server) {
	}
}

// Part of the Ixsano server stand-in (stubs/server): title checks and video uploads.
package standin;

final class UploadCalls {

	private UploadCalls() {
	}

	static void register(IxsanoServer server) {
	}
}

package mm.purchasesdk;

/**
 * Stand-in for the carrier's billing service, which is outside code that can't be had here. It
 * takes no money and talks to no one: every order answers unpaid, unless a test has called
 * setPaysForTest(true) itself.
 */
public class Purchase {
	private static boolean pays = false;

	public Purchase(String appId, String appKey) {
	}

	/** Orders the item of the given pay code; true when it has been paid for. */
	public boolean order(String paycode) {
		return pays;
	}

	/** For tests only: makes the following orders answer paid (true) or unpaid (false). */
	public static void setPaysForTest(boolean paid) {
		pays = paid;
	}
}

package unnamed;

import java.util.Random;

public abstract class RandomBase extends kotlin.random.Random {
	public abstract Random getRandom();

	@Override
	public int nextInt() {
		return getRandom().nextInt();
	}

	// Takes the top k bits of a random int; yields 0 when k is 0
	@Override
	public int nextBits(int k) {
		// Java masks shift counts to 5 bits, so for k = 0 the shift is 32, which acts as 0. The
		// mask then clears the result. For k = 8, the value is shifted right by 24.
		return getRandom().nextInt() >>> (32 - k) & (-k >> 31);
	}

	@Override
	public byte[] nextBytes(byte[] bytes) {
		getRandom().nextBytes(bytes);
		return bytes;
	}
}

/*
 * Formats a Byte as two lowercase hex digits, such as 10 as "0a" and -1 as "ff"; every kind takes
 * the same branch.
 */
package app.download;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

public final class ResultMapper implements Function1 {

	public ResultMapper(int i) {
		this.kind = i;
	}

	public final int kind;

	@Override
	public final Object invoke(Object value) {
		switch (kind) {
			default:
				return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));

		}

	}
}

package app.download;

import com.facebook.react.common.mapbuffer.ReadableMapBuffer;
import com.facebook.react.defaults.DefaultReactHostDelegate;
import com.facebook.react.u_2;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;

/**
 * kind picks the mapping, and value must have the type that case casts to.
 */
public final class ResultMapper implements Function1 {

	public ResultMapper(int i) {
		this.kind = i;
	}

	public final int kind;

	@Override
	public final Object invoke(Object value) {
		switch (kind) {
			case 0:
				// Formats a byte as two lowercase hex digits. Negative bytes wrap, so -1 gives
				// "ff".
				return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) value}, 1));
			case 1:
				return u_2.p((Boolean) value);
			case 2:
				return ReadableMapBuffer.g((com.facebook.react.common.mapbuffer.a_2.c_2) value);
			case 3:
				return com.facebook.react.defaults.c_2.b((Exception) value);
			case 4:
				return com.facebook.react.defaults.c_2.a((Exception) value);
			case 5:
				return com.facebook.react.defaults.c_2.c((Exception) value);
			case 6:
				return DefaultReactHostDelegate.g((Exception) value);
			case 7:
				return j1.f.e((String) value);
			default:
				return j1.f.d((String) value);

		}

	}
}

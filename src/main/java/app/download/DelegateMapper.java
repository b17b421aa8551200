package app.download;

import com.facebook.react.animated.NativeAnimatedModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArrayBuilder;
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate;
import com.zenvelor.ApkDownloaderModule;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/**
 * kind picks the call, and owner must have the type that case casts to.
 */
public final class DelegateMapper implements Function1 {

	public DelegateMapper(int i, Object object) {
		this.kind = i;
		this.owner = object;
	}

	public final int kind;

	public final Object owner;

	@Override
	public final Object invoke(Object value) {

		switch (kind) {
			case 0:
				return ApkDownloaderModule.sendLambda((ApkDownloaderModule) owner, (Map)value);
			case 1:
				{
					Object object = owner;
					// An element that is the collection itself prints as a placeholder, so a
					// self-containing collection does not recurse forever.
					return value == object ? "(this Collection)" : String.valueOf(value);
				}
			case 2:
				return NativeAnimatedModule.e((Set)owner, (ReadableArrayBuilder)value);
			case 3:
				return DefaultTurboModuleManagerDelegate.a_2.f((Function1) owner, (ReactApplicationContext)value);
			case 4:
				return DefaultTurboModuleManagerDelegate.a_2.e((f2.a_2) owner, (ReactApplicationContext)value);
			case 5:
				return com.facebook.react.views.scroll.k_2.b((com.facebook.react.views.scroll.k_2.i_2) owner,
						(WeakReference) value);
			default:
				return com.facebook.react.views.scroll.k_2.c((com.facebook.react.views.scroll.k_2.f) owner,
						(WeakReference) value);

		}
	}
}

/*
 * Function1 whose behavior depends on kind: 0 passes a Map to ApkDownloaderModule.dispatchEvent
 * with owner as the module, and other kinds render an element as text.
 */
package app.download;

import com.zenvelor.ApkDownloaderModule;

import java.util.Map;

import kotlin.jvm.functions.Function1;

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
				return ApkDownloaderModule.dispatchEvent((ApkDownloaderModule) owner, (Map)value);
			default:
				{
					Object object = owner;
					// Printing the owner itself as "(this Collection)" stops a collection that
					// contains itself from recursing.
					return value == object ? "(this Collection)" : String.valueOf(value);
				}

		}
	}
}

/*
 * Wraps single Android platform calls in static methods: turning a DecimalFormat's always-shown
 * sign on or off, building RenderEffect blur, offset and blend chains, filling a
 * ContentInfo.Builder, marking PackageInstaller session params as needing no user action, and
 * clearing a View's render effect. The methods keep no state and each one delegates to one call,
 * so they can be used in any order.
 */
package app.download;

import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.graphics.BlendMode;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.icu.text.DecimalFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;

/**
 * Static wrappers around platform calls.
 */
public abstract class ApiHelper {
	
	public static void enableSignAlways(DecimalFormat df) {
		df.setSignAlwaysShown(true);
	}
	
	public static RenderEffect zeroOffsetEffect() {
		// An offset of (0, 0) moves nothing, so the effect draws its content unchanged.
		return RenderEffect.createOffsetEffect(0f, 0f);
	}
	
	public static RenderEffect createBlurEffect(float radiusX, float radiusY) {
		// DECAL treats pixels outside the source bounds as transparent instead of repeating or
		// mirroring the edge pixels.
		return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.DECAL);
	}
	
	public static RenderEffect createBlurEffectWithInput(
		float radiusX,
		float radiusY,
		android.graphics.RenderEffect inputEffect
	) {
		return RenderEffect.createBlurEffect(radiusX, radiusY, inputEffect, Shader.TileMode.DECAL);
	}
	
	public static RenderEffect createOffsetEffectWithInput(android.graphics.RenderEffect inputEffect) {
		return RenderEffect.createOffsetEffect(0f, 0f, inputEffect);
	}
	
	public static RenderEffect createBlendEffect(android.graphics.RenderEffect dst, android.graphics.RenderEffect src) {
		return RenderEffect.createBlendModeEffect(dst, src, BlendMode.SRC_OVER);
	}
	
	public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
		return new ContentInfo.Builder(clip, source);
	}
	
	public static void disableUserActionRequired(PackageInstaller.SessionParams params) {
		// The platform may still ask the user to confirm when it does not allow skipping for this
		// install.
		params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
	}
	
	public static void disableSignAlways(DecimalFormat df) {
		df.setSignAlwaysShown(false);
	}
	
	public static void setBuilderFlags(ContentInfo.Builder builder, int flags) {
		builder.setFlags(flags);
	}
	
	public static void setBuilderLinkUri(ContentInfo.Builder builder, Uri uri) {
		builder.setLinkUri(uri);
	}
	
	public static void setBuilderExtras(ContentInfo.Builder builder, Bundle extras) {
		builder.setExtras(extras);
	}
	
	public static void clearRenderEffect(View view) {
		// Passing null removes any effect set earlier, so the view draws without one.
		view.setRenderEffect(null);
	}
}

/*
 * Part of the device stand-in: on Android a receiver that an activity registers gets that activity
 * as its Context, so it may start activities; Robolectric hands it the activity's base context.
 * This shadow starts them through the activity whose base context it is, as Android does.
 */
package it.lordato.bazar.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class DeviceContextImpl extends ShadowContextImpl {

	@RealObject
	private Context real;

	@Implementation
	protected void startActivity(Intent intent, Bundle options) {
		Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
		if (outer instanceof Activity) {
			((Activity) outer).startActivity(intent, options);
		} else {
			reflector(ContextImplReflector.class, real).startActivity(intent, options);
		}
	}

	@ForType(className = ShadowContextImpl.CLASS_NAME)
	interface ContextImplReflector {
		@Direct
		void startActivity(Intent intent, Bundle options);
	}
}

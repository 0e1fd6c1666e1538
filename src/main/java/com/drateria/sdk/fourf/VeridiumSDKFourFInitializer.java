/*
 * Plugs the 4F module into the SDK under the id "4F", using a licence given at construction or
 * through setLicense. initializeModule rejects an empty licence, passes it to
 * FourFLoader.safeStaticLoading while timing the load, then hands "4F" to
 * MetaBiometricsOrderHelper.next. Every failure leaves as SDKInitializationException.
 */
package com.drateria.sdk.fourf;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.model.help.MetaBiometricsOrderHelper;

public class VeridiumSDKFourFInitializer implements IVeridiumSDKModuleInitializer {

	private final static String LOG_TAG = VeridiumSDKFourFInitializer.class.getSimpleName();

	/**
	 * Empty by default, so the no-argument constructor needs setLicense before initializeModule,
	 * or initialization fails.
	 */
	private String licence = "";

	public VeridiumSDKFourFInitializer() {}

	public VeridiumSDKFourFInitializer(String licence) {
		this.licence = licence;
	}

	@Override
	public String getId() {
		return "4F";
	}

	@Override
	public void initializeModule(Context context) throws SDKInitializationException {
		try {
			if (TextUtils.isEmpty(licence)) {
				throw new SDKInitializationException("4F Licence is null or empty");
			}

			long ns6F_start = System.nanoTime();
			FourFLoader.safeStaticLoading(context, licence);
			// Nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 45,300,000 ns is
			// logged as 45ms.
			Log.d(LOG_TAG, "Native lib load time: " +( (System.nanoTime() - ns6F_start) / 1000000L ) + "ms");

			MetaBiometricsOrderHelper.next(new String[]{"4F"});

		} catch (final Throwable e) {
			// An Error keeps only its message, an SDKInitializationException such as the
			// empty-licence one passes through unchanged, and any other throwable is wrapped.
			if (e instanceof Error) {
				throw new SDKInitializationException(e.getMessage());
			} else if (e instanceof SDKInitializationException) {
				throw e;
			} else {
				throw new SDKInitializationException(e);
			}
		}

	}

	public void setLicense(String licence) {
		this.licence = licence;
	}

	public FourFIntegrationWrapper.InitResult getFourFLicenseStatus() {
		return FourFLoader.getInstance().getFourFLicenseStatus();
	}

	@Override
	public String getVersion() {
		return FourFInterface.PUBLIC_VERSION;
	}

}

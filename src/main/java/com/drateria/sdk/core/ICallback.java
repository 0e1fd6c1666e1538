/*
 * Single no-argument action; an engine listener receives one in onSamplingReady.
 */
package com.drateria.sdk.core;

public interface ICallback {

	void call();
}

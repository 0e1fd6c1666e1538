/*
 * Stand-in for com.drateria.sdk.client.listeners.IDrateRiaStatusListener of the ID client library
 * (not to be had). VeridiumIDSDK only passes it on, so it has no members.
 */
package com.drateria.sdk.client.listeners;

public interface IDrateRiaStatusListener {
}

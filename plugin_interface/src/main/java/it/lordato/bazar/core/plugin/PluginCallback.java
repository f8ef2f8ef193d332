/*
 * Each method carries back the callbackId that execute received, so the caller can match the
 * answer to its request.
 */
package it.lordato.bazar.core.plugin;

/**
 * What a plugin answers to the app that called it, under the id the app gave to execute.
 */
public interface PluginCallback {

	public void returnResult(int callbackId, String[] result);

	public void returnError(int callbackId, String[] error);
}

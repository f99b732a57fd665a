/*
 * The two actions a view intent can request; ViewIntent falls back to SETUP.
 */
package jp.co.solsalix.opengate.intent;

public enum Action {
  SETUP, 
  ACTIVATE;
}

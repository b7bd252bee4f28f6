/* Linphone stand-in (see Factory): why a call is declined. */
package org.linphone.core;

public enum Reason { None, Declined, Busy }

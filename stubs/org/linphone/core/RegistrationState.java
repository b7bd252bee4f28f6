/* Linphone stand-in (see Factory): an account's registration with its server. */
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }

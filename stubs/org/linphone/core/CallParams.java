/* Linphone stand-in (see Factory): a call's parameters: microphone and custom SIP headers. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CallParams {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean microphone = true;

    CallParams() {}

    public void addCustomHeader(String name, String value) { headers.put(name, value); }
    public String getCustomHeader(String name) { return headers.get(name); }
    public void setMicEnabled(boolean enabled) { microphone = enabled; }
    public boolean isMicEnabled() { return microphone; }
}

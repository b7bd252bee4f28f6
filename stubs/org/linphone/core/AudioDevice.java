/* Linphone stand-in (see Factory): an output device the core can route a call's sound to. */
package org.linphone.core;

public final class AudioDevice {
    public enum Type { Earpiece, Speaker }

    private final String id;
    private final Type type;

    AudioDevice(String id, Type type) { this.id = id; this.type = type; }

    public String getId() { return id; }
    public Type getType() { return type; }
}

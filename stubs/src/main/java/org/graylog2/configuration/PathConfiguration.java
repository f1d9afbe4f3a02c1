// Host stand-in: the host's base class of settings beans that hold paths; none of its paths is read by the plug-ins.
package org.graylog2.configuration;

public abstract class PathConfiguration {
}

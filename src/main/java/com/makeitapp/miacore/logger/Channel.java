package com.makeitapp.miacore.logger;

/**
 * The channels that {@link Logger} writes on.
 */
public enum Channel {
    DEBUG
}

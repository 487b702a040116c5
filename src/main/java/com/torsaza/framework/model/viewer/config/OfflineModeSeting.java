package com.torsaza.framework.model.viewer.config;

/**
 * Offline reading: isoffline is on while the reader works without the network, isinlineBook
 * while the open book is an online book read from its downloaded chapters.
 */
public final class OfflineModeSeting {
    public boolean isoffline;
    public boolean isinlineBook;
}

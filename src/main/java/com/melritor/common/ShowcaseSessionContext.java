package com.melritor.common;

/**
 * Per-connection session state of the older protocol; the handlers keep none yet.
 */
public class ShowcaseSessionContext {
}

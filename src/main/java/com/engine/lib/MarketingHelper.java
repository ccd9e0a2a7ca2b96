package com.engine.lib;

/**
 * The paint screen keeps a field of this type; nothing of it is called.
 */
public class MarketingHelper {
}

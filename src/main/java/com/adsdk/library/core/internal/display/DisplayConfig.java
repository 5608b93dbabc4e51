/*
 * An empty class with no fields or methods; BaseDisplay keeps an instance of it as its config.
 */
package com.adsdk.library.core.internal.display;

public class DisplayConfig {
}

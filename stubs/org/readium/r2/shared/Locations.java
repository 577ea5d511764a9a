/*
 * Stand-in for Readium's org.readium.r2.shared.Locations (not served by any registry here): the
 * place inside a chapter that a ReadLocator carries. The reader positions by chapter only, so it
 * holds nothing yet.
 */
package org.readium.r2.shared;

public class Locations {
}

/*
 * Enumerates four fixed route values, from WELCOME_HUB to WORKSPACE.
 */
package uk.co.galravik.nettools.model

enum class WelcomeScreenRoute { WELCOME_HUB, USER_MANUAL, DEFAULT_SETTINGS, WORKSPACE }

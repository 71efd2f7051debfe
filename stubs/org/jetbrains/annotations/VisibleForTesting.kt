// Stand-in for the IDE platform.
package org.jetbrains.annotations

annotation class VisibleForTesting

// Stand-in for the IDE platform.
package com.intellij.openapi.progress

object ProgressManager {
  /**
   * Never throws, unlike the platform, where it throws ProcessCanceledException once the current
   * progress is canceled.
   */
  fun checkCanceled() {}
}

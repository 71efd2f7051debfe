// Stand-in for the IDE platform.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object ProjectFileIndex {
  fun getInstance(project: Project) = this

  /**
   * Reads a flag on the file instead of checking the module's test source roots, as the platform
   * does.
   */
  fun isInTestSourceContent(file: VirtualFile) = file.isInTestSources
}

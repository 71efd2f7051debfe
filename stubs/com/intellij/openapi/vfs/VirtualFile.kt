// Stand-in for the IDE platform.
package com.intellij.openapi.vfs

class VirtualFile(val path: String, var isInTestSources: Boolean = false)

/*
 * Levels of access a session grants: an overall mode, and separate levels for files, the terminal,
 * running and tool windows.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsMode { READ_ONLY, EDIT_FILES, FULL_ACCESS, CUSTOM }

enum class FileAccessLevel { READ_ONLY, FULL_ACCESS }

enum class TerminalAccessLevel { DISABLED, READ_ONLY, FULL_ACCESS }

enum class RunAccessLevel { DISABLED, FULL_ACCESS }

enum class ToolWindowAccessLevel { DISABLED, READ_ONLY, FULL_ACCESS }
